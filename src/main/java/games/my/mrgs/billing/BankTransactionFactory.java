/*
 * Copies the transaction id and raw purchase info that a BillingProduct carries into a new
 * BankTransaction.
 */
package games.my.mrgs.billing;

/** The transaction recorded on a product, for a failed purchase's result. */
public final class BankTransactionFactory {
    private BankTransactionFactory() {
    }

    public static BankTransaction fromProduct(MRGSBillingProduct product) {
        BankTransaction transaction = new BankTransaction();
        // Any other product type yields a transaction whose id and raw result are null and whose
        // quantity is 1.
        if (product instanceof BillingProduct) {
            transaction.setTransactionId(((BillingProduct) product).transactionId);
            transaction.setRawPurchaseResult(((BillingProduct) product).rawPurchaseInfo);
        }
        return transaction;
    }
}
