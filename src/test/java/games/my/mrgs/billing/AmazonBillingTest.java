/*
 * Drives the "amazon" MRGSBilling instance against the AmazonAppstore catalogue and checks the
 * results through the event strings that BillingHarness records. The catalogue has one consumable,
 * one entitled and one subscription product. Each test starts from a reset store and a fresh
 * harness, so request counters and purchase flags never carry over between tests. Most tests load
 * products first, because buying and restoring look skus up in the loaded set. A purchase made
 * without setNextPurchasePaid fails, and every receipt the library checks reaches the harness's
 * receipt server.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.model.ProductType;

import games.my.mrgs.MRGSUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.amazon.AmazonAppstore;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private BillingHarness harness;
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so that the product-data request counter asserted later starts from
        // zero and no earlier purchase flag remains.
        AmazonAppstore.reset();
        AmazonAppstore.addProduct("gold", ProductType.CONSUMABLE, "Gold", "$0.99");
        AmazonAppstore.addProduct("premium", ProductType.ENTITLED, "Premium", "$4.99");
        AmazonAppstore.addProduct("vip", ProductType.SUBSCRIPTION, "VIP", "$9.99");
        // The constructor starts the receipt server, initialises MRGService and sets user-1.
        // Passing false keeps events off stdout, and billing("amazon") makes the harness the
        // delegate.
        harness = new BillingHarness(false);
        billing = harness.billing("amazon");
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * Requests the three catalogue skus plus "absent", which the store lacks, so the response
     * lists "absent" as invalid. The tests read back the type string given to each sku.
     */
    private void loadProducts() {
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest()
                .addItem("gold", "cons").addItem("premium", "noncons").addItem("vip", "subs").addItem("absent", "cons"));
        // A "productsError ..." event also starts with "products", so this wait returns on an
        // error as well; the later asserts are what catch that case.
        harness.awaitEvent("products");
    }

    @Test
    public void billingIsAvailable() {
        List<Boolean> answers = new ArrayList<>();
        // The callback form answers before the call returns here, so the list is checked without
        // any await.
        billing.isBillingAvailable(harness.activity, answers::add);
        assertEquals(List.of(true), answers);
        assertTrue(billing.isBillingAvailable(harness.activity));
    }

    @Test
    public void productsLoadWithTypesAndUnavailableSkusThenComeFromTheCache() {
        loadProducts();
        assertEquals(List.of("products [gold=$0.99, premium=$4.99, vip=$9.99] invalid [absent]"), harness.events);
        assertEquals("cons", billing.getProductInfo("gold").getType());
        assertEquals("noncons", billing.getProductInfo("premium").getType());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        assertNull(billing.getProductInfo("absent"));

        harness.events.clear();
        // The store counter stays at 1 after this second request, so gold comes from the cache,
        // and the loaded set still holds all three products.
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addItem("gold", "cons"));
        harness.awaitEvent("products");
        assertEquals(1, AmazonAppstore.productDataRequests());
        assertEquals(3, billing.getLoadedProducts().size());

        // An empty request is answered with productsError code 3, not with an empty product list.
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        harness.awaitEvent("productsError code=3");
    }

    @Test
    public void paidPurchaseIsCheckedByTheServerThenFulfilled() {
        loadProducts();
        AmazonAppstore.setNextPurchasePaid();
        billing.buyItem("gold", "level-7");
        // The transaction id starts with "receipt-"; it is read back to check fulfilment in the
        // store.
        harness.awaitEvent("success gold transaction=receipt-");
        String receiptId = harness.purchases.get(0).getTransaction().getTransactionId();
        assertEquals("level-7", harness.purchases.get(0).getDeveloperPayload());
        // The checked receipt carries the store's user in transactionUser and the harness's MRGS
        // user in userId.
        assertEquals(AmazonAppstore.USER_ID, harness.server.receipts().get(0).optString("transactionUser"));
        assertEquals("user-1", harness.server.receipts().get(0).optString("userId"));
        // Fulfilment has already happened by the time the success event is reported.
        assertTrue(AmazonAppstore.isFulfilled(receiptId));
    }

    @Test
    public void unpaidAndImpossiblePurchasesFail() {
        loadProducts();
        // With no paid flag set, the store refuses the purchase and the delegate hears failed with
        // code 3.
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("premium", null));
        harness.awaitEvent("failed premium code=3 [Billing] Failed");

        // Needs gold loaded and "absent" not loaded, which loadProducts provides.
        harness.checkPurchasesThatCannotStart(billing);
    }

    @Test
    public void restoreChecksReceiptsAgainAndTheServerRefusesAnotherUser() {
        loadProducts();
        AmazonAppstore.setNextPurchasePaid();
        billing.buyItem("premium");
        harness.awaitEvent("success premium");
        harness.events.clear();

        // Restore sends the premium receipt to the server again, raising the count from 1 to 2,
        // and reports success before "restored".
        billing.restoreTransaction();
        harness.awaitEvent("restored");
        assertTrue(harness.events.get(0).startsWith("success premium"));
        assertEquals(2, harness.server.receipts().size());
        harness.events.clear();

        // The server refuses a receipt first accepted for user-1 when user-2 asks, giving failed
        // code 4, while the restore still completes.
        MRGSUsers.getInstance().setCurrentUserId("user-2");
        billing.restoreTransaction();
        harness.awaitEvent("restored");
        assertTrue(harness.events.get(0), harness.events.get(0).startsWith("failed premium code=4"));
    }

    @Test
    public void autoRestoreRunsAfterProductsLoad() {
        // Enabled before products load; the restore then runs without any restoreTransaction call.
        billing.autoRestoreTransactions(true);
        loadProducts();
        harness.awaitEvent("restored");
    }

    @Test
    public void subscriptionManagerOpensTheMembershipsPage() {
        // The page is opened as a started activity, read back from Robolectric's queue of started
        // intents.
        billing.openSubscriptionManager(harness.activity);
        assertEquals("https://www.amazon.com/yourmembershipsandsubscriptions",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
