/*
 * Callbacks the game hands a backend through setDelegate. Products arrive as a response or an
 * error response. Purchase outcomes are split into success, failure, cancel and pending. A restore
 * ends with onTransactionsRestoreCompleted.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** The game's receiver of billing outcomes; every call is made on the UI thread. */
public interface MRGSBillingDelegate {
    void onReceiveProductsResponse(MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
