/*
 * Value types exchanged between the game and a backend. They are a product request built by
 * chaining addItem and a purchase request of sku and optional payload. The rest are the interfaces
 * for product responses, purchase results and transactions that the backend classes implement.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The requests and answers that pass between the game and a billing backend. */
public final class MRGSBillingEntities {
    private MRGSBillingEntities() {
    }

    /** Products to load: pairs of sku (first) and type (second: cons, noncons or subs). */
    public static class MRGSBankProductsRequest {
        /**
         * Order and duplicates are kept: calling addItem("gold", "cons") twice lists gold twice.
         */
        private final List<MRGSPair<String, String>> items = new ArrayList<>();

        public MRGSBankProductsRequest addItem(String sku, String type) {
            items.add(new MRGSPair<>(sku, type));
            return this;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public Collection<MRGSPair<String, String>> getItems() {
            // Returns the live list, so changes made through it alter the request.
            return items;
        }
    }

    public interface MRGSBankProductsResponse {
        List<MRGSBillingProduct> getProducts();

        List<String> getInvalidProductIds();

        MRGSError getError();
    }

    /**
     * Immutable purchase request; the payload may be null.
     */
    public static class MRGSBankPurchaseRequest {
        private final String productId;
        private final String developerPayload;

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        /** Empty when the payload is null. */
        public Optional<String> getDeveloperPayload() {
            return Optional.ofNullable(developerPayload);
        }

        public boolean hasDeveloperPayload() {
            return developerPayload != null;
        }

        public int getQuantity() {
            // Fixed at 1; the request has no way to ask for more.
            return 1;
        }
    }

    public interface MRGSBankPurchaseResult {
        String getProductIdentifier();

        MRGSBillingProduct getPurchaseItem();

        MRGSBankTransaction getTransaction();

        MRGSError getError();

        String getDeveloperPayload();
    }

    public interface MRGSBankTransaction {
        String getTransactionId();

        String getRawPurchaseResult();
    }
}
