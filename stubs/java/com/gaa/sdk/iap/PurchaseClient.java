/* Stand-in for the ONE store IAP SDK (not served by any registry here): only the members the billing code calls. */
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/** The store client; it works on StandInStore and answers on the main looper. */
public class PurchaseClient {
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        // Succeeds every time, with no service to bind to, and onServiceDisconnected is never
        // called; the SDK connects to the installed store app, which can fail or drop.
        main.post(() -> {
            ready = true;
            stateListener.onSetupFinished(StandInStore.ok());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        main.post(() -> storeInfoListener.onStoreInfoResponse(StandInStore.ok(), StandInStore.STORE_CODE));
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        // Answers success without opening anything, where the SDK sends the user to install or
        // update the store.
        main.post(() -> resultListener.onResponse(StandInStore.ok()));
    }

    /** Opens the store's subscription screen, for one product or, with null, for all. */
    public void launchManageSubscription(Activity activity, String productId) {
        activity.startActivity(new Intent(StandInStore.SUBSCRIPTIONS_ACTION).putExtra("productId", productId));
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        IapResult result = StandInStore.purchase(params);
        List<PurchaseData> purchases = result.isSuccess() ? StandInStore.lastPurchase() : null;
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return result;
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        List<PurchaseData> purchases = StandInStore.owned(productType);
        main.post(() -> purchasesListener.onPurchasesResponse(StandInStore.ok(), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        IapResult result = StandInStore.consume(params.getPurchaseData());
        main.post(() -> consumeListener.onConsumeResponse(result, params.getPurchaseData()));
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        IapResult result = StandInStore.acknowledge(params.getPurchaseData());
        main.post(() -> acknowledgeListener.onAcknowledgeResponse(result, params.getPurchaseData()));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        IapResult result = StandInStore.loggedIn() ? StandInStore.ok()
                : new IapResult(IapResult.RESULT_NEED_LOGIN, "not logged in");
        List<ProductDetail> details = result.isSuccess() ? StandInStore.details(params.productIdList) : null;
        main.post(() -> detailsListener.onProductDetailsResponse(result, details));
    }
}
