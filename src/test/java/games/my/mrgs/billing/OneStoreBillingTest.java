/*
 * Drives "onestore" billing against the StandInStore catalogue, with KRW prices shown as formatted
 * strings and a separate micros string. Availability turns true only once the purchase client has
 * connected, so some tests wait for it first. The tests check products and invalid skus, the
 * logged-out error, and a consumable that is consumed after a check whose receipt holds the store
 * code. They also cover acknowledged non-consumables, cancelled purchases and their payloads, a
 * restore that does not recheck accepted transactions, refusal for another user, and the
 * subscription screen. owned queries purchases of one type through a new PurchaseClient.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.StandInStore;

import games.my.mrgs.MRGSUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneStoreBillingTest {
    private BillingHarness harness;
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        StandInStore.reset();
        // The fifth argument is the micros string that reaches the server in storePurchaseInfo;
        // the fourth is the price string shown to the delegate.
        StandInStore.addProduct("gold", "inapp", "Gold", "1,100", "1100000", "KRW");
        StandInStore.addProduct("premium", "inapp", "Premium", "5,500", "5500000", "KRW");
        StandInStore.addProduct("vip", "subscription", "VIP", "9,900", "9900000", "KRW");
        harness = new BillingHarness(false);
        billing = harness.billing("onestore");
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private void loadProducts() {
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest()
                .addItem("gold", "cons").addItem("premium", "noncons").addItem("vip", "subs").addItem("absent", "cons"));
        harness.awaitEvent("products");
    }

    private List<PurchaseData> owned(String type) {
        List<List<PurchaseData>> answers = new ArrayList<>();
        // Answers arrive asynchronously, so the list is read only after the await.
        PurchaseClient.newBuilder(harness.activity).build().queryPurchasesAsync(type, (result, purchases) -> answers.add(purchases));
        harness.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void billingIsAvailableOnceConnected() {
        // Waits until the client is connected; after that the callback form answers before
        // returning, so no further wait is needed.
        harness.await(() -> billing.isBillingAvailable(harness.activity));
        List<Boolean> answers = new ArrayList<>();
        billing.isBillingAvailable(harness.activity, answers::add);
        assertEquals(List.of(true), answers);
    }

    @Test
    public void productsLoadWithMissingSkusListedAsInvalid() {
        loadProducts();
        assertEquals(List.of("products [gold=1,100, premium=5,500, vip=9,900] invalid [absent]"), harness.events);
        assertEquals(3, billing.getLoadedProducts().size());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        assertNull(billing.getProductInfo("absent"));

        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        harness.awaitEvent("productsError code=3");
    }

    @Test
    public void storeLoginIsRequiredForProducts() {
        StandInStore.setLoggedIn(false);
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addItem("gold", "cons"));
        // When not logged in, the delegate hears productsError code 10 with the store's message.
        harness.awaitEvent("productsError code=10 User is not logged in to the ONEstore");
    }

    @Test
    public void paidConsumableIsCheckedWithTheStoreCodeThenConsumed() throws Exception {
        loadProducts();
        StandInStore.setNextPurchasePaid();
        billing.buyItem("gold");
        harness.awaitEvent("success gold transaction=ONESTORE-");
        String receipt = harness.server.receipts().get(0).getString("transactionReceipt");
        // The receipt sent to the server contains the store code.
        assertTrue(receipt, receipt.contains(StandInStore.STORE_CODE));
        assertEquals("1100000", harness.server.receipts().get(0).getJSONObject("storePurchaseInfo").getString("priceMicros"));
        // The consumed gold is no longer among owned in-app purchases.
        assertTrue(owned("inapp").isEmpty());
    }

    @Test
    public void paidNonConsumableWithRequestIsAcknowledged() {
        loadProducts();
        StandInStore.setNextPurchasePaid();
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("premium", "level-7"));
        harness.awaitEvent("success premium");
        assertEquals("level-7", harness.purchases.get(0).getDeveloperPayload());
        // The non-consumable stays owned and is marked acknowledged.
        assertTrue(owned("inapp").get(0).isAcknowledged());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndRefusedReceiptFails() {
        loadProducts();
        billing.buyItem("gold", "p");
        harness.awaitEvent("cancelled gold code=0");
        assertEquals("p", harness.purchases.get(0).getDeveloperPayload());
        billing.buyItem("gold", null);
        // Waited on by count, because the second cancelled event shares its prefix with the first.
        harness.await(() -> harness.purchases.size() == 2);
        // A null payload is reported as an empty string.
        assertEquals("", harness.purchases.get(1).getDeveloperPayload());

        StandInStore.setNextPurchasePaid();
        billing.buyItem("premium");
        harness.awaitEvent("success premium");
        // Switching user makes the server refuse the earlier receipt on restore, so the delegate
        // hears failed code 4.
        MRGSUsers.getInstance().setCurrentUserId("user-2");
        billing.restoreTransaction();
        harness.awaitEvent("failed premium code=4");
    }

    @Test
    public void purchasesThatCannotStartFail() {
        loadProducts();
        harness.checkPurchasesThatCannotStart(billing);
    }

    @Test
    public void restoreReportsAcceptedTransactionsWithoutANewCheck() {
        loadProducts();
        StandInStore.setNextPurchasePaid();
        billing.buyItem("premium");
        harness.awaitEvent("success premium");
        harness.events.clear();

        billing.restoreTransaction();
        harness.awaitEvent("restored");
        // Exactly the success and "restored" events, with no second receipt sent.
        assertEquals(2, harness.events.size());
        assertTrue(harness.events.get(0).startsWith("success premium"));
        assertEquals(1, harness.server.receipts().size());
    }

    @Test
    public void autoRestoreRunsAfterProductsLoad() {
        // Waits for the connection before auto restore is enabled and products are loaded.
        harness.await(() -> billing.isBillingAvailable(harness.activity));
        billing.autoRestoreTransactions(true);
        loadProducts();
        harness.awaitEvent("restored");
    }

    @Test
    public void subscriptionManagerOpensTheStoreScreen() {
        billing.openSubscriptionManager(harness.activity);
        // The screen's intent is already started when the call returns, so it is read without
        // waiting.
        assertEquals(StandInStore.SUBSCRIPTIONS_ACTION, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
