/*
 * Stand-in for the HMS in-app purchase service, which can't be had here: a small in-memory store
 * with a catalog by price type (0 consumable, 1 non-consumable, 2 subscription), owned purchases
 * and consumption. A purchase is cancelled by the user unless a test's own call to
 * setNextPurchase says that the next one is paid or pending.
 */
package com.huawei.hms.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInStore {
    public static final int CANCELLED = 0;
    public static final int PAID = 1;
    public static final int PENDING = 2;
    public static final String SUBSCRIPTIONS_ACTION = "com.huawei.hms.iap.standin.SUBSCRIPTIONS";

    static final int RETURN_OK = 0;
    static final int RETURN_CANCELLED = 60000;
    static final int STATUS_NOT_FOUND = 60001;
    static final int STATUS_NOT_OWNED = 60051;

    private static final Map<Integer, Map<String, ProductInfo>> catalog = new HashMap<>();
    private static final List<String[]> owned = new ArrayList<>();
    private static int nextPurchase = CANCELLED;
    private static int orders;
    static Context context;

    private StandInStore() {
    }

    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        nextPurchase = CANCELLED;
    }

    public static synchronized void addProduct(int priceType, String productId, String name, String price, long micros, String currency) {
        catalog.computeIfAbsent(priceType, t -> new LinkedHashMap<>()).put(productId, new ProductInfo(productId, name, price, micros, currency));
    }

    /** The outcome of the next purchase only: PAID, PENDING or CANCELLED. */
    public static synchronized void setNextPurchase(int outcome) {
        nextPurchase = outcome;
    }

    static final IapClient CLIENT = new IapClient() {
        // Does nothing here, so a PENDING outcome can come whether or not this was called. In HMS
        // this call is what turns on pending purchases.
        @Override
        public void enablePendingPurchase() {
        }

        @Override
        public Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
            // Always reports ready, with no account check. The HMS service fails this call when no
            // account is signed in.
            return Task.succeeded(new IsEnvReadyResult(RETURN_OK, new Status(RETURN_OK, "ready", null), null));
        }

        @Override
        public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
            // Returns an intent with this stub's own action and the requested type as an extra,
            // not the store's subscription screen.
            return Task.succeeded(new StartIapActivityResult(new Intent(SUBSCRIPTIONS_ACTION).putExtra("type", req.getType())));
        }

        @Override
        public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
            synchronized (StandInStore.class) {
                ProductInfo product = catalog.getOrDefault(req.getPriceType(), new HashMap<>()).get(req.getProductId());
                if (product == null) {
                    return Task.failed(new IapApiException(new Status(STATUS_NOT_FOUND, "no such product: " + req.getProductId(), null)));
                }
                Intent screen = new Intent().setComponent(new ComponentName(context.getPackageName(), StandInPurchaseActivity.class.getName()));
                // The outcome is fixed here, before the screen opens, rather than by the user on
                // the store's payment screen as in HMS.
                int outcome = nextPurchase;
                nextPurchase = CANCELLED;
                if (outcome == CANCELLED) {
                    screen.putExtra("returnCode", RETURN_CANCELLED).putExtra("errMsg", "user cancelled");
                } else {
                    String order = "order-" + (++orders);
                    String data = new JSONObject(new HashMap<String, Object>(Map.of(
                            "productId", product.getProductId(), "orderId", order, "purchaseToken", "token-" + order,
                            "purchaseState", outcome == PAID ? 0 : 3, "kind", req.getPriceType(),
                            "developerPayload", String.valueOf(req.getDeveloperPayload())))).toString();
                    // This is only the hex of the data's hashCode. HMS signs the data with its
                    // private key so that the app's public key can check it.
                    String signature = Integer.toHexString(data.hashCode());
                    if (outcome == PAID) {
                        owned.add(new String[] { String.valueOf(req.getPriceType()), data, signature, product.getProductId(), "token-" + order });
                    }
                    screen.putExtra("returnCode", RETURN_OK).putExtra("inAppPurchaseData", data).putExtra("inAppDataSignature", signature);
                }
                return Task.succeeded(new PurchaseIntentResult(new Status(RETURN_OK, "purchase screen", screen)));
            }
        }

        @Override
        public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
            synchronized (StandInStore.class) {
                List<String> data = new ArrayList<>();
                List<String> items = new ArrayList<>();
                List<String> signatures = new ArrayList<>();
                for (String[] purchase : owned) {
                    if (purchase[0].equals(String.valueOf(req.getPriceType()))) {
                        data.add(purchase[1]);
                        signatures.add(purchase[2]);
                        items.add(purchase[3]);
                    }
                }
                return Task.succeeded(new OwnedPurchasesResult(data, items, signatures));
            }
        }

        @Override
        public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
            synchronized (StandInStore.class) {
                for (Iterator<String[]> it = owned.iterator(); it.hasNext(); ) {
                    if (it.next()[4].equals(req.getPurchaseToken())) {
                        it.remove();
                        return Task.succeeded(new ConsumeOwnedPurchaseResult());
                    }
                }
                return Task.failed(new IapApiException(new Status(STATUS_NOT_OWNED, "not owned: " + req.getPurchaseToken(), null)));
            }
        }

        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
            synchronized (StandInStore.class) {
                List<ProductInfo> found = new ArrayList<>();
                for (ProductInfo product : catalog.getOrDefault(req.getPriceType(), new HashMap<>()).values()) {
                    if (req.getProductIds().contains(product.getProductId())) {
                        found.add(product);
                    }
                }
                return Task.succeeded(new ProductInfoResult(found));
            }
        }

        @Override
        public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
            PurchaseResultInfo info = new PurchaseResultInfo();
            info.setReturnCode(data == null ? RETURN_CANCELLED : data.getIntExtra("returnCode", RETURN_CANCELLED));
            if (data != null) {
                info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
                info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
                info.setErrMsg(data.getStringExtra("errMsg"));
            }
            return info;
        }
    };
}
