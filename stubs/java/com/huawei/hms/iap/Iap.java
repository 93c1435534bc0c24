/* Stand-in for the HMS SDK (not served by any registry here): only the members the billing code calls. */
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        StandInStore.context = context.getApplicationContext();
        // Every call gets this one shared client, unlike the HMS SDK, which builds a new client
        // for each call.
        return StandInStore.CLIENT;
    }
}
