/*
 * Runs "facebook-cloud" billing against CloudGamingDaemon, which prepareFacebookCloud registers
 * with two products priced as amount plus currency. The tests check that availability follows the
 * daemon's readiness, that missing skus are listed as invalid and that paid purchases are checked
 * by the server and then consumed. They also check that an unpaid purchase is cancelled, that a
 * purchase whose check failed stays unconsumed until a restore checks it again, and that the
 * subscription manager only logs. All waiting goes through the harness, because answers arrive on
 * the main looper.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import games.my.mrgs.MRGService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.facebook.CloudGamingDaemon;
import stubs.receipt.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookCloudBillingTest {
    private BillingHarness harness;
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        // Reset before the harness is built, so products, readiness and unconsumed purchases from
        // an earlier test are gone.
        CloudGamingDaemon.reset();
        CloudGamingDaemon.addProduct("gold", "Gold", "0.99", "USD");
        CloudGamingDaemon.addProduct("premium", "Premium", "4.99", "USD");
        harness = new BillingHarness(false);
        // Needs the harness's activity context, so it follows the constructor.
        harness.prepareFacebookCloud();
        billing = harness.billing("facebook-cloud");
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private void loadProducts() {
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest()
                .addItem("gold", "cons").addItem("premium", "noncons").addItem("absent", "cons"));
        harness.awaitEvent("products");
    }

    @Test
    public void billingIsAvailableOnceTheDaemonIsReady() {
        List<Boolean> answers = new ArrayList<>();
        billing.isBillingAvailable(harness.activity, answers::add);
        // Unlike Amazon, the answer comes asynchronously and must be awaited before the readiness
        // flag is changed.
        harness.await(() -> answers.size() == 1);
        CloudGamingDaemon.setReady(false);
        billing.isBillingAvailable(harness.activity, answers::add);
        harness.await(() -> answers.size() == 2);
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void productsLoadWithMissingSkusListedAsInvalid() {
        loadProducts();
        // Prices are the amount and the currency joined by a space; with no vip product, only two
        // products load.
        assertEquals(List.of("products [gold=0.99 USD, premium=4.99 USD] invalid [absent]"), harness.events);
        assertEquals(2, billing.getLoadedProducts().size());
        assertEquals("noncons", billing.getProductInfo("premium").getType());
        assertNull(billing.getProductInfo("absent"));

        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        harness.awaitEvent("productsError code=3");
    }

    @Test
    public void paidPurchaseIsCheckedByTheServerThenConsumed() {
        loadProducts();
        CloudGamingDaemon.setNextPurchasePaid();
        billing.buyItem("gold", "level-7");
        // The transaction id starts with "payment-".
        harness.awaitEvent("success gold transaction=payment-");
        assertEquals("level-7", harness.purchases.get(0).getDeveloperPayload());
        // The checked receipt carries the product price exactly as the daemon gave it.
        assertEquals("0.99", harness.server.receipts().get(0).optJSONObject("product").optString("price"));
        // The purchase is consumed by the time success is reported.
        assertTrue(CloudGamingDaemon.unconsumed().isEmpty());

        CloudGamingDaemon.setNextPurchasePaid();
        // Each purchase needs its own paid flag.
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("premium", null));
        harness.awaitEvent("success premium");
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        loadProducts();
        billing.buyItem("gold", "cancel-me");
        // An unpaid purchase is reported as cancelled with code 2581004, and the developer payload
        // is kept.
        harness.awaitEvent("cancelled gold code=2581004");
        assertEquals("cancel-me", harness.purchases.get(0).getDeveloperPayload());
    }

    @Test
    public void purchasesThatCannotStartFail() {
        loadProducts();
        harness.checkPurchasesThatCannotStart(billing);
    }

    @Test
    public void purchaseWhoseCheckFailedStaysOwnedAndRestoreChecksItAgain() throws Exception {
        loadProducts();
        CloudGamingDaemon.setNextPurchasePaid();
        harness.events.clear();
        // The second server is closed as the try block ends, before the purchase. Init points the
        // library at an address on that server, so the receipt check fails with code -1 and the
        // purchase stays unconsumed.
        try (ReceiptServer down = ReceiptServer.start()) {
            MRGService.init(harness.activity, down.url() + "closed");
        }
        billing.buyItem("premium");
        harness.awaitEvent("failed premium code=-1");
        assertEquals(1, CloudGamingDaemon.unconsumed().size());

        // Points back at the live server so that the restore can check the unconsumed purchase
        // again.
        MRGService.init(harness.activity, harness.server.url());
        billing.restoreTransaction();
        harness.awaitEvent("restored");
        // Index 1, because events[0] is the earlier failed event; "restored" must also appear
        // exactly once.
        assertTrue(harness.events.get(1), harness.events.get(1).startsWith("success premium"));
        assertEquals(1, harness.events.stream().filter("restored"::equals).count());
        assertTrue(CloudGamingDaemon.unconsumed().isEmpty());
    }

    @Test
    public void autoRestoreRunsAfterProductsLoad() {
        billing.autoRestoreTransactions(true);
        loadProducts();
        harness.awaitEvent("restored");
    }

    @Test
    public void subscriptionManagerIsNotSupported() {
        billing.openSubscriptionManager(harness.activity);
        // Only a log line is written and no activity is started.
        assertTrue(ShadowLog.getLogsForTag("MRGS").stream().anyMatch(log -> log.msg.equals("Not supported yet for facebook-cloud billing")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
