/*
 * Stand-in for the Amazon Appstore, the billing service that the Appstore SDK talks to, which
 * isn't here: a small in-memory catalog and its receipts, reached through the Robolectric shadows
 * ShadowPurchasingService and ShadowLicensingService. A purchase is unpaid (FAILED) unless a
 * test's own call to setNextPurchasePaid says that the next one is paid.
 */
package stubs.amazon;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AmazonAppstore {
    public static final String USER_ID = "amazon-user";

    private static final Map<String, Product> catalog = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilled = new HashSet<>();
    private static boolean nextPurchasePaid;
    private static int productDataRequests;
    private static int orders;

    private AmazonAppstore() {
    }

    public static synchronized void reset() {
        catalog.clear();
        receipts.clear();
        fulfilled.clear();
        nextPurchasePaid = false;
        productDataRequests = 0;
    }

    public static synchronized void addProduct(String sku, ProductType type, String title, String price) {
        catalog.put(sku, new ProductBuilder().setSku(sku).setProductType(type).setTitle(title)
                .setDescription(title).setPrice(price).setSmallIconUrl("").build());
    }

    public static synchronized void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    /** How many product data requests reached the store. */
    public static synchronized int productDataRequests() {
        return productDataRequests;
    }

    public static synchronized boolean isFulfilled(String receiptId) {
        return fulfilled.contains(receiptId);
    }

    static synchronized Map<String, Product> products(Set<String> skus, Set<String> unavailable) {
        productDataRequests++;
        Map<String, Product> found = new LinkedHashMap<>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                found.put(sku, catalog.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        return found;
    }

    /** The receipt of a paid purchase; null when the product is unknown or the purchase unpaid. */
    static synchronized Receipt purchase(String sku) {
        Product product = catalog.get(sku);
        if (product == null || !nextPurchasePaid) {
            return null;
        }
        nextPurchasePaid = false;
        // Buying an entitlement that is already owned makes a second receipt here, while the
        // Appstore refuses it with ALREADY_PURCHASED.
        Receipt receipt = new ReceiptBuilder().setReceiptId("receipt-" + (++orders)).setSku(sku)
                .setProductType(product.getProductType()).setPurchaseDate(new Date()).build();
        receipts.add(receipt);
        return receipt;
    }

    /** Entitlements and subscriptions, and consumables not yet fulfilled. */
    static synchronized List<Receipt> purchaseUpdates() {
        List<Receipt> owned = new ArrayList<>();
        for (Receipt receipt : receipts) {
            if (receipt.getProductType() != ProductType.CONSUMABLE || !fulfilled.contains(receipt.getReceiptId())) {
                owned.add(receipt);
            }
        }
        return owned;
    }

    static synchronized void fulfill(String receiptId) {
        fulfilled.add(receiptId);
    }
}
