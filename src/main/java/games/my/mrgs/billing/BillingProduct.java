/*
 * Base product with public, mutable store fields that the subclasses and backends fill directly.
 * Only sku, type and price are exposed through MRGSBillingProduct.
 */
package games.my.mrgs.billing;

/** A product with the store's fields and, after a purchase, its transaction. */
public class BillingProduct implements MRGSBillingProduct {
    public String sku;
    public String price;
    public String title;
    public String type;
    public String description;
    /**
     * transactionId and rawPurchaseInfo are the fields BankTransactionFactory.fromProduct copies
     * into a transaction.
     */
    public String transactionId;
    public String rawPurchaseInfo;
    public String purchaseToken;

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // getSimpleName names the subclass, so a BillingItem prints, for example, as
        // BillingItem{sku=gold, type=cons, price=..., title=Gold}.
        return getClass().getSimpleName() + "{sku=" + sku + ", type=" + type + ", price=" + price + ", title=" + title + "}";
    }
}
