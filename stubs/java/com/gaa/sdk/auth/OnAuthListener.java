/* Stand-in for the ONE store sign-in SDK (not served by any registry here): only the members the billing code calls. */
package com.gaa.sdk.auth;

public interface OnAuthListener {
    void onResponse(SignInResult signInResult);
}
