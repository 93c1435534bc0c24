/*
 * Immutable pair of an error code and its text; toString prints them as MRGSError{code=...,
 * text=...}.
 */
package games.my.mrgs;

/** An error with a code and a text. */
public class MRGSError {
    private final int errorCode;
    private final String errorText;

    /**
     * The text may be null; toString then prints "null".
     */
    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        return "MRGSError{code=" + errorCode + ", text=" + errorText + "}";
    }
}
