/*
 * Runs one purchase round against the store picked by the "store" property. It seeds that store's
 * catalog with one product, opens the harness and gets the backend, loads two skus, buys one and
 * restores. After each asynchronous step it waits on the harness before starting the next.
 */
package games.my.mrgs.billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the billing library's use, under Robolectric, against the stand-in stores and the
 * stand-in receipt server: init, set the user, get the backend for the store named by the system
 * property "store" (huawei by default), print each outcome, load products, buy one, restore.
 * The stand-in stores answer unpaid. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() throws Exception {
        String store = System.getProperty("store", "huawei");
        // Each store's catalog takes its own argument shape. An unknown store name seeds nothing
        // and later makes MRGSBilling.create throw IllegalArgumentException.
        switch (store) {
            case "huawei":
                com.huawei.hms.iap.StandInStore.addProduct(0, "gold", "Gold", "0.99 USD", 990000, "USD");
                break;
            case "onestore":
                com.gaa.sdk.iap.StandInStore.addProduct("gold", "inapp", "Gold", "1,100", "1100000000", "KRW");
                break;
            case "amazon":
                stubs.amazon.AmazonAppstore.addProduct("gold", com.amazon.device.iap.model.ProductType.CONSUMABLE, "Gold", "$0.99");
                break;
            case "facebook-cloud":
                stubs.facebook.CloudGamingDaemon.addProduct("gold", "Gold", "0.99", "USD");
                break;
            default:
                break;
        }
        try (BillingHarness game = new BillingHarness(true)) {
            if (store.equals("facebook-cloud")) {
                game.prepareFacebookCloud();
            }
            MRGSBilling billing = game.billing(store);
            // Only gold is seeded, so silver is a sku the store does not have.
            billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addItem("gold", "cons").addItem("silver", "cons"));
            game.awaitEvent("products");
            System.out.println("loaded products: " + billing.getLoadedProducts());
            // The answer may arrive later, and nothing waits for it.
            billing.isBillingAvailable(game.activity, available -> System.out.println("billing available: " + available));

            billing.buyItem("gold", "example-payload");
            // Only the huawei path starts an activity for the purchase; the harness runs that
            // activity so the purchase can finish.
            if (store.equals("huawei")) {
                game.await(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
                game.runStartedActivity();
            }
            // Blocks until the harness's purchases list is non-empty.
            game.await(() -> !game.purchases.isEmpty());

            billing.restoreTransaction();
            game.awaitEvent("restored");
        }
    }
}
