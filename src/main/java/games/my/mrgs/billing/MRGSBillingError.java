/*
 * Static factories for billing MRGSErrors. Each factory passes its code and text through
 * unchanged, except unknownUser, which fixes code 2 and its message.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * Billing errors. Codes: 0 cancel or unexpected state; 1 no activity, payload too long, service
 * unavailable; 2 unknown user; 3 invalid sku, missing request or store failure.
 */
public final class MRGSBillingError {
    private MRGSBillingError() {
    }

    /**
     * Named like its class, so it is called as MRGSBillingError.MRGSBillingError(code, text).
     */
    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError unknownUser() {
        return new MRGSError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!");
    }

    /**
     * The store-named factories differ only in name; the store's own code becomes the error code.
     */
    public static MRGSError facebookError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError HuaweiError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError OneStoreError(int code, String text) {
        return new MRGSError(code, text);
    }
}
