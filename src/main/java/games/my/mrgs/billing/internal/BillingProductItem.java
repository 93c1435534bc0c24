/*
 * Built only through fromProductInfo. It copies the id, price and name from the store's
 * ProductInfo and keeps that object for later reads.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

/** A Huawei store product; its type comes from the request, as ProductInfo carries none. */
public final class BillingProductItem extends BillingProduct {
    private final ProductInfo productInfo;

    private BillingProductItem(ProductInfo productInfo) {
        super(productInfo.getProductId());
        this.productInfo = productInfo;
        // type is not set here and stays null until setType is called.
        this.price = productInfo.getPrice();
        this.title = productInfo.getProductName();
    }

    public static BillingProductItem fromProductInfo(ProductInfo productInfo) {
        return new BillingProductItem(productInfo);
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public String getCurrency() {
        // Read from the kept ProductInfo on each call rather than copied.
        return productInfo.getCurrency();
    }
}
