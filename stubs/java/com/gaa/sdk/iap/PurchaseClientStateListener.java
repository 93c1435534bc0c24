/* Stand-in for the ONE store IAP SDK (not served by any registry here): only the members the billing code calls. */
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
