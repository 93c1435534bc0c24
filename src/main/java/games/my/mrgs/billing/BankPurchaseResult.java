/*
 * Mutable holder for one purchase outcome handed to the delegate. The four-argument constructors
 * fill either a transaction or an error and leave the other null; the five-argument one can set
 * both.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/** The outcome of one purchase: its product, transaction or error, and payload. */
public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {
    /**
     * Kept apart from purchaseItem, so a result still names its sku when the product passed in is
     * null.
     */
    private String productIdentifier;
    private MRGSBillingProduct purchaseItem;
    private MRGSBillingEntities.MRGSBankTransaction transaction;
    private MRGSError error;
    private String developerPayload;

    public BankPurchaseResult(String sku, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction, String developerPayload) {
        // Success shape: error is null.
        this(sku, product, transaction, null, developerPayload);
    }

    public BankPurchaseResult(String sku, MRGSBillingProduct product, MRGSError error, String developerPayload) {
        // Failure shape: transaction is null. Readers tell the two shapes apart by which one is
        // set.
        this(sku, product, null, error, developerPayload);
    }

    public BankPurchaseResult(String sku, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
        this.productIdentifier = sku;
        this.purchaseItem = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Override
    public String getProductIdentifier() {
        return productIdentifier;
    }

    /**
     * The setters let a backend fill in the sku, product or payload after the result is built;
     * transaction and error have none.
     */
    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    public void setPurchaseItem(MRGSBillingProduct purchaseItem) {
        this.purchaseItem = purchaseItem;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }
}
