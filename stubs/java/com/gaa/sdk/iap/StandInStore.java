/*
 * Stand-in for the ONE store service, which can't be had here: a small in-memory store with a
 * catalog, owned purchases, consumption and acknowledgement. A purchase is cancelled by the user
 * (response code 1) unless a test's own call to setNextPurchasePaid says that the next one is paid.
 */
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInStore {
    public static final String STORE_CODE = "STANDIN-STORE";
    public static final String SUBSCRIPTIONS_ACTION = "com.gaa.sdk.iap.standin.SUBSCRIPTIONS";

    private static final Map<String, ProductDetail> catalog = new LinkedHashMap<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static boolean nextPurchasePaid;
    private static boolean loggedIn = true;
    private static List<PurchaseData> lastPurchase = Collections.emptyList();
    private static int orders;

    private StandInStore() {
    }

    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        nextPurchasePaid = false;
        loggedIn = true;
    }

    /** type: "inapp" or "subscription". */
    public static synchronized void addProduct(String productId, String type, String title, String price, String priceMicros, String currency) {
        catalog.put(productId, new ProductDetail(productId, type, title, price, priceMicros, currency));
    }

    public static synchronized void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    public static synchronized void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    static synchronized boolean loggedIn() {
        return loggedIn;
    }

    static IapResult ok() {
        return new IapResult(IapResult.RESULT_OK, "ok");
    }

    static synchronized IapResult purchase(PurchaseFlowParams params) {
        ProductDetail product = catalog.get(params.productId);
        if (product == null) {
            return new IapResult(4, "no such product: " + params.productId);
        }
        if (!nextPurchasePaid) {
            return new IapResult(IapResult.RESULT_USER_CANCELED, "user cancelled");
        }
        nextPurchasePaid = false;
        String order = "ONESTORE-" + (++orders);
        JSONObject purchase = new JSONObject(Map.of("productId", product.getProductId(), "orderId", order,
                "purchaseToken", "token-" + order, "purchaseState", 0, "quantity", Math.max(1, params.quantity),
                "acknowledged", false, "developerPayload", String.valueOf(params.developerPayload),
                "gameUserId", String.valueOf(params.gameUserId), "type", product.getType()));
        owned.add(purchase);
        lastPurchase = Collections.singletonList(data(purchase));
        return ok();
    }

    static synchronized List<PurchaseData> lastPurchase() {
        return lastPurchase;
    }

    static synchronized List<PurchaseData> owned(String productType) {
        List<PurchaseData> purchases = new ArrayList<>();
        for (JSONObject purchase : owned) {
            if (purchase.optString("type").equals(productType)) {
                purchases.add(data(purchase));
            }
        }
        return purchases;
    }

    static synchronized IapResult consume(PurchaseData purchaseData) {
        for (Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().optString("purchaseToken").equals(purchaseData.getPurchaseToken())) {
                it.remove();
                return ok();
            }
        }
        return new IapResult(8, "not owned");
    }

    static synchronized IapResult acknowledge(PurchaseData purchaseData) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("purchaseToken").equals(purchaseData.getPurchaseToken())) {
                try {
                    purchase.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return ok();
            }
        }
        return new IapResult(8, "not owned");
    }

    static synchronized List<ProductDetail> details(List<String> productIds) {
        List<ProductDetail> found = new ArrayList<>();
        for (String productId : productIds) {
            if (catalog.containsKey(productId)) {
                found.add(catalog.get(productId));
            }
        }
        return found;
    }

    private static PurchaseData data(JSONObject purchase) {
        try {
            String json = purchase.toString();
            // The signature is only the text's hash code in hex, not one made with the store's key
            // as the real service signs, so a check against the store's public key fails.
            return new PurchaseData(json, Integer.toHexString(json.hashCode()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
