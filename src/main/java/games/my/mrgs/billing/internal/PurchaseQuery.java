/*
 * Runs the two store queries one after the other and hands the callback one combined list with the
 * result of the last query run.
 */
package games.my.mrgs.billing.internal;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;

import java.util.ArrayList;
import java.util.List;

/** The owned purchases of both store types, for a restore. */
public final class PurchaseQuery {
    private PurchaseQuery() {
    }

    public interface Callback {
        void onResult(IapResult result, List<PurchaseData> purchases);
    }

    /** In-app purchases, then subscriptions; the first failure ends the query. */
    public static void queryPurchases(final PurchaseClient client, final Callback callback) {
        client.queryPurchasesAsync("inapp", (inappResult, inapp) -> {
            if (inappResult.isFailure()) {
                // Subscriptions are not queried at all after an in-app failure.
                callback.onResult(inappResult, new ArrayList<PurchaseData>());
                return;
            }
            client.queryPurchasesAsync("subscription", (subsResult, subs) -> {
                List<PurchaseData> all = new ArrayList<>();
                // If subscriptions fail, the in-app purchases already found are dropped too, so
                // the list is empty whenever the result is a failure.
                if (subsResult.isSuccess()) {
                    all.addAll(inapp);
                    all.addAll(subs);
                }
                callback.onResult(subsResult, all);
            });
        });
    }
}
