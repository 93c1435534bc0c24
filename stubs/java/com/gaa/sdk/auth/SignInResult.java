/* Stand-in for the ONE store sign-in SDK (not served by any registry here): only the members the billing code calls. */
package com.gaa.sdk.auth;

public class SignInResult {
    private final boolean successful;

    public SignInResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
