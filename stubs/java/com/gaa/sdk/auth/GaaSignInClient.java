/* Stand-in for the ONE store sign-in SDK (not served by any registry here): only the members the billing code calls. */
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;

import com.gaa.sdk.iap.StandInStore;

/** Signs the user in to the stand-in store. */
public class GaaSignInClient {
    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        // Always succeeds at once, where the SDK shows its sign-in screen.
        StandInStore.setLoggedIn(true);
        listener.onResponse(new SignInResult(true));
    }
}
