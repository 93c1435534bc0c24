/*
 * Builds a catalog product from one JSON object.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.BillingProduct;

import org.json.JSONException;
import org.json.JSONObject;

/** A Facebook Cloud Gaming catalog product; its purchase fields follow the latest purchase seen. */
public final class CloudProduct extends BillingProduct {
    /**
     * Set by the backend, not by fromJson; type and the transaction fields also stay null after
     * fromJson.
     */
    public String developerPayload;

    public static CloudProduct fromJson(JSONObject json) throws JSONException {
        CloudProduct product = new CloudProduct();
        // getString throws JSONException when productID is missing. The other fields use optString
        // and fall back to an empty string.
        product.sku = json.getString("productID");
        product.title = json.optString("title");
        product.description = json.optString("description");
        product.price = json.optString("price");
        return product;
    }
}
