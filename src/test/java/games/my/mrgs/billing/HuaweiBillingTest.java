/*
 * Drives "huawei" billing against the StandInStore catalogue, where each purchase opens an
 * activity. buy sets the outcome, starts the purchase, waits until an activity is started and then
 * runs it through runStartedActivity, which delivers the store screen's result back. owned asks
 * the Iap client for owned purchases of one price type, to tell consumed purchases from kept ones.
 * The tests also cover availability, invalid skus, cancelled and pending results, and restore that
 * skips already accepted transactions but rechecks them for another user.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.StandInStore;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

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
public class HuaweiBillingTest {
    private BillingHarness harness;
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        StandInStore.reset();
        // The first argument is the price type that owned later queries: 0 for gold, 1 for
        // premium, 2 for vip.
        StandInStore.addProduct(0, "gold", "Gold", "0.99 USD", 990000, "USD");
        StandInStore.addProduct(1, "premium", "Premium", "4.99 USD", 4990000, "USD");
        StandInStore.addProduct(2, "vip", "VIP", "9.99 USD", 9990000, "USD");
        harness = new BillingHarness(false);
        billing = harness.billing("huawei");
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private void loadProducts() {
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest()
                .addItem("gold", "cons").addItem("premium", "noncons").addItem("vip", "subs")
                .addItem("absent", "cons").addItem("odd", "bundle"));
        harness.awaitEvent("products");
    }

    private void buy(int outcome, Runnable buy) {
        StandInStore.setNextPurchase(outcome);
        buy.run();
        // The purchase activity starts only after asynchronous store calls, so it is awaited
        // before being run.
        harness.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        harness.runStartedActivity();
    }

    private List<String> owned(int priceType) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        List<List<String>> items = new ArrayList<>();
        // The result list is filled on the main looper, so it is read only after the await.
        Iap.getIapClient(harness.activity).obtainOwnedPurchases(req).addOnSuccessListener((OwnedPurchasesResult r) -> items.add(r.getItemList()));
        harness.await(() -> !items.isEmpty());
        return items.get(0);
    }

    @Test
    public void billingIsAvailableAfterTheEnvironmentCheck() {
        List<Boolean> answers = new ArrayList<>();
        billing.isBillingAvailable(harness.activity, answers::add);
        harness.await(() -> !answers.isEmpty());
        assertEquals(List.of(true), answers);
        assertTrue(billing.isBillingAvailable(harness.activity));
    }

    @Test
    public void productsLoadWithMissingSkusListedAsInvalid() {
        loadProducts();
        assertEquals(List.of("products [gold=0.99 USD, premium=4.99 USD, vip=9.99 USD] invalid [absent, odd]"), harness.events);
        assertEquals(3, billing.getLoadedProducts().size());
        assertEquals("noncons", billing.getProductInfo("premium").getType());
        assertNull(billing.getProductInfo("absent"));

        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        harness.awaitEvent("productsError code=3");
    }

    @Test
    public void paidConsumableIsCheckedByTheServerThenConsumed() {
        loadProducts();
        buy(StandInStore.PAID, () -> billing.buyItem("gold"));
        harness.awaitEvent("success gold transaction=order-");
        assertEquals(1, harness.server.receipts().size());
        assertEquals("user-1", harness.server.receipts().get(0).optString("userId"));
        // The consumed gold no longer appears among owned consumables.
        assertEquals(List.of(), owned(0));
    }

    @Test
    public void paidNonConsumableWithPayloadIsAcknowledgedAndKept() {
        loadProducts();
        buy(StandInStore.PAID, () -> billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("premium", "level-7")));
        harness.awaitEvent("success premium");
        assertEquals("level-7", harness.purchases.get(0).getDeveloperPayload());
        assertEquals("level-7", harness.server.receipts().get(0).optString("developerPayload"));
        // The acknowledged non-consumable stays owned.
        assertEquals(List.of("premium"), owned(1));
    }

    @Test
    public void unpaidAndPendingPurchases() {
        loadProducts();
        buy(StandInStore.CANCELLED, () -> billing.buyItem("gold", "p"));
        // Cancellation reports code 0 and keeps the payload.
        harness.awaitEvent("cancelled gold code=0");
        assertEquals("p", harness.purchases.get(0).getDeveloperPayload());

        buy(StandInStore.PENDING, () -> billing.buyItem("gold"));
        harness.awaitEvent("pending gold");
        // A pending purchase sends no receipt.
        assertTrue(harness.server.receipts().isEmpty());
    }

    @Test
    public void purchasesThatCannotStartFail() {
        loadProducts();
        harness.checkPurchasesThatCannotStart(billing);
        // After the four failed attempts the server holds four pay logs, which arrive
        // asynchronously.
        harness.await(() -> harness.server.payLogs().size() == 4);
    }

    @Test
    public void restoreReportsAcceptedPurchasesWithoutANewCheckAndOtherUsersAreRefused() {
        loadProducts();
        buy(StandInStore.PAID, () -> billing.buyItem("premium"));
        harness.awaitEvent("success premium");
        String transaction = harness.purchases.get(0).getTransaction().getTransactionId();
        harness.events.clear();

        billing.restoreTransaction();
        harness.awaitEvent("restored");
        // Restore reports the accepted purchase with the same transaction id and sends nothing
        // new, so receipts stays at 1.
        assertEquals(List.of("success premium transaction=" + transaction, "restored"), harness.events);
        assertEquals(1, harness.server.receipts().size());
        harness.events.clear();

        MRGSUsers.getInstance().setCurrentUserId("user-2");
        billing.restoreTransaction();
        harness.awaitEvent("restored");
        // For user-2 the receipt is sent again and refused with code 4 and a message naming the
        // transaction; "restored" is still heard once.
        assertEquals(2, harness.server.receipts().size());
        assertTrue(harness.events.get(0).startsWith("failed premium code=4 transaction " + transaction + " was accepted for another user"));
        assertEquals(1, harness.events.stream().filter("restored"::equals).count());
    }

    @Test
    public void autoRestoreRunsAfterProductsLoad() {
        billing.autoRestoreTransactions(true);
        loadProducts();
        harness.awaitEvent("restored");
    }

    @Test
    public void subscriptionManagerOpensTheStoreScreen() {
        billing.openSubscriptionManager(harness.activity);
        harness.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(StandInStore.SUBSCRIPTIONS_ACTION, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Opening the manager does not trigger a restore.
        assertFalse(harness.events.contains("restored"));
    }
}
