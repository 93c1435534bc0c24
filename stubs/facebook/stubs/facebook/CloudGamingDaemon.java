/*
 * Stand-in for the Facebook Cloud Gaming daemon, the billing service that InAppPurchaseLibrary
 * talks to, which isn't here: a BroadcastReceiver for the SDK's daemon requests that answers with
 * the SDK's response broadcast, from a small in-memory catalog and its purchases. A purchase is
 * unpaid (error 2581004, the user's cancel) unless a test's own call to setNextPurchasePaid says
 * that the next one is paid.
 */
package stubs.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CloudGamingDaemon extends BroadcastReceiver {
    public static final String REQUEST = "com.facebook.gamingservices.DAEMON_REQUEST";
    public static final String RESPONSE = "com.facebook.gamingservices.DAEMON_RESPONSE";
    public static final int USER_CANCEL = 2581004;

    private static final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static boolean nextPurchasePaid;
    private static boolean ready = true;
    private static int payments;

    public static synchronized void reset() {
        catalog.clear();
        purchases.clear();
        nextPurchasePaid = false;
        ready = true;
    }

    /** Registers the daemon with the context, as the cloud environment does. */
    public static void register(Context context) {
        context.registerReceiver(new CloudGamingDaemon(), new IntentFilter(REQUEST), Context.RECEIVER_EXPORTED);
    }

    public static synchronized void addProduct(String productId, String title, String price, String currency) throws JSONException {
        catalog.put(productId, new JSONObject().put("productID", productId).put("title", title)
                .put("description", title).put("price", price + " " + currency)
                .put("priceAmount", price).put("priceCurrencyCode", currency));
    }

    public static synchronized void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    /** With false, every request is answered with an error, as by a daemon that isn't ready. */
    public static synchronized void setReady(boolean value) {
        ready = value;
    }

    /** The purchases not yet consumed. */
    public static synchronized List<JSONObject> unconsumed() {
        return new ArrayList<>(purchases);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject reply;
        try {
            reply = new JSONObject().put("requestID", intent.getStringExtra("requestID"));
            answer(intent, reply);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.sendBroadcast(new Intent(RESPONSE).putExtra("returnPayload", reply.toString()));
    }

    private static synchronized void answer(Intent request, JSONObject reply) throws JSONException {
        String type = String.valueOf(request.getStringExtra("type"));
        if (!ready) {
            error(reply, 1, "daemon is not ready");
            return;
        }
        switch (type) {
            case "onReady":
                reply.put("success", new JSONObject());
                break;
            case "getCatalog":
                reply.put("success", new JSONArray(catalog.values()));
                break;
            case "getPurchases":
                reply.put("success", new JSONArray(purchases));
                break;
            case "purchase":
                purchase(request.getStringExtra("productID"), request.getStringExtra("developerPayload"), reply);
                break;
            case "consumePurchase":
                consume(request.getStringExtra("purchaseToken"), reply);
                break;
            default:
                error(reply, 1, "unknown request: " + type);
        }
    }

    private static void purchase(String productId, String payload, JSONObject reply) throws JSONException {
        JSONObject product = catalog.get(productId);
        if (product == null) {
            error(reply, 1, "no such product: " + productId);
            return;
        }
        if (!nextPurchasePaid) {
            error(reply, USER_CANCEL, "the user cancelled the purchase");
            return;
        }
        nextPurchasePaid = false;
        String payment = "payment-" + (++payments);
        JSONObject purchase = new JSONObject().put("productID", productId).put("paymentID", payment)
                .put("purchaseToken", "token-" + payment).put("isConsumed", false)
                .put("developerPayload", payload == null ? "" : payload).put("signedRequest", "signed." + payment)
                .put("purchaseTime", System.currentTimeMillis() / 1000)
                .put("purchasePrice", new JSONObject().put("amount", product.getString("priceAmount"))
                        .put("currency", product.getString("priceCurrencyCode")));
        purchases.add(purchase);
        reply.put("success", purchase);
    }

    private static void consume(String purchaseToken, JSONObject reply) throws JSONException {
        for (Iterator<JSONObject> it = purchases.iterator(); it.hasNext(); ) {
            if (it.next().getString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                reply.put("success", new JSONObject().put("success", true));
                return;
            }
        }
        error(reply, 1, "no such purchase: " + purchaseToken);
    }

    private static void error(JSONObject reply, int code, String message) throws JSONException {
        reply.put("error", new JSONObject().put("code", code).put("type", "DAEMON_ERROR").put("message", message));
    }
}
