/*
 * Sets up the shared environment for the billing tests and acts as their MRGSBillingDelegate.
 * Every callback becomes a one-line string in events, and every purchase result is also kept in
 * purchases, so tests assert on text prefixes. Robolectric runs the library's main-thread work
 * only when the main looper is idled, so await pumps the looper until a condition holds or ten
 * seconds pass; awaitEvent and the tests' own waits build on it. The server starts before
 * MRGService.init so that init gets its url. close stops the server after each test.
 */
package games.my.mrgs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.gamingservices.cloudgaming.DaemonReceiver;
import com.facebook.gamingservices.cloudgaming.internal.SDKLogger;
import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.facebook.CloudGamingDaemon;
import stubs.receipt.ReceiptServer;

/** Starts the receipt server, the game's activity and the library, and records what the delegate hears. */
public final class BillingHarness implements AutoCloseable, MRGSBillingDelegate {
    /**
     * Receives the receipts the library sends for checking; its url is handed to MRGService.init.
     */
    public final ReceiptServer server;
    public final Activity activity;
    /**
     * Tests clear events between steps, but purchases is never cleared, so its indices count from
     * the start of the test.
     */
    public final List<String> events = new ArrayList<>();
    public final List<MRGSBankPurchaseResult> purchases = new ArrayList<>();
    /**
     * When true, each event is also echoed to stdout.
     */
    private final boolean print;

    public BillingHarness(boolean print) throws IOException {
        this.print = print;
        server = ReceiptServer.start();
        // setup() drives the activity to resumed before the library is initialised with it.
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        MRGService.init(activity, server.url());
        // Every test starts as user-1; the receipt checks and the tests that switch users rely on
        // this.
        MRGSUsers.getInstance().setCurrentUserId("user-1");
    }

    /**
     * The game's and the cloud environment's part for Facebook Cloud Gaming: the SDK initialised,
     * the daemon's package in the SDK's preferences, and the daemon stand-in registered. The SDK's
     * singletons stay bound to the first Application they see, so they are cleared first.
     */
    public void prepareFacebookCloud() {
        Context app = activity.getApplicationContext();
        ReflectionHelpers.setStaticField(DaemonReceiver.class, "single_instance", null);
        ReflectionHelpers.setStaticField(SDKLogger.class, "instance", null);
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("client-token");
        FacebookSdk.sdkInitialize(app);
        // commit writes synchronously, so the daemon package name is stored before the daemon is
        // registered.
        app.getSharedPreferences("com.facebook.gamingservices.cloudgaming:preferences", Context.MODE_PRIVATE)
                .edit().putString("daemonPackageName", app.getPackageName()).commit();
        CloudGamingDaemon.register(app);
    }

    public MRGSBilling billing(String name) {
        MRGSBilling billing = MRGSBilling.getInstance(name);
        // Points the instance's callbacks at this harness, which is what fills events and
        // purchases.
        billing.setDelegate(this);
        return billing;
    }

    /**
     * An unknown sku, a payload over 255 bytes, no user and no activity each fail the purchase
     * before the store is asked, and no receipt reaches the server. Needs gold loaded, absent not.
     */
    public void checkPurchasesThatCannotStart(MRGSBilling billing) {
        // Fails with code 3 only if "absent" is not among the loaded products.
        billing.buyItem("absent");
        awaitEvent("failed absent code=3");

        // 256 one-byte characters, one over the 255-byte limit.
        billing.buyItem("gold", "x".repeat(256));
        awaitEvent("failed gold code=1 [MRGS] BuyItem: developerPayload length exceeded");

        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("gold");
        awaitEvent("failed gold code=2");

        // The user is restored straight away so that only the missing activity causes the next
        // failure.
        MRGSUsers.getInstance().setCurrentUserId("user-1");
        // The activity stays null after this method returns, so this check runs last in a test.
        MRGService.getInstance().setCurrentActivity(null);
        billing.buyItem("gold");
        awaitEvent("failed gold code=1 [MRGS] BuyItem: activity is null");
        // Checked once at the end: none of the four attempts may have sent a receipt.
        if (!server.receipts().isEmpty()) {
            throw new AssertionError("receipts sent: " + server.receipts());
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is tested before each idle, so a condition that already holds returns
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events: " + events);
            }
            // Runs the queued main-thread tasks where library callbacks arrive. The sleep gives
            // background work, such as calls to the receipt server, time to post its results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the delegate has heard the event; returns its index. */
    public int awaitEvent(String prefix) {
        // The match is by prefix and the index is the first match. For example,
        // awaitEvent("products") also matches "productsError ...", and an older event is found
        // again unless events was cleared.
        await(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        return indexOf(prefix);
    }

    public int indexOf(String prefix) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).startsWith(prefix)) {
                return i;
            }
        }
        // awaitEvent never gets -1, because it waits for a match first.
        return -1;
    }

    /** Does what Android does for the activities the code started: the next one started, and the screen it asks a result of. */
    public void runStartedActivity() {
        // getNextStartedActivity removes the intent from the queue. The intent must name an
        // explicit component, because activityClass reads its class name.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity launched = Robolectric.buildActivity(activityClass(started), started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(launched).getNextStartedActivityForResult();
        if (request != null) {
            Activity screen = Robolectric.buildActivity(activityClass(request.intent), request.intent).setup().get();
            // Hands the result code and data the screen set during setup to the launching
            // activity, as Android would on finish.
            shadowOf(launched).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        // Clears leftovers so that the next wait on peekNextStartedActivity sees only newly
        // started activities.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void record(String event) {
        events.add(event);
        if (print) {
            System.out.println(event);
        }
    }

    private void record(String kind, MRGSBankPurchaseResult result) {
        purchases.add(result);
        // For example, an error with code 3 and text T and no transaction gives "failed gold
        // code=3 T"; a success with transaction X gives "success gold transaction=X".
        record(kind + " " + result.getProductIdentifier()
                + (result.getError() != null ? " code=" + result.getError().getErrorCode() + " " + result.getError().getErrorText() : "")
                + (result.getTransaction() != null ? " transaction=" + result.getTransaction().getTransactionId() : ""));
    }

    @Override
    public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
        List<String> skus = new ArrayList<>();
        for (MRGSBillingProduct product : response.getProducts()) {
            skus.add(product.getSku() + "=" + product.getPrice());
        }
        // For example, "products [gold=0.99 USD] invalid [absent]", using the list toString for
        // both parts.
        record("products " + skus + " invalid " + response.getInvalidProductIds());
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse response) {
        record("productsError code=" + response.getError().getErrorCode() + " " + response.getError().getErrorText());
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
        record("success", result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        record("failed", result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        record("cancelled", result);
    }

    @Override
    public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
        record("pending", result);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        record("restored");
    }

    @Override
    public void close() {
        server.close();
    }
}
