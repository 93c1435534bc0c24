/*
 * Abstract store backend plus a static cache holding one backend. getInstance returns the cached
 * backend when both the context and the billing name match. Otherwise it builds one by name,
 * replaces the cache and starts its connection. MRGService's activity callbacks reach the cached
 * backend through onActivityStarted and onActivityStopped.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGService;

import java.util.List;

/**
 * A store's billing backend. getInstance gives the game the backend for its store, made once for
 * the application, and starts its connection where it has one.
 */
public abstract class MRGSBilling {

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    /**
     * Read and written only under the class lock, through the synchronized getInstance and
     * current.
     */
    private static MRGSBilling current;
    private static Context createdFor;

    /** The backend for the store named as getBillingName returns it: amazon, facebook-cloud, huawei or onestore. */
    public static synchronized MRGSBilling getInstance(String billingName) {
        // Needs MRGService.init first, since getAppContext reads its instance.
        Context appContext = MRGService.getAppContext();
        // createdFor is compared by identity, so a different application context forces a new
        // backend even under the same name. Asking for a different name replaces the cached
        // backend.
        if (current != null && createdFor == appContext && current.getBillingName().equals(billingName)) {
            return current;
        }
        // An unknown name throws here, before the cache changes, so the previous backend stays
        // current.
        MRGSBilling billing = create(billingName, appContext);
        current = billing;
        createdFor = appContext;
        // Only a newly built backend is started; a cached one is returned without a second
        // startConnection.
        if (billing instanceof MRGSBillingInterface) {
            ((MRGSBillingInterface) billing).startConnection();
        }
        return billing;
    }

    private static MRGSBilling create(String billingName, Context appContext) {
        switch (billingName) {
            case "amazon":
                return AmazonBilling.create();
            case "facebook-cloud":
                return new FacebookCloudBilling(appContext);
            case "huawei":
                return new HuaweiBilling();
            case "onestore":
                return new OneStoreBilling();
            default:
                throw new IllegalArgumentException("Unknown billing: " + billingName);
        }
    }

    /** The backend in use, or null before getInstance. */
    public static synchronized MRGSBilling current() {
        return current;
    }

    public static void onActivityStarted() {
        MRGSBilling billing = current();
        // instanceof is false for null, so this does nothing before getInstance or for backends
        // without lifecycle hooks.
        if (billing instanceof BillingCallbacks) {
            ((BillingCallbacks) billing).onStart();
        }
    }

    public static void onActivityStopped() {
        MRGSBilling billing = current();
        if (billing instanceof BillingCallbacks) {
            ((BillingCallbacks) billing).onStop();
        }
    }

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void autoRestoreTransactions(boolean enabled);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract void redeemPromoCode(String promoCode);

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract MRGSBillingProduct getProductInfo(String sku);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String developerPayload);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void restoreTransaction();
}
