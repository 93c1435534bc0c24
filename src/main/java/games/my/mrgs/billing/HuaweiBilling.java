/*
 * Runs in-app billing on the Huawei IAP client and reports outcomes to an optional delegate.
 * Requests that arrive before the connection check finishes wait in a queue and run once the check
 * ends, whether it succeeds or fails. Products load in batches grouped by price type and are
 * cached by SKU. A purchase goes from a purchase intent, through a proxy activity, to a result
 * that is parsed into a receipt and queued for the server. When the server answers, consumables
 * are consumed and other products are acknowledged, and only then is success reported. Restore
 * replays owned purchases through the same path, and the shared fields currentRequest,
 * pendingResult, pendingSkus and restoring tie these steps together.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.BillingBridge;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.BillingProductItem;
import games.my.mrgs.billing.internal.DefaultValues;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PriceTypeMapper;
import games.my.mrgs.billing.internal.PurchaseStore;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class HuaweiBilling extends MRGSBilling implements MRGSBillingInterface, BillingCallbacks, BillingBridge {

    /**
     * Created once from the application context and used for every store call except
     * openSubscriptionManager, which builds its own client from the given activity.
     */
    private final IapClient iapClient;

    /**
     * An empty value means every notify method skips its delegate call, so outcomes are simply not
     * reported.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Set only by onEnvReady, and true only when the environment check returned code 0. Once true
     * it is never rechecked, so connectToService then does nothing.
     */
    private boolean available;
    /**
     * Guards against a second isEnvReady call while one is still in flight. Both the success and
     * failure handlers clear it.
     */
    private boolean connecting;
    /**
     * When set, each successful products response starts restoreTransaction, after the loaded
     * products are already cached.
     */
    private boolean autoRestore;

    /**
     * Filled by addLoadedProduct. findProduct looks only here, so buying, restoring or answering
     * for a SKU that was never loaded fails as unknown or invalid.
     */
    private final ConcurrentHashMap<String, BillingProductItem> productsBySku = new ConcurrentHashMap<>();
    /**
     * Work deferred until the connection attempt ends. Both onEnvReady and onBillingSetupFailed
     * drain it, so queued work runs even when billing turned out to be unavailable.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();

    /**
     * Kept from the last environment check so that proceedPurchase can attach its carrier ID to
     * the receipt.
     */
    private IsEnvReadyResult envResult = null;

    /**
     * The last request passed to startPurchase; it is never cleared. Cancel and error paths read
     * its SKU and payload when the store result carries none, as does requestFail when the server
     * gives no SKU.
     */
    private Optional<MRGSBankPurchaseRequest> currentRequest = Optional.empty();
    /**
     * A single slot holding the success result built by proceedPurchase. It is dispatched later by
     * the consume or acknowledge callbacks, and each new receipt-bound purchase overwrites it.
     */
    private Optional<MRGSBankPurchaseResult> pendingResult = Optional.empty();

    /**
     * True from restoreTransaction until pendingPurchases drains or the owned-purchases query
     * fails; while it is true, another restore call returns at once.
     */
    private volatile boolean restoring;
    /**
     * While restoring, each pending, successful or failed notification polls one entry. For
     * example, with three restored purchases, the third notification empties the queue and restore
     * completion is dispatched.
     */
    private final ConcurrentLinkedQueue<PurchaseResultInfo> pendingPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Holds (transaction ID, user) pairs for non-consumables the server accepted. proceedPurchase
     * checks it so that a known order reports success directly, without sending the receipt again.
     */
    private final PurchaseStore transactionRegistry = new PurchaseStore();

    /**
     * SKUs whose receipt is queued for the server but not yet answered. proceedPurchase sends no
     * second receipt for a SKU listed here; requestSuccess and requestFail remove the entry or
     * clear the list.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Developer payload stored per SKU at startPurchase; a later purchase of the same SKU replaces
     * it. It is read back for receipts and for every purchase result.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Gets the client from the application context and enables pending purchases, so store results
     * may arrive in the pending state that proceedPurchase handles separately.
     */
    HuaweiBilling() {
        MRGSLog.d("i" + " init");

        iapClient = Iap.getIapClient(MRGService.getAppContext());
        iapClient.enablePendingPurchase();
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        // Safe to call repeatedly, because connectToService returns early while connected or
        // connecting.
        connectToService();
    }

    @Override
    public void onStart() {
        MRGSLog.function();
        connectToService();
    }

    @Override
    public void onStop() {
        // Only logs; the connection is not torn down.
        MRGSLog.function();
    }

    @Override
    public void autoRestoreTransactions(boolean value) {
        MRGSLog.d("i" + " autoRestoreTransactions is " + (value ? "enabled" : "disabled"));
        autoRestore = value;
    }

    @Override
    public void requestProductsInfo(@NonNull final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        // An empty request fails with code 3 on the UI thread and does not touch the connection.
        if (productsRequest.isEmpty()) {
            MRGSError e = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products");
            dispatchProductsError(BankProductsResponse.newInstance(e));
            return;
        }

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                loadProductsInfo(productsRequest);
            }
        };

        MRGSLog.d("isBillingAvailable: " + available);
        // When connected, the load runs on the UI thread now; otherwise it waits in pendingActions
        // and runs once the connection attempt ends, even if that attempt fails.
        if(available) {
            MRGSThreadUtil.runOnUiThread(r);
        } else {
            pendingActions.add(r);
            connectToService();
        }

    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Restore needs cached products, because proceedPurchase fails any restored purchase whose
        // SKU is not in productsBySku.
        if (productsBySku.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        // Only one restore runs at a time. The flag is cleared by restoreFailed or once the last
        // queued purchase has been reported.
        if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoring = true;

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                restoreTransactionsInBackground();
            }
        };
        MRGSLog.d("isBillingAvailable: " + available);
        if(available) {
            MRGSThreadUtil.runOnUiThread(r);
        } else {
            pendingActions.add(r);
            connectToService();
        }
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // Delegates with an empty payload string, which passes the 255-byte payload check.
        buyItem(sku, "");
    }

    @Override
    public void buyItem(String sku, @Nullable String developerPayload) {
        MRGSLog.function();

        // A null SKU fails at once with code 3 and no product, before any request is recorded.
        if (sku == null) {
            MRGSError e = MRGSBillingError.MRGSBillingError(3, "Sku can not be null");
            failPurchase(e, null);
        } else {
            MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(sku, developerPayload);
            startPurchase(request);
        }
    }

    @Override
    public void buyItem(@NonNull MRGSBankPurchaseRequest request) {
        // Checked despite the annotation; a null request is reported through the failure callback
        // rather than thrown.
        if (request == null) {
            MRGSError e = MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null");
            failPurchase(e, null);
        } else {
            startPurchase(request);
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        // stub
    }

    /**
     * Server rejection of a receipt. A missing SKU falls back to the current request's SKU. A
     * known SKU is removed from pendingSkus alone; an unknown one clears the whole list so that
     * later receipts are not blocked.
     */
    @Override
    public void requestFail(int errorCode, String errorText, @Nullable String sku, MRGSMap params) {

        if (sku == null && currentRequest.isPresent()) {
            sku = currentRequest.get().getProductId();
        }

        final Optional<BillingProductItem> product = findProduct(sku);
        if (product.isPresent()) {
            pendingSkus.remove(sku);
        } else {
            pendingSkus.clear();
        }

        MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, errorText);
        failPurchase(error, product.isPresent() ? product.get() : null);
    }

    /**
     * Server acceptance of a receipt. For an unknown SKU the purchase fails and pendingSkus is
     * cleared. Otherwise the SKU leaves the pending list and the item is finalized.
     */
    @Override
    public void requestSuccess(String answer, @Nullable String sku, MRGSMap params) {
        MRGSLog.function(true);
        MRGSLog.d("i" + " requestSuccess answer: " + answer);

        final Optional<BillingProductItem> product = findProduct(sku);

        if (!product.isPresent()) {
            MRGSError e = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku);
            pendingSkus.clear();
            failPurchase(e, new BillingProduct(sku));
            return;
        }
        pendingSkus.remove(sku);

        BillingProductItem item = product.get();
        MRGSLog.function(true);
        // Consumables ("cons") are consumed. Any other type is first registered under the current
        // user so that a replayed order skips the server, and is then acknowledged.
        if (item.getType().equals("cons")) {
            consumeBoughtItemInBackground(item);
        } else {
            transactionRegistry.add(item.transactionId, DefaultValues.currentUserId(""));
            acknowledgeBoughtItemInBackground(item);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        MRGSLog.d("isBillingAvailable: " + available);
        return available;
    }

    /**
     * When already connected, the callback runs on the caller's thread. Otherwise it is queued
     * behind the connection attempt and then gets that attempt's result on the UI thread.
     */
    @Override
    public void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        MRGSLog.d("isBillingAvailable: " + available);
        if(available) {
            if (callback != null) {
                MRGSLog.d("isBillingAvailable: " + available);
                callback.onAvailable(available);
            }
        } else {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    dispatchAvailableCallback(callback);
                }
            };

                MRGSLog.d("isBillingAvailable: " + available);
                if(available) {
                    MRGSThreadUtil.runOnUiThread(r);
                } else {
                    pendingActions.add(r);
                    connectToService();
                }


        }
    }

    /**
     * Clears the restore queue and then collects owned purchases of every price type. Each one is
     * fed to proceedPurchase as if it were a fresh result, and restore completes after one
     * notification per queued entry.
     */
    private void restoreTransactionsInBackground() {
        pendingPurchases.clear();
        new RestoreOwnedPurchasesTask(iapClient, new RestoreOwnedPurchasesTask.RestoreCallback() {
            @Override
            public void restoreCompleted(ArrayList<PurchaseResultInfo> purchases) {
                for (PurchaseResultInfo p : purchases) {
                    pendingPurchases.add(p);
                }

                // With nothing owned, restore ends at once and the delegate is told it completed.
                if (pendingPurchases.isEmpty()) {
                    MRGSLog.d("restoreTransaction list is empty");
                    restoring = false;
                    dispatchRestoreCompleted();
                } else {
                    for (PurchaseResultInfo p : pendingPurchases) {
                        proceedPurchase(p);
                    }
                }
            }

            @Override
            public void restoreFailed(MRGSError error) {
                // On failure only the flag is reset and the error logged; the delegate gets no
                // completion callback.
                restoring = false;
                MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
            }
        }).queryNextType();
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list over a snapshot of the cached values, so callers cannot change the
        // cache through it.
        return new ArrayList<>(productsBySku.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productCode) {
        // Null for a null or unloaded SKU.
        return findProduct(productCode).orElse(null);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        // Builds the request from an activity-bound client rather than the shared one. On success
        // the returned result starts the store's own activity; on failure the error is only
        // logged.
        StartIapActivityReq startIapActivityReq = new StartIapActivityReq();
        startIapActivityReq.setType(2);
        Task<StartIapActivityResult> task = Iap.getIapClient(activity).startIapActivity(startIapActivityReq);
        task.addOnSuccessListener(r -> startIapActivity(activity, r))
                .addOnFailureListener(e -> logStartIapFailure(e));
    }

    private void connectToService() {
        MRGSLog.d("i" + " connectToService: connected=" + available
                + " connecting=" + connecting);

        // Starts a check only when not connected and none is running. The result is handled by
        // onEnvReady, and a thrown failure by onBillingSetupFailed.
        if (!available && connecting == false) {
            connecting = true;
            iapClient.isEnvReady(true)
                    .addOnSuccessListener(res -> onEnvReady(res))
                    .addOnFailureListener(e -> onBillingSetupFailed(e));
        }
    }

    private void onEnvReady(@NonNull IsEnvReadyResult result) {
        connecting = false;
        // Only return code 0 counts as available; any other code leaves billing unavailable but
        // still runs the queued actions.
        available = (result.getReturnCode() == 0);
        envResult = result;

        if (available == false) {
            Status status = result.getStatus();
            // When the result carries no status, the log falls back to code -1 and the text
            // "unknown error".
            int code = status != null ? status.getStatusCode() : -1;
            String msg = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d("i" + String.format(" can not connect to billing service cause code=%d and message=%s ", code, msg));
        } else {
            MRGSLog.d("i" + " onBillingSetupFinished");
        }

        // The queue is snapshotted and then cleared, so each queued action runs once, in the order
        // it was added, on the UI thread.
        final LinkedList<Runnable> actions = new LinkedList<>(pendingActions);
        pendingActions.clear();
        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll());
        }
    }

    /**
     * Resets both flags, logs the cause, then drains queued actions exactly as onEnvReady does.
     * Those actions therefore run with available still false.
     */
    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d("i" + " onBillingSetupFailed");
        connecting = false;
        available = false;

        if (e instanceof IapApiException) {
            IapApiException ex = (IapApiException) e;
            Status status = ex.getStatus();
            if (status.getStatusCode() == 60050) {
                MRGSLog.d("i" + " connection failed, case: " + e);
            } else if (status.getStatusCode() == 60054) {
                // The log text itself ties this status code to a region without IAP support.
                MRGSLog.d("i" + " connection failed, case: The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d("i" + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d("i" + " connection failed, case: " + e);
        }

        final LinkedList<Runnable> actions = new LinkedList<>(pendingActions);
        pendingActions.clear();
        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll());
        }
    }

    /**
     * The successful and failed variants below share this restore bookkeeping: during a restore
     * each reported outcome consumes one queued purchase, and the last one triggers the completion
     * callback.
     */
    private void notifyPendingPurchase(@NonNull MRGSBankPurchaseResult purchaseResult) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceivePendingPurchase(purchaseResult);
        }

        if (this.restoring) {
            this.pendingPurchases.poll();

            if (this.pendingPurchases.isEmpty()) {
                this.restoring = false;
                dispatchRestoreCompleted();
            }
        }
    }

    private void notifySuccessfulPurchase(@NonNull MRGSBankPurchaseResult purchaseResult) {

        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
        }

        if (this.restoring) {
            this.pendingPurchases.poll();

            if (this.pendingPurchases.isEmpty()) {
                this.restoring = false;
                dispatchRestoreCompleted();
            }
        }
    }

    private void notifyFailedPurchase(@NonNull MRGSBankPurchaseResult purchaseResult) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveFailedPurchase(purchaseResult);
        }

        if (this.restoring) {
            this.pendingPurchases.poll();

            if (this.pendingPurchases.isEmpty()) {
                this.restoring = false;
                dispatchRestoreCompleted();
            }
        }
    }

    /**
     * Cancellations do not touch the restore queue, since only fresh purchases through
     * proxyOnPurchaseResult produce them.
     */
    private void notifyCancelledPurchase(@NonNull final MRGSBankPurchaseResult purchaseResult) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveCancelledPurchase(purchaseResult);
        }
    }

    private void notifyRestoreCompleted() {
        if (this.delegate.isPresent()) {
            this.delegate.get().onTransactionsRestoreCompleted();
        }
    }

    private void notifyProductsResponse(@NonNull final MRGSBankProductsResponse productsResponse) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveProductsResponse(productsResponse);
        }
        // Runs after the products have been cached, so the restore can resolve SKUs from this
        // response.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    private void notifyProductsError(@NonNull final MRGSBankProductsResponse productsResponse) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveProductsError(productsResponse);
        }
    }

    private void notifyAvailable(final MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            MRGSLog.d("isBillingAvailable: " + available);
            callback.onAvailable(available);
        }
    }

    /**
     * Returns empty for a null SKU or one missing from the cache. It never returns a product the
     * store did not supply.
     */
    private Optional<BillingProductItem> findProduct(@Nullable String sku) {
        MRGSLog.function();
        Optional<BillingProductItem> foundItem = Optional.empty();
        if (sku != null && productsBySku.containsKey(sku)) {
            final BillingProductItem item = productsBySku.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            foundItem = Optional.ofNullable(item);
        } else {
            MRGSLog.d("getProductInfoInternal item is: null");
        }

        return foundItem;
    }

    private void loadProductsInfo(final MRGSBankProductsRequest productsRequest) {
        // The loader runs its batches one after another and calls back once, either with all
        // products or with the first error.
        ProductsInfoLoader loader = new ProductsInfoLoader(productsRequest, iapClient,
                new ProductsInfoLoader.ProductsCallback() {
                    @Override
                    public void dispatchResponse(List<BillingProductItem> aggregatedResponse) {
                        // Products are cached before the response is dispatched, so a delegate or
                        // auto-restore reacting to it already finds them.
                        for(BillingProductItem item : aggregatedResponse) {
                            addLoadedProduct(HuaweiBilling.this, item);
                        }

                        final List<String> invalidProducts = new LinkedList<>();

                        final HashSet<String> loaded = new HashSet<>();
                        for(BillingProductItem item : aggregatedResponse) {
                            loaded.add(item.getSku());
                        }

                        // Requested products that the store did not return are reported as invalid.
                        for(MRGSPair<String, String> product : productsRequest.getItems()) {
                            if(!loaded.contains(product.first)) {
                                invalidProducts.add(product.first);
                            }
                        }

                        final BankProductsResponse productsResponse = BankProductsResponse.newInstance(aggregatedResponse, invalidProducts);
                        dispatchProductsResponse(productsResponse);
                    }

                    @Override
                    public void dispatchError(MRGSError error) {
                        dispatchProductsError(BankProductsResponse.newInstance(error));
                    }
                });
        loader.loadNextBatch();
    }

    /**
     * The dispatch helpers below move delegate calls onto the UI thread, except
     * dispatchPurchaseResult, which moves parsing to a background thread.
     */
    private void dispatchProductsResponse(@NonNull final BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyProductsResponse(response);
            }
        });
    }

    private void dispatchProductsError(@NonNull final BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyProductsError(response);
            }
        });
    }

    private void dispatchAvailableCallback(final MRGSBillingAvailableCallback callback) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyAvailable(callback);
            }
        });
    }

    private void dispatchRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyRestoreCompleted();
            }
        });
    }

    private void dispatchPurchaseResult(final PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                handlePurchaseResult(purchaseResultInfo);
            }
        });
    }

    private void dispatchCancelledPurchase(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyCancelledPurchase(result);
            }
        });
    }

    private void dispatchSuccessfulPurchase(Optional<MRGSBankPurchaseResult> purchaseResult) {
        // An empty value, for instance when no purchase has reached the receipt stage yet, is
        // dropped without any callback.
        if(!purchaseResult.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult result = purchaseResult.get();
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifySuccessfulPurchase(result);
            }
        });
    }

    private void dispatchFailedPurchase(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyFailedPurchase(result);
            }
        });
    }

    private void dispatchPendingPurchase(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyPendingPurchase(result);
            }
        });
    }

    private void startPurchase(@NonNull final MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Recorded before any check, so cancel and error paths can name the SKU even when this
        // purchase fails early.
        currentRequest = Optional.of(request);

        final Activity activity = MRGService.getInstance().getCurrentActivity();

        final Optional<BillingProductItem> product = findProduct(request.getProductId());
        if (!product.isPresent()) {
            MRGSError e = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId());
            failPurchase(e, new BillingProduct(request.getProductId()));
            return;
        }
        final BillingProductItem item = product.get();

        if (activity == null) {
            MRGSError e = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null");
            failPurchase(e, item);
            return;
        }

        if (MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent() == false) {
            MRGSError e = MRGSBillingError.unknownUser();
            failPurchase(e, item);
            return;
        }

        String payload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform charset, not characters; in UTF-8, for example,
        // 200 Cyrillic characters take 400 bytes and are rejected.
        if (payload != null && payload.getBytes().length > 255) {
            MRGSError e = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
            failPurchase(e, item);
            return;
        }
        // Stored only after all checks pass, keyed by SKU, so that proceedPurchase and
        // failPurchase can attach it to the result and receipt.
        payloadStorage.putPayload(request.getProductId(), payload);

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                createPurchaseIntent(item, request, activity);
            }
        };

        MRGSLog.d("isBillingAvailable: " + available);
        // The purchase intent is created on the UI thread now, or after the connection attempt
        // when not yet connected.
        if(available) {
            MRGSThreadUtil.runOnUiThread(r);
        } else {
            pendingActions.add(r);
            connectToService();
        }

    }

    /**
     * Entry point for the outcome of the purchase screen. Code 0 with data is parsed on a
     * background thread; 60000 is reported as a cancellation; any other code becomes a store error
     * carrying that code.
     */
    public void proxyOnPurchaseResult(int returnCode, PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();

        if (returnCode == 0 && purchaseResultInfo != null) {
            BillingMetrics.logPurchasedEvent();
            dispatchPurchaseResult(purchaseResultInfo);

        } else {

            MRGSBillingProduct item = null;

            if (returnCode == 60000) {
                // User cancel payment.
                BillingMetrics.logCanceledEvent();
                MRGSLog.function();

                if (currentRequest.isPresent()) {
                    item = new BillingProduct(currentRequest.get().getProductId());
                }
                String productId = item != null ? item.getSku() : "";

                final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
                // The payload is taken from the current request and falls back to an empty string
                // when it is absent.
                Optional<String> payload = currentRequest.isPresent() ? currentRequest.get().getDeveloperPayload() : Optional.of("");
                if (payload == null || !payload.isPresent()) {
                    payload = Optional.of("");
                }
                dispatchCancelledPurchase(new BankPurchaseResult(productId, item, error, payload.get()));

            } else {
                BillingMetrics.logFailedEvent();

                // Uses the store's error message when info is present, otherwise "unknown". The
                // product comes from the cache, falling back to null when the SKU is unknown.
                String error = "" + (purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown");

                MRGSLog.function();
                MRGSLog.error("proceedPurchasesError: " + error);

                String productId = currentRequest.isPresent() ? currentRequest.get().getProductId() : "";
                final Optional<BillingProductItem> product = findProduct(productId);
                MRGSError mrgsError = MRGSBillingError.HuaweiError(returnCode, error);
                failPurchase(mrgsError, product.isPresent() ? product.get() : item);
            }
        }
    }

    private void handlePurchaseResult(PurchaseResultInfo purchaseResultInfo) {
        proceedPurchase(purchaseResultInfo);
    }

    /**
     * Parses the signed purchase JSON and branches on its state: 0 goes towards a receipt, 3 or
     * unset reports pending, anything else fails. A parse error fails the purchase against the
     * current request's product.
     */
    private void proceedPurchase(PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();

        InAppPurchaseData inAppPurchaseData = null;
        try {
            inAppPurchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d("i proceedPurchase failed: " + e);
            String productId = currentRequest.isPresent() ? currentRequest.get().getProductId() : "";
            failPurchase(MRGSBillingError.MRGSBillingError(3, "" + e), getProductInfo(productId));
            return;
        }

        if (inAppPurchaseData.getPurchaseState() == 0) {

            MRGSLog.function();

            String productId = inAppPurchaseData.getProductId();
            final Optional<BillingProductItem> billingProductItem = findProduct(productId);

            if (billingProductItem.isPresent()) {

                BillingProductItem item = billingProductItem.get();
                // Writes the order details onto the cached product object itself, so later readers
                // of productsBySku see this purchase's IDs and token.
                item.transactionId = inAppPurchaseData.getOrderID();
                item.rawPurchaseInfo = purchaseResultInfo.getInAppPurchaseData();
                item.purchaseToken = inAppPurchaseData.getPurchaseToken();

                final String purchaseData = purchaseResultInfo.getInAppPurchaseData();
                final String signature = purchaseResultInfo.getInAppDataSignature();
                final String payload = payloadStorage.getPayload(productId).orElse("");

                MRGSLog.vp("purchaseData = " + purchaseData);
                MRGSLog.vp("dataSignature = " + signature);
                MRGSLog.vp("payload = " + payload);

                BankTransaction transaction = new BankTransaction();
                transaction.setTransactionId(inAppPurchaseData.getOrderID());
                transaction.setRawPurchaseResult(purchaseData);
                transaction.setSignature(signature);

                Optional<MRGSBankPurchaseResult> result = Optional.of(new BankPurchaseResult(item.getSku(), item, transaction, payload));

                // An order already accepted for this user skips the server and is reported as
                // successful at once.
                boolean alreadyAccepted = this.transactionRegistry.contains(transaction.getTransactionId(), DefaultValues.currentUserId(""));
                if(alreadyAccepted) {
                    dispatchSuccessfulPurchase(result);
                    return;
                }

                // Stored before the receipt is sent, because the consume or acknowledge step that
                // follows requestSuccess dispatches this slot.
                pendingResult = result;

                // While a receipt for this SKU awaits the server, no second receipt is sent,
                // although pendingResult has still been replaced by this purchase.
                if (!pendingSkus.contains(inAppPurchaseData.getProductId())) {
                    String json = MRGSJson.stringWithMap(new MRGSMap()
                            .addObject("signature", purchaseResultInfo.getInAppDataSignature())
                            .addObject("data", purchaseResultInfo.getInAppPurchaseData()));

                    long totalPriceAmountMicros = item.getProductInfo().getMicrosPrice();

                    String currencyCode = item.getProductInfo().getCurrency();

                    MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);

                    // The store gives prices in micros: 1990000 micros with currency "EUR" becomes
                    // 1.99 EUR. With a zero price or no currency, the cached item price is used
                    // instead.
                    if (totalPriceAmountMicros > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                        receipt.setPrice(totalPriceAmountMicros * 0.000001, currencyCode);
                    } else {
                        receipt.setPrice(item.price);
                    }

                    receipt.setProductDescription(item.description)
                            .setProductTitle(item.title)
                            .setProductSku(item.sku)
                            .setTransactionReceipt(json)
                            .setTransactionId(inAppPurchaseData.getOrderID())
                            .setDeveloperPayload(payload)
                            .setBilling("huawei");

                    if (envResult != null && MRGSStringUtils.isNotEmpty(envResult.getCarrierId())) {
                        receipt.setCarrierId(envResult.getCarrierId());
                    }

                    // For consumables the user saved with that SKU's payload is preferred, falling
                    // back to the current user; other types always use the current user, or an
                    // empty ID when there is none.
                    if (item.type.equals("cons")) {
                        receipt.setUserId(payloadStorage.retrieveUserFromPayload(item.getSku())
                                .orElse(DefaultValues.currentUserId("")));
                    } else {
                        receipt.setUserId(DefaultValues.currentUserId(""));
                    }

                    receipt.setProductType(item.type);
                    // The micros price is narrowed to int; amounts up to 2147483647 micros
                    // (2147.483647 units) pass through unchanged.
                    receipt.setHuaweiPurchaseInfo(item.sku, inAppPurchaseData.getOrderID(), item.type, (int) totalPriceAmountMicros, item.getCurrency());

                    MRGSLog.vp("billing params2Send = " + receipt.build());
                    // Marked pending before queueing, so a second result for this SKU that arrives
                    // during the server round trip sends no duplicate receipt.
                    pendingSkus.add(item.getSku());
                    MRGSTransferManager.addToSendingBuffer(receipt);


                    MRGSLog.d("Product info was send");
                }
            } else {
                failPurchase(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(productId));
            }

        } else if (inAppPurchaseData.getPurchaseState() == 3
                || inAppPurchaseData.getPurchaseState() == Integer.MIN_VALUE) {
            // Pending or not yet initialized purchase state.
            BankTransaction transaction = new BankTransaction();
            // A pending purchase sends no receipt. The result carries only the order ID and
            // signature, and the product falls back to a bare SKU holder when it is not cached.
            transaction.setTransactionId(inAppPurchaseData.getOrderID());
            transaction.setSignature(purchaseResultInfo.getInAppDataSignature());
            String productId = inAppPurchaseData.getProductId();
            final Optional<BillingProductItem> billingProductItem = findProduct(productId);
            final MRGSBillingProduct product = billingProductItem.isPresent() ? billingProductItem.get() : new BillingProduct(productId);
            dispatchPendingPurchase(new BankPurchaseResult(productId, product, transaction, payloadStorage.getPayload(productId).orElse("")));

        } else {
            // Any other state fails with code 0, and the error text records the numeric state.
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + inAppPurchaseData.getPurchaseState());
            failPurchase(error, getProductInfo(inAppPurchaseData.getProductId()));
        }
    }

    private static void startIapActivity(Activity activity, StartIapActivityResult result) {
        // A null result is ignored, so nothing opens and nothing is reported.
        if (result != null) {
            result.startActivity(activity);
        }
    }

    private static void logStartIapFailure(Exception e) {
        MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage());
    }

    /**
     * The price type is derived from the cached item type, and a payload is attached only when the
     * request has one. The intent's outcome is handled by the two handlers below.
     */
    private void createPurchaseIntent(final BillingProductItem item, MRGSBankPurchaseRequest request, final Activity activity) {
        MRGSLog.vp("i" + " call createPurchaseIntent");
        BillingMetrics.logPurchasingEvent();

        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(item.sku);
        req.setPriceType(PriceTypeMapper.toPriceType(item.type));
        if (request.hasDeveloperPayload()) {
            req.setDeveloperPayload(request.getDeveloperPayload().get());
        }

        iapClient.createPurchaseIntent(req)
                .addOnSuccessListener(r -> onPurchaseIntentSuccess(item, activity, r))
                .addOnFailureListener(e -> onCreatePurchaseIntentFailed(item, e));
    }

    private void onPurchaseIntentSuccess(BillingProductItem item, Activity activity, @Nullable PurchaseIntentResult result) {
        MRGSLog.d("i" + " createPurchaseIntent, onSuccess");

        // A missing result or status fails the purchase with code 1 instead of opening any screen.
        if (result == null) {
            MRGSLog.d("i" + " result is null");
            MRGSError error = MRGSBillingError.HuaweiError(1, "result is null");
            failPurchase(error, item);
            return;
        }

        Status status = result.getStatus();
        if (status == null) {
            MRGSLog.d("i" + " status is null");
            MRGSError error = MRGSBillingError.HuaweiError(1, "status is null");
            failPurchase(error, item);
            return;
        }

        // Only a status with a resolution can open the purchase screen. It is wrapped for the
        // intent as the "resolution" extra, and this method reports nothing more on that path.
        if (status.hasResolution()) {
            StatusFix statusFix = new StatusFix(status);
            Intent intent = new Intent(activity, HuaweiBillingProxyActivity.class);
            intent.putExtra("resolution", statusFix);
            activity.startActivity(intent);
        } else {
            MRGSLog.d("i" + " resolution intent is null");
            MRGSError error = MRGSBillingError.HuaweiError(1, "resolution intent is null");
            failPurchase(error, item);
        }
    }

    private void onCreatePurchaseIntentFailed(BillingProductItem item, Exception e) {
        MRGSLog.d("i" + " createPurchaseIntent, onFiled: " + e);
        MRGSError err = MRGSBillingError.HuaweiError(1, e.getMessage());
        failPurchase(err, item);
    }

    /**
     * The common failure path. It logs locally and to the server, builds a result from the
     * possibly null product with its stored payload or an empty one, and dispatches it on the UI
     * thread, which also counts toward restore completion.
     */
    private void failPurchase(@NonNull final MRGSError error, @Nullable MRGSBillingProduct item) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String productCode = item != null ? item.getSku() : "";
        final BankTransaction transaction = BankTransactionFactory.fromProduct(item);

        Optional<String> payload = payloadStorage.getPayload(item != null ? item.getSku() : null);

        final BankPurchaseResult result = new BankPurchaseResult(productCode,
                item, transaction, error, payload.orElse(""));
        dispatchFailedPurchase(result);
    }

    private void acknowledgeBoughtItemInBackground(@NonNull final BillingProductItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                acknowledgeBoughtItemAsync(item);
            }
        });
    }

    /**
     * Acknowledging here means re-querying owned purchases of the item's price type and checking
     * the matching purchase's state.
     */
    private void acknowledgeBoughtItemAsync(@NonNull BillingProductItem item) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(PriceTypeMapper.toPriceType(item.type));
        iapClient.obtainOwnedPurchases(req)
                .addOnSuccessListener(r -> onOwnedPurchasesForAcknowledge(item, r))
                .addOnFailureListener(e -> onAcknowledgeFailed(item, e));
    }

    private void onOwnedPurchasesForAcknowledge(@NonNull BillingProductItem item, @Nullable OwnedPurchasesResult result) {
        if (result == null || result.getInAppPurchaseDataList() == null) {
            MRGSError error = MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: result is empty");
            failPurchase(error, item);
            return;
        }

        ArrayList<InAppPurchaseData> purchases = new ArrayList<>();

        // Entries that fail to parse are logged and skipped; the remaining ones are still
        // searched.
        for (String inAppPurchaseDataStr: result.getInAppPurchaseDataList()) {
            try {
                purchases.add(new InAppPurchaseData(inAppPurchaseDataStr));
            } catch (Exception e) {
                MRGSLog.d("i" + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
            }
        }

        Optional<InAppPurchaseData> match = MRGSCollections.find(purchases, item.sku,
                (inAppPurchaseData, productId) ->
                        inAppPurchaseData.getProductId().equals(productId));

        // When no owned purchase matches the SKU, the method returns without any success or
        // failure callback.
        if (!match.isPresent()) {
            return;
        }
        InAppPurchaseData purchase = match.get();

        // State 0 reports the stored pendingResult as successful; any other state fails, using the
        // state as the error code.
        if (purchase.getPurchaseState() == 0) {
            dispatchSuccessfulPurchase(pendingResult);
            return;
        }

        MRGSError error = MRGSBillingError.HuaweiError(purchase.getPurchaseState(), "onAcknowledgePurchaseResponse, state: " + purchase.getPurchaseState());
        failPurchase(error, item);
    }

    private void onAcknowledgeFailed(BillingProductItem item, Exception e) {
        MRGSError error = MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e);
        failPurchase(error, item);
    }

    private void consumeBoughtItemInBackground(@NonNull BillingProductItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                obtainOwnedPurchasesForConsume(item);
            }
        });
    }

    /**
     * Finds the owned purchase for the item's SKU and then consumes it by its purchase token.
     */
    private void obtainOwnedPurchasesForConsume(@NonNull BillingProductItem item) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(PriceTypeMapper.toPriceType(item.type));
        iapClient.obtainOwnedPurchases(req)
                .addOnSuccessListener(r -> onOwnedPurchasesForConsume(item, r))
                .addOnFailureListener(e -> onConsumeBoughtItemFailed(item, e));
    }

    private void onOwnedPurchasesForConsume(@NonNull BillingProductItem item, @Nullable OwnedPurchasesResult result) {
        if (result == null || result.getInAppPurchaseDataList() == null) {
            MRGSError error = MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: result is empty");
            failPurchase(error, item);
            return;
        }

        InAppPurchaseData purchaseData = null;

        // Relies on the item list and the data list sharing indices. Only the first entry matching
        // the SKU is parsed; if that parse fails, the purchase fails below.
        for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
            if (!item.sku.equals(result.getItemList().get(i))) {
                continue;
            }

            try {
                purchaseData = new InAppPurchaseData(result.getInAppPurchaseDataList().get(i));
            } catch (Exception e) {
                MRGSLog.d("i" + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
            }
            break;
        }

        if (purchaseData != null) {
            consumeInBackground(purchaseData, item);
        } else {
            MRGSError error = MRGSBillingError.HuaweiError(1, "inAppPurchaseData, inAppPurchaseData is null ");
            failPurchase(error, item);
        }
    }

    private void onConsumeBoughtItemFailed(BillingProductItem item, Exception e) {
        MRGSError error = MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: " + e);
        failPurchase(error, item);
    }

    private void consumeInBackground(@NonNull final InAppPurchaseData inAppPurchaseData, final BillingProductItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                consumeOwnedPurchase(inAppPurchaseData, item);
            }
        });
    }

    private void consumeOwnedPurchase(final InAppPurchaseData inAppPurchaseData, BillingProductItem item) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
        iapClient.consumeOwnedPurchase(req)
                .addOnSuccessListener(r -> onConsumeOwnedPurchaseSuccess(r))
                .addOnFailureListener(e -> onConsumeOwnedPurchaseFailed(item, e));
    }

    /**
     * Reports the latest pendingResult, which proceedPurchase stored before the receipt was sent.
     */
    private void onConsumeOwnedPurchaseSuccess(ConsumeOwnedPurchaseResult result) {
        Log.i("i", "consumeOwnedPurchase success");
        dispatchSuccessfulPurchase(pendingResult);
    }

    private void onConsumeOwnedPurchaseFailed(BillingProductItem item, Exception e) {
        MRGSLog.vp("i" + " consumeOwnedPurchase failed: " + e.getMessage());
        if (e instanceof IapApiException) {
            // The store's status code becomes the error code; exceptions of any other type use
            // code 1.
            int returnCode = ((IapApiException) e).getStatusCode();
            MRGSLog.vp("i" + " consumeOwnedPurchase fail, returnCode: " + returnCode);
            MRGSError error = MRGSBillingError.HuaweiError(returnCode, e.getMessage());
            failPurchase(error, item);
        } else {
            MRGSError error = MRGSBillingError.HuaweiError(1, e.getMessage());
            failPurchase(error, item);
        }
    }

    /**
     * Loads product details in batches grouped by price type.
     */
    private static final class ProductsInfoLoader implements
            OnSuccessListener<ProductInfoResult>,
            OnFailureListener {

        /**
         * Requests go out one batch at a time. Each success appends to loadedProducts and triggers
         * the next batch, until the queue is empty or a request fails.
         */
        private final IapClient client;
        private final ProductsInfoLoader.ProductsCallback callback;
        private final LinkedList<MRGSPair<Integer, List<String>>> batches;
        /**
         * Maps each requested SKU to its type string. onSuccess reads it to type the returned
         * products; a product the store returns for an unrequested ID gets a null type.
         */
        private final TreeMap<String, String> typeBySku;
        private final ArrayList<BillingProductItem> loadedProducts;

        ProductsInfoLoader(@NonNull MRGSBankProductsRequest productsRequest, @NonNull IapClient client,
                           @NonNull ProductsInfoLoader.ProductsCallback callback) {

            this.batches = new LinkedList<>();
            this.typeBySku = new TreeMap<>();
            this.client = client;
            this.callback = callback;
            this.loadedProducts = new ArrayList<>(productsRequest.getItems().size());

            ArrayList<String> consItems = new ArrayList<>();
            ArrayList<String> nonconsItems = new ArrayList<>();
            ArrayList<String> subsItems = new ArrayList<>();

            // SKUs are grouped by type; an unknown type is logged and never requested. A SKU
            // listed twice goes into its group twice, and the map keeps its last type.
            for(MRGSPair<String, String> product : productsRequest.getItems()) {
                typeBySku.put(product.first, product.second);

                switch (product.second) {
                    case "cons":
                        consItems.add(product.first);
                        break;
                    case "subs":
                        subsItems.add(product.first);
                        break;
                    case "noncons":
                        nonconsItems.add(product.first);
                        break;
                    default:
                        MRGSLog.vp("i unknown product type: " + product.first);
                }
            }

            // Batches are queued in price-type order 0, 1, 2, so consumables load first.
            if(!consItems.isEmpty()) {
                addBatch(0, consItems);
            }

            if(!nonconsItems.isEmpty()) {
                addBatch(1, nonconsItems);
            }

            if(!subsItems.isEmpty()) {
                addBatch(2, subsItems);
            }
        }

        /**
         * Splits a group into batches of at most 350 IDs; for example, 800 consumables become
         * batches of 350, 350 and 100, each a view over the given list.
         */
        private void addBatch(int priceType, ArrayList<String> items) {

            final int LIMIT = 350;

            for (int i = 0; i < items.size(); i += LIMIT) {
                int last = i + LIMIT;
                batches.add(new MRGSPair<>(priceType, items.subList(i, Math.min(last, items.size()))));
            }

        }

        /**
         * The first failed batch ends loading. Products gathered from earlier batches are not
         * dispatched, and later batches are never requested.
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            MRGSLog.error("Error loading skuDetails. Response message: " + exception.getMessage());
            MRGSError error = MRGSBillingError.HuaweiError(1, exception.getMessage());
            callback.dispatchError(error);
        }

        @Override
        public void onSuccess(@NonNull ProductInfoResult result) {

            if (result != null) {
                // A null result adds nothing, and loading continues with the next batch.
                for (ProductInfo productInfo : result.getProductInfoList()) {
                    BillingProductItem item = BillingProductItem.fromProductInfo(productInfo);
                    item.type = typeBySku.get(productInfo.getProductId());
                    loadedProducts.add(item);
                }
            }

            loadNextBatch();
        }

        public void loadNextBatch() {
            MRGSPair<Integer, List<String>> batch = batches.poll();
            if (batch != null) {
                ProductInfoReq req = new ProductInfoReq();
                // priceType: 0: consumable; 1: non-consumable; 2: subscription
                req.setPriceType(batch.first);
                req.setProductIds(batch.second);
                // Call the obtainProductInfo method to obtain commodity details.
                Task<ProductInfoResult> task = client.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                // With no batches at all, for example when every type was unknown, an empty list
                // is dispatched at once.
                callback.dispatchResponse(loadedProducts);
            }
        }

        interface ProductsCallback {

            void dispatchResponse(List<BillingProductItem> response);

            void dispatchError(MRGSError error);
        }

    }

    /**
     * Collects owned purchases of every price type, one request at a time.
     */
    private static class RestoreOwnedPurchasesTask implements
            OnSuccessListener<OwnedPurchasesResult>,
            OnFailureListener {

        /**
         * Price types queried in order, one request at a time, each success starting the next.
         */
        private final LinkedList<Integer> pendingTypes = new LinkedList<>();
        private final ArrayList<PurchaseResultInfo> restoredPurchases = new ArrayList<>();
        private final IapClient client;
        private final RestoreOwnedPurchasesTask.RestoreCallback callback;

        RestoreOwnedPurchasesTask(@NonNull IapClient client, @NonNull RestoreOwnedPurchasesTask.RestoreCallback callback) {
            this.client = client;
            this.callback = callback;

            this.pendingTypes.add(0);
            this.pendingTypes.add(1);
            this.pendingTypes.add(2);
        }

        final void queryNextType() {
            Integer priceType = pendingTypes.poll();

            if (priceType != null) {
                OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(priceType);

                Task<OwnedPurchasesResult> task = this.client.obtainOwnedPurchases(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                callback.restoreCompleted(restoredPurchases);
            }
        }

        @Override
        public void onSuccess(OwnedPurchasesResult result) {
            if (result != null && result.getInAppPurchaseDataList() != null) {
                // Each data string is paired with the signature at the same index; a null result
                // or data list adds nothing for that type.
                for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                    final PurchaseResultInfo purchaseResultInfo = new PurchaseResultInfo();
                    purchaseResultInfo.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                    purchaseResultInfo.setInAppDataSignature(result.getInAppSignature().get(i));
                    restoredPurchases.add(purchaseResultInfo);
                }
            }
            queryNextType();
        }

        /**
         * A failure stops the remaining types, and purchases already collected are not passed on.
         */
        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            MRGSError error = MRGSBillingError.HuaweiError(1, e.getMessage());
            callback.restoreFailed(error);
        }

        public interface RestoreCallback {

            void restoreCompleted(ArrayList<PurchaseResultInfo> purchases);

            void restoreFailed(MRGSError error);

        }
    }

    /**
     * A later load of the same SKU replaces the cached item, so references taken earlier from
     * findProduct point to the old object.
     */
    private static void addLoadedProduct(@NonNull HuaweiBilling billing, @NonNull final BillingProductItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        billing.productsBySku.put(item.getSku(), item);
        MRGSLog.d("size: " + billing.productsBySku.size());
    }

}
