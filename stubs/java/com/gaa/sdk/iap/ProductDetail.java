/* Stand-in for the ONE store IAP SDK (not served by any registry here): only the members the billing code calls. */
package com.gaa.sdk.iap;

public class ProductDetail {
    private final String productId;
    private final String type;
    private final String title;
    private final String price;
    private final String priceAmountMicros;
    private final String priceCurrencyCode;

    public ProductDetail(String productId, String type, String title, String price, String priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
