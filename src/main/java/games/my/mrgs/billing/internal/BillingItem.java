/*
 * Wraps a product detail from the store's SDK as a BillingProduct. It copies the id, title and
 * price, keeps currency and price micros as extra fields, and takes the type from the request.
 */
package games.my.mrgs.billing.internal;

import com.gaa.sdk.iap.ProductDetail;

import games.my.mrgs.billing.BillingProduct;

/** A OneStore product of the requested type. */
public final class BillingItem extends BillingProduct {
    private final String currency;
    private final String priceMicros;

    public BillingItem(ProductDetail detail, String type) {
        super(detail.getProductId());
        this.type = type;
        this.title = detail.getTitle();
        this.price = detail.getPrice();
        // A null currency code is stored as "", so getCurrency never returns null.
        this.currency = detail.getPriceCurrencyCode() == null ? "" : detail.getPriceCurrencyCode();
        // Kept as the text the SDK gives, without parsing.
        this.priceMicros = detail.getPriceAmountMicros();
    }

    public String getCurrency() {
        return currency;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    /** The store's product type: "subscription" for subs, "inapp" for the others. */
    public String productType() {
        // Any other type, null included, maps to "inapp": "cons" gives "inapp" and "subs" gives
        // "subscription".
        return "subs".equals(type) ? "subscription" : "inapp";
    }

    public String describe() {
        return toString() + " currency=" + currency + " priceMicros=" + priceMicros;
    }
}
