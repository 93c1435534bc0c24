/*
 * Wraps one purchase's JSON object and reads each field from it on demand with org.json's opt
 * getters, so a missing key gives "" for text and false for isConsumed instead of throwing;
 * nothing is parsed or copied up front.
 */
package games.my.mrgs.billing.internal;

import org.json.JSONObject;

/** A Facebook Cloud Gaming purchase, read from its JSON object. */
public final class CloudPurchase {
    private final JSONObject json;
    private String type;

    private CloudPurchase(JSONObject json) {
        this.json = json;
    }

    public static CloudPurchase fromJson(JSONObject json) {
        return new CloudPurchase(json);
    }

    public String getSku() {
        return json.optString("productID");
    }

    public String getTransactionId() {
        return json.optString("paymentID");
    }

    public boolean isConsumed() {
        return json.optBoolean("isConsumed");
    }

    /**
     * Returns the wrapped object itself, so changes made to it show through every getter.
     */
    public JSONObject getPurchaseJson() {
        return json;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return json.optString("signedRequest");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    /** Decimal text, or "" when the purchase has no price. */
    public String getPrice() {
        JSONObject price = json.optJSONObject("purchasePrice");
        return price == null ? "" : price.optString("amount");
    }

    public String getCurrency() {
        // Same lookup as getPrice: "" when purchasePrice is absent or not an object, otherwise its
        // currency text.
        JSONObject price = json.optJSONObject("purchasePrice");
        return price == null ? "" : price.optString("currency");
    }


    public void setType(String type) {
        this.type = type;
    }
}
