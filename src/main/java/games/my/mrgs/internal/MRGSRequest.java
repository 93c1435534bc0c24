/*
 * Builds the request maps that MRGSTransferManager sends. BankCheckReceipt is a fluent builder:
 * each setter fills either the POST body or the nested product map and returns the builder for
 * chaining, and build wraps them with the query and sending parameters.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

import java.util.Locale;

/** Requests to the SDK's server. */
public final class MRGSRequest {
    private MRGSRequest() {
    }

    /**
     * The receipt check of one purchase. build() gives the server's request: GET{action, sq},
     * POST{transaction, product, user and store fields} and SENDING_PARAMS.
     */
    public static final class BankCheckReceipt {
        /**
         * Top-level POST fields: platform, sandbox, product and whatever the setters add.
         */
        private final MRGSMap post = new MRGSMap();
        /**
         * Product fields, placed under the POST's "product" key.
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean sandbox) {
            // platform and sandbox are set at construction, so every request carries them even if
            // no setter is called.
            post.put("platform", "Android");
            post.put("sandbox", sandbox);
            post.put("product", product);
        }

        /** A price in currency units, such as 0.99 USD. */
        public BankCheckReceipt setPrice(double price, String currency) {
            // Two decimals with Locale.US, so 5 becomes "5.00" and 0.99 stays "0.99" with a dot
            // even where the device locale would write "0,99".
            product.put("price", String.format(Locale.US, "%.2f", price));
            product.put("currency", currency);
            return this;
        }

        /** The store's price text. */
        public BankCheckReceipt setPrice(String price) {
            // Stored as given with no formatting; a later call of either setPrice overload
            // replaces the price.
            product.put("price", price);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        /**
         * The sku goes in two places: product.productIdentifier, which build also sends as the
         * query's sq, and the POST's transactionIdentifier.
         */
        public BankCheckReceipt setProductSku(String sku) {
            product.put("productIdentifier", sku);
            post.put("transactionIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            post.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            post.put("developerPayload", payload);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            post.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            post.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            post.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            post.put("carrierId", carrierId);
            return this;
        }

        /**
         * The int is written as decimal text, so 990000 becomes "990000" and both store variants
         * send the same shape.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String sku, String orderId, String type, int priceMicros, String currency) {
            return setStorePurchaseInfo(sku, orderId, type, String.valueOf(priceMicros), currency);
        }

        public BankCheckReceipt setOneStorePurchaseInfo(String productId, String orderId, String type, String priceMicros, String currency) {
            return setStorePurchaseInfo(productId, orderId, type, priceMicros, currency);
        }

        /**
         * One storePurchaseInfo map per request; calling either store setter again replaces it.
         */
        private BankCheckReceipt setStorePurchaseInfo(String sku, String orderId, String type, String priceMicros, String currency) {
            post.put("storePurchaseInfo", new MRGSMap().addObject("sku", sku).addObject("orderId", orderId)
                    .addObject("type", type).addObject("priceMicros", priceMicros).addObject("currency", currency));
            return this;
        }

        public MRGSMap build() {
            // Null when setProductSku was never called.
            Object sku = product.get("productIdentifier");
            return new MRGSMap()
                    .addObject("GET", new MRGSMap().addObject("action", "BankCheckReceipt").addObject("sq", sku))
                    .addObject("POST", post)
                    .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", Boolean.TRUE).addObject("SECURE", Boolean.TRUE));
        }
    }
}
