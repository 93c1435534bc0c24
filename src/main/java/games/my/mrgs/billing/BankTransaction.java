/*
 * Mutable transaction record filled through setters. The Amazon factory fills the id and the
 * receipt JSON; signature stays null and quantity stays 1 unless a backend sets them.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.PurchaseResponse;

/** A store transaction: its id, the store's raw purchase data and signature, and the quantity. */
public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    private String transactionId;
    private String rawPurchaseResult;
    private String signature;
    /**
     * Starts at 1, which matches MRGSBankPurchaseRequest.getQuantity, always 1.
     */
    private int quantity = 1;

    /** The transaction of an Amazon purchase: the receipt id and the receipt's JSON. */
    public static MRGSBillingEntities.MRGSBankTransaction fromPurchase(PurchaseResponse response) {
        BankTransaction transaction = new BankTransaction();
        // The receipt's id becomes the transaction id, and its JSON text becomes the raw purchase
        // result.
        transaction.setTransactionId(response.getReceipt().getReceiptId());
        transaction.setRawPurchaseResult(response.getReceipt().toJSON().toString());
        return transaction;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    public void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    /**
     * getSignature, getQuantity and their setters are outside MRGSBankTransaction, so code holding
     * only the interface cannot reach them.
     */
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
