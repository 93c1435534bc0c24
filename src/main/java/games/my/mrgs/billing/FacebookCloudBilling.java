/*
 * Implements the billing bridge on the Facebook cloud-gaming InAppPurchaseLibrary, turning its
 * asynchronous GraphResponse callbacks into delegate events posted on the UI thread. Product
 * loading, purchasing and restore each first wait on one shared readiness check, then query the
 * library. Loaded products are cached by SKU, and a purchase or restore needs them. A purchase
 * reply goes through handleOwnedPurchase, which sends a receipt to the MRGS server. The server's
 * answer comes back through requestSuccess or requestFail, after which the purchase is looked up,
 * consumed if needed and reported; restore feeds owned purchases through the same path and ends
 * when its queue drains.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingBridge;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.CloudProduct;
import games.my.mrgs.billing.internal.CloudPurchase;
import games.my.mrgs.billing.internal.DefaultValues;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PurchaseStore;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookCloudBilling extends MRGSBilling implements BillingBridge {
    /**
     * When true, each products response that reaches the delegate is followed by a call to
     * restoreTransaction.
     */
    private boolean autoRestore;
    private final Context context;
    /**
     * Set from restoreTransaction until the restore queue drains or a restore step fails; while
     * set, a second restoreTransaction returns at once, and each success or failure notification
     * polls pendingPurchases.
     */
    private volatile boolean restoring;
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Cache of catalog products keyed by SKU, filled only by addProduct after a successful
     * products load; purchases, restores and server answers for SKUs absent here fail.
     */
    private final ConcurrentHashMap<String, CloudProduct> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases of the current restore. Each reported success or failure polls one entry, so
     * the restore completes once as many results have arrived as purchases were queued.
     */
    private final ConcurrentLinkedQueue<CloudPurchase> pendingPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Last request passed to startPurchase; requestFail uses its product ID when the server gives
     * no SKU.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingRequest = Optional.empty();
    /**
     * Result built by handleOwnedPurchase while its receipt is checked, and reported once the
     * server confirms and the purchase is consumed. Only one is held, so a later purchase replaces
     * it.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingResult = Optional.empty();
    private final PurchaseStore purchaseStore = new PurchaseStore();
    /**
     * Callbacks waiting on the outstanding readiness check, guarded by synchronizing on this list.
     */
    private final List<BiConsumer<Boolean, String>> readyCallbacks = new ArrayList<>();
    /**
     * Set while an InAppPurchaseLibrary.onReady call is outstanding, so waiters that arrive
     * meanwhile share that one call.
     */
    private volatile boolean readyRequested = false;
    /**
     * SKUs whose receipt was sent and not yet answered. handleOwnedPurchase sends no second
     * receipt for a SKU listed here, and the server callbacks remove the SKU or clear the list.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payloads saved per SKU at purchase start, read back for failure results and, for
     * consumables, for the receipt's user ID.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    FacebookCloudBilling(Context context) {
        this.context = context;
    }

    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only checks that the cloud-gaming library class can be loaded; whether the service is
        // ready is checked by the callback overload.
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback availableCallback) {
        MRGSLog.function();
        if (availableCallback == null) {
            return;
        }
        // The readiness error message is dropped here; the caller's callback receives only the
        // boolean.
        awaitBillingReady(context, (isAvailable, errorMessage) -> notifyAvailable(availableCallback, isAvailable, errorMessage));
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        MRGSLog.d("f autoRestoreTransactions is " + (enabled ? "enabled" : "disabled"));
        this.autoRestore = enabled;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list, so later loads do not change the list a caller already holds.
        return new ArrayList<>(this.products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productSku) {
        return findProduct(productSku).orElse(null);
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails with code 3 without waiting for readiness.
        if (productsRequest.isEmpty()) {
            postProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
        } else {
            awaitBillingReady(this.context, (isAvailable, errorMessage) -> loadProducts(productsRequest, isAvailable, errorMessage));
        }
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        // An empty payload string passes the 255-byte check and is stored like any other payload.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        // A null SKU fails with a null product, so the failed result carries an empty SKU and
        // payload.
        if (productId == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        } else {
            startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
        } else {
            startPurchase(purchaseRequest);
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Restore needs the product cache, because each owned purchase is matched to a cached
        // product for its type. A call before products load does nothing and posts no completion.
        if (this.products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (this.restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // The flag is set before the asynchronous readiness check, so a second call made meanwhile
        // is rejected.
        this.restoring = true;
        isBillingAvailable(this.context, isAvailable -> runRestore(isAvailable));
    }

    @Override
    public void requestFail(int errorCode, String text, String sku, MRGSMap data) {
        MRGSBillingProduct item;
        // The server may answer without a SKU; the SKU of the last purchase request is used
        // instead.
        if (sku == null && this.pendingRequest.isPresent()) {
            sku = this.pendingRequest.get().getProductId();
        }
        Optional<CloudProduct> product = findProduct(sku);
        // A known SKU releases only its own pending entry. An unknown or null SKU clears all
        // pending entries, so no SKU stays blocked from sending a receipt.
        if (product.isPresent()) {
            this.pendingSkus.remove(sku);
            item = product.get();
        } else {
            this.pendingSkus.clear();
            item = null;
        }
        failPurchase(MRGSBillingError.MRGSBillingError(errorCode, text), item);
    }

    @Override
    public void requestSuccess(String answer, String sku, MRGSMap data) {
        MRGSLog.function(true);
        MRGSLog.d("f requestSuccess answer: " + answer);
        // Called when the server accepts a receipt. The SKU must be cached; its pending entry is
        // then released, and the unconsumed purchase is looked up off the UI thread and consumed.
        Optional<CloudProduct> product = findProduct(sku);
        if (!product.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku);
            this.pendingSkus.clear();
            failPurchase(error, new BillingProduct(sku));
            return;
        }
        this.pendingSkus.remove(sku);
        CloudProduct item = product.get();
        MRGSLog.function(true);
        queryPurchasesAsync(item);
    }

    private void postPurchaseResult(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingResult) {
        // Nothing is reported when no result is held, for example when no purchase has passed
        // through handleOwnedPurchase yet.
        if (!pendingResult.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult result = pendingResult.get();
        MRGSThreadUtil.runOnUiThread(() -> notifySuccessfulPurchase(result));
    }

    private void notifySuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveSuccessfulPurchase(result);
        }
        // During restore, each reported result removes one queued purchase, whatever its SKU. When
        // the queue is empty the restore ends and completion is posted; three owned purchases give
        // completion after the third success or failure.
        if (this.restoring) {
            this.pendingPurchases.poll();
            if (this.pendingPurchases.isEmpty()) {
                this.restoring = false;
                postRestoreCompleted();
            }
        }
    }

    private void postCancelledPurchase(BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> notifyCancelledPurchase(result));
    }

    /**
     * Unlike success and failure, a cancellation does not touch the restore queue.
     */
    private void notifyCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveCancelledPurchase(result);
        }
    }

    private void postFailedPurchase(BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> notifyFailedPurchase(result));
    }

    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveFailedPurchase(result);
        }
        if (this.restoring) {
            this.pendingPurchases.poll();
            if (this.pendingPurchases.isEmpty()) {
                this.restoring = false;
                postRestoreCompleted();
            }
        }
    }

    /**
     * A null SKU returns empty before the map is used, since ConcurrentHashMap rejects null keys.
     */
    private Optional<CloudProduct> findProduct(String productSku) {
        MRGSLog.function();
        if (productSku != null && this.products.containsKey(productSku)) {
            CloudProduct item = this.products.get(productSku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }
        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.empty();
    }

    /**
     * Queues the callback and calls InAppPurchaseLibrary.onReady only when no call is outstanding,
     * so one response answers every queued callback. For example, a products load and a purchase
     * started together both receive the result of a single onReady call.
     */
    private void awaitBillingReady(Context context, BiConsumer<Boolean, String> callback) {
        if (callback == null) {
            return;
        }
        synchronized (this.readyCallbacks) {
            this.readyCallbacks.add(callback);
        }
        if (!this.readyRequested) {
            this.readyRequested = true;
            InAppPurchaseLibrary.onReady(context, response -> handleReadyResponse(response));
        }
    }

    private static void notifyAvailable(MRGSBillingAvailableCallback availableCallback, Boolean isAvailable, String errorMessage) {
        availableCallback.onAvailable(isAvailable.booleanValue());
    }

    /**
     * Receives the onReady result and hands the same availability to every waiter queued since the
     * call began.
     */
    private void handleReadyResponse(GraphResponse response) {
        MRGSLog.d("f isBillingAvailable response: " + response);
        List<BiConsumer<Boolean, String>> callbacks;
        boolean available;
        synchronized (this.readyCallbacks) {
            // Copying and clearing the list and resetting the flag under the lock lets the
            // callbacks run outside it, and a caller arriving afterwards starts a fresh onReady
            // call.
            callbacks = new ArrayList<>(this.readyCallbacks);
            this.readyCallbacks.clear();
            available = false;
            this.readyRequested = false;
        }
        // On error every waiter gets false with the response text, and the failure is written to
        // the pay log and sent. A logging exception is caught so that it does not escape the
        // library callback.
        if (response.getError() != null) {
            for (BiConsumer<Boolean, String> callback : callbacks) {
                callback.accept(Boolean.FALSE, response.toString());
            }
            try {
                MRGSPayLog.log("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response);
                MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary");
            } catch (Throwable e) {
                MRGSLog.error(e.toString());
            }
            return;
        }
        // An empty JSON reply means the service is ready.
        JSONObject json = response.getJSONObject();
        if (json != null && json.length() == 0) {
            available = true;
        }
        // When there is no error but the JSON is null or non-empty, callbacks receive false with a
        // null message. loadProducts and onPurchaseServiceChecked then use their default texts.
        for (BiConsumer<Boolean, String> callback : callbacks) {
            callback.accept(available, null);
        }
    }

    private void loadProducts(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest, Boolean isAvailable, String errorMessage) {
        // When the service is unavailable the load fails with code 1, using the readiness message
        // when one exists.
        if (!isAvailable) {
            postProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(1, errorMessage == null ? "requestProductsInfoWithRequest failed, case service unavailable" : errorMessage)));
        } else {
            new ProductCollector(this.context, productsRequest).collect(new Collector.ResultCallback<List<CloudProduct>>() {
                @Override
                public void onFailed(MRGSError error) {
                    FacebookCloudBilling.this.postProductsError(BankProductsResponse.newInstance(error));
                }

                @Override
                public void onSuccess(List<CloudProduct> details) {
                    // Every parsed catalog product is cached, including ones the request did not
                    // name.
                    for (CloudProduct current : details) {
                        FacebookCloudBilling.addProduct(FacebookCloudBilling.this, current);
                    }
                    List<String> invalidProductIds = new LinkedList<>();
                    HashSet<String> existingProductIds = new HashSet<>();
                    for (CloudProduct current : details) {
                        existingProductIds.add(current.getSku());
                    }
                    // Requested IDs missing from the catalog reply are reported as invalid. A
                    // request for a and b against a catalog holding only a yields details [a] and
                    // invalid [b].
                    for (MRGSPair<String, String> item : productsRequest.getItems()) {
                        String productId = item.first;
                        if (!existingProductIds.contains(productId)) {
                            invalidProductIds.add(productId);
                        }
                    }
                    BankProductsResponse response = BankProductsResponse.newInstance(details, invalidProductIds);
                    FacebookCloudBilling.this.postProductsResponse(response);
                }
            });
        }
    }

    private void postProductsResponse(BankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> notifyProductsResponse(productsResponse));
    }

    private void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveProductsResponse(productsResponse);
        }
        // With auto-restore on, each products response starts a restore; restoreTransaction
        // ignores the call if a restore is already running.
        if (this.autoRestore) {
            restoreTransaction();
        }
    }

    private void postProductsError(BankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> notifyProductsError(productsResponse));
    }

    private void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        if (this.delegate.isPresent()) {
            this.delegate.get().onReceiveProductsError(productsResponse);
        }
    }

    /**
     * Static form used from the anonymous callback; a product with an already cached SKU replaces
     * the cached one.
     */
    static void addProduct(FacebookCloudBilling billing, CloudProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        billing.products.put(item.getSku(), item);
        MRGSLog.d("size: " + billing.products.size());
    }

    private void runRestore(boolean isAvailable) {
        if (!isAvailable) {
            this.restoring = false;
            MRGSLog.d("restoreTransaction failed, case service unavailable");
        } else {
            // The queue is emptied before collecting, so a restore counts only purchases from its
            // own query.
            this.pendingPurchases.clear();
            // The collector gets a read-only view of the live cache, which it uses to look up each
            // purchase's product type.
            new OwnedPurchasesCollector(this.context, Collections.unmodifiableMap(this.products)).collect(new Collector.ResultCallback<List<CloudPurchase>>() {
                @Override
                public void onFailed(MRGSError error) {
                    FacebookCloudBilling.this.restoring = false;
                    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                }

                @Override
                public void onSuccess(List<CloudPurchase> transactions) {
                    FacebookCloudBilling.this.pendingPurchases.addAll(transactions);
                    // With no owned purchases the restore ends at once and posts completion.
                    if (FacebookCloudBilling.this.pendingPurchases.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        FacebookCloudBilling.this.restoring = false;
                        FacebookCloudBilling.this.postRestoreCompleted();
                        return;
                    }
                    // Each purchase takes the same path as a fresh purchase. The queue stays full
                    // here and is drained one entry per later success or failure notification.
                    for (CloudPurchase purchase : FacebookCloudBilling.this.pendingPurchases) {
                        FacebookCloudBilling.this.handleOwnedPurchase(purchase);
                    }
                }
            });
        }
    }

    private void postRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> notifyRestoreCompleted());
    }

    private void notifyRestoreCompleted() {
        if (this.delegate.isPresent()) {
            this.delegate.get().onTransactionsRestoreCompleted();
        }
    }

    /**
     * Checks run in order: known SKU (code 3), current activity (code 1), signed-in user, then
     * payload size. Each failure is reported through failPurchase and stops the purchase.
     */
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Recorded before any check, so requestFail can still find the SKU of a purchase that
        // failed early.
        this.pendingRequest = Optional.of(purchaseRequest);
        Activity activity = MRGService.getInstance().getCurrentActivity();
        Optional<CloudProduct> product = findProduct(purchaseRequest.getProductId());
        if (!product.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + purchaseRequest.getProductId());
            failPurchase(error, new BillingProduct(purchaseRequest.getProductId()));
            return;
        }
        CloudProduct cloudProduct = product.get();
        if (activity == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), cloudProduct);
            return;
        }
        Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserIdOptional.isPresent()) {
            failPurchase(MRGSBillingError.unknownUser(), cloudProduct);
        } else {
            String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
            // The limit counts bytes in the platform default encoding, which is UTF-8 on Android,
            // not characters. 128 two-byte characters make 256 bytes and fail.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                failPurchase(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), cloudProduct);
            } else {
                // Payloads are keyed by SKU, so a second purchase of the same SKU overwrites the
                // first one's payload.
                this.payloadStorage.putPayload(purchaseRequest.getProductId(), developerPayload);
                awaitBillingReady(this.context, (isAvailable, errorMessage) -> onPurchaseServiceChecked(cloudProduct, purchaseRequest, isAvailable, errorMessage));
            }
        }
    }

    private void queryPurchases(CloudProduct item) {
        InAppPurchaseLibrary.getPurchases(this.context, response -> handlePurchasesResponse(item, response));
    }

    /**
     * Finds the first entry in the unconsumed list whose SKU matches the purchased product.
     * Entries that fail to parse are logged and skipped, and a missing response, list or match
     * fails the purchase.
     */
    private void handlePurchasesResponse(CloudProduct item, GraphResponse response) {
        if (response == null) {
            failPurchase(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.consumePurchase, failed: response is null"), item);
            return;
        }
        FacebookRequestError facebookRequestError = response.getError();
        if (facebookRequestError != null) {
            MRGSLog.d("f InAppPurchaseLibrary.consumePurchase, failed: " + facebookRequestError);
            failPurchase(MRGSBillingError.facebookError(facebookRequestError.getErrorCode(), facebookRequestError.getErrorMessage()), item);
            return;
        }
        CloudPurchase consumePurchase = null;
        JSONArray unconsumed = response.getJSONArray();
        if (unconsumed == null) {
            failPurchase(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"), item);
            return;
        }
        for (int i = 0; i < unconsumed.length(); i++) {
            try {
                CloudPurchase unconsumedPurchase = CloudPurchase.fromJson(unconsumed.getJSONObject(i));
                if (item.getSku().equals(unconsumedPurchase.getSku())) {
                    consumePurchase = unconsumedPurchase;
                    break;
                }
            } catch (Throwable e) {
                MRGSLog.d("f couldn't parse unconsumed purchase: " + e);
            }
        }
        if (consumePurchase == null) {
            failPurchase(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"), item);
            return;
        }
        // An already consumed purchase is reported directly. A product whose type is not cons is
        // first recorded in the purchase store for the current user, so a later restore reports it
        // without a new receipt check.
        if (consumePurchase.isConsumed()) {
            if (!item.type.equals("cons")) {
                String transactionId = consumePurchase.getTransactionId();
                String userId = DefaultValues.currentUserId("");
                this.purchaseStore.add(transactionId, userId);
            }
            postPurchaseResult(this.pendingResult);
        } else {
            consumePurchaseAsync(item, consumePurchase);
        }
    }

    private void consumePurchaseAsync(CloudProduct item, CloudPurchase purchase) {
        MRGSLog.function();
        // The consume call is issued from a background thread.
        MRGSThreadUtil.invokeInBackground(() -> consumePurchase(item, purchase));
    }

    private void consumePurchase(CloudProduct item, CloudPurchase purchase) {
        // The token comes from the cached product, which handleOwnedPurchase filled from the
        // latest purchase of this SKU.
        InAppPurchaseLibrary.consumePurchase(this.context, item.purchaseToken, response -> handleConsumeResponse(item, purchase, response));
    }

    /**
     * After a successful consume, the purchase is recorded or not by type, then the held result is
     * reported.
     */
    private void handleConsumeResponse(CloudProduct item, CloudPurchase purchase, GraphResponse response) {
        if (response == null) {
            failPurchase(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.consumePurchase, failed: response is null"), item);
            return;
        }
        FacebookRequestError facebookRequestError = response.getError();
        if (facebookRequestError != null) {
            MRGSLog.d("f InAppPurchaseLibrary.consumePurchase, failed: " + facebookRequestError);
            failPurchase(MRGSBillingError.facebookError(facebookRequestError.getErrorCode(), facebookRequestError.getErrorMessage()), item);
            return;
        }
        // Only type cons is left out of the store, so consumables can be bought and reported
        // again.
        if (!item.type.equals("cons")) {
            String transactionId = purchase.getTransactionId();
            String userId = DefaultValues.currentUserId("");
            this.purchaseStore.add(transactionId, userId);
        }
        postPurchaseResult(this.pendingResult);
    }

    /**
     * Writes the purchase's transaction ID, raw JSON and token onto the cached product object
     * itself, so these fields always show the latest purchase of that SKU.
     */
    private void handleOwnedPurchase(CloudPurchase purchase) {
        MRGSLog.function();
        MRGSLog.function();
        String sku = purchase.getSku();
        Optional<CloudProduct> item = findProduct(sku);
        if (!item.isPresent()) {
            // getProductInfo repeats the failed lookup and returns null, so the failure result
            // carries an empty SKU.
            failPurchase(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete failed, case product item is null"), getProductInfo(sku));
            return;
        }
        BillingProduct product = item.get();
        product.transactionId = purchase.getTransactionId();
        product.rawPurchaseInfo = purchase.getPurchaseJson().toString();
        product.purchaseToken = purchase.getPurchaseToken();
        String dataSignature = purchase.getSignature();
        String payload = purchase.getDeveloperPayload();
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getTransactionId());
        transaction.setRawPurchaseResult(purchase.getPurchaseJson().toString());
        transaction.setSignature(dataSignature);
        Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result = Optional.of(new BankPurchaseResult(product.getSku(), product, transaction, payload));
        String transactionId = transaction.getTransactionId();
        String userId = DefaultValues.currentUserId("");
        // A transaction already stored for this user is reported without a new receipt check.
        if (this.purchaseStore.contains(transactionId, userId)) {
            postPurchaseResult(result);
            return;
        }
        // Held for requestSuccess to report once the server accepts the receipt.
        this.pendingResult = result;
        // A receipt for this SKU is already waiting on the server, so none is sent again, although
        // the held result has already been replaced.
        if (this.pendingSkus.contains(product.getSku())) {
            return;
        }
        MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);
        String price = purchase.getPrice();
        // Price and currency are set only when the price string is non-empty.
        if (MRGSStringUtils.isNotEmpty(price)) {
            receipt.setPrice(Double.parseDouble(price), purchase.getCurrency());
        }
        receipt.setProductDescription(product.getDescription()).setProductTitle(product.getTitle())
                .setProductSku(product.getSku()).setTransactionReceipt(purchase.getSignature()).setTransactionId(purchase.getTransactionId())
                .setDeveloperPayload(payload).setBilling("facebook-cloud");
        // Consumables take the user from the payload stored for the SKU, falling back to the
        // current user; other types always use the current user.
        if (product.type.equals("cons")) {
            receipt.setUserId(this.payloadStorage.retrieveUserFromPayload(purchase.getSku())
                    .orElse(DefaultValues.currentUserId("")));
        } else {
            receipt.setUserId(DefaultValues.currentUserId(""));
        }
        receipt.setProductType(product.getType());
        MRGSLog.vp("billing params2Send = " + receipt.build());
        // The SKU is marked pending before the receipt is queued, so another reply for the same
        // SKU before the server answers sends no second receipt.
        this.pendingSkus.add(purchase.getSku());
        MRGSTransferManager.addToSendingBuffer(receipt);
        MRGSLog.d("Product info was send");
    }

    /**
     * Logs and sends the error text, then builds a failed result from the product's transaction
     * and the payload stored for its SKU. A null product gives an empty SKU and an empty payload.
     */
    private void failPurchase(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        String sku = product != null ? product.getSku() : "";
        BankTransaction transaction = BankTransactionFactory.fromProduct(product);
        Optional<String> payloadForProduct = this.payloadStorage.getPayload(product != null ? product.getSku() : null);
        BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(sku, product, transaction, error, payloadForProduct.orElse(""));
        postFailedPurchase(bankPurchaseResult);
    }

    private void queryPurchasesAsync(CloudProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> queryPurchases(item));
    }

    private void onPurchaseServiceChecked(CloudProduct item, MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest, Boolean isAvailable, String errorMessage) {
        // Unavailability also clears the restoring flag and fails with code 1, using the readiness
        // message when one exists.
        if (!isAvailable) {
            this.restoring = false;
            failPurchase(MRGSBillingError.MRGSBillingError(1, errorMessage == null ? "buyItem failed, case service unavailable" : errorMessage), item);
        } else {
            String sku = item.getSku();
            String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
            // The payload is kept on the product so that a cancellation result can carry it.
            item.developerPayload = developerPayload;
            BillingMetrics.logPurchasingEvent();
            InAppPurchaseLibrary.purchase(this.context, sku, developerPayload, response -> handlePurchaseResponse(item, response));
        }
    }

    /**
     * Sorts the purchase reply into cancellation, failure or success and records a metrics event
     * for each.
     */
    private void handlePurchaseResponse(CloudProduct item, GraphResponse response) {
        MRGSLog.d("f InAppPurchaseLibrary.purchase, onCompleted");
        MRGSLog.function();
        if (response == null) {
            MRGSLog.d("f Purchase response is null");
            failPurchase(MRGSBillingError.facebookError(1, "Purchase response is null"), item);
            return;
        }
        FacebookRequestError error = response.getError();
        if (error != null) {
            // This one error code is treated as a user cancellation: it goes to the cancelled
            // callback with the stored payload and skips the pay-log write done by failPurchase.
            if (error.getErrorCode() == 2581004) {
                BillingMetrics.logCanceledEvent();
                MRGSLog.function();
                MRGSError cancelError = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
                postCancelledPurchase(new BankPurchaseResult(item.getSku(), item, cancelError, item.developerPayload));
                return;
            }
            MRGSLog.d("f InAppPurchaseLibrary.purchase, failed: " + error);
            BillingMetrics.logFailedEvent();
            failPurchase(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), item);
            return;
        }
        JSONObject replyData = response.getJSONObject();
        // A reply with no error but no JSON object fails with code 0.
        if (replyData == null) {
            MRGSLog.d("f InAppPurchaseLibrary.purchase, jPurchase is null");
            failPurchase(MRGSBillingError.facebookError(0, "purchase response is null"), item);
        } else {
            BillingMetrics.logPurchasedEvent();
            // A successful purchase reply is handled as an owned purchase, which starts the
            // receipt check.
            handleOwnedPurchase(CloudPurchase.fromJson(replyData));
        }
    }

    /**
     * Loads the whole catalog with one call and tags each parsed product with the type given for
     * its SKU in the request; a catalog product missing from the request gets a null type.
     */
    static final class ProductCollector implements Collector<List<CloudProduct>> {
        private final Context context;
        private final List<CloudProduct> products;
        private Collector.ResultCallback<List<CloudProduct>> resultCallback;
        private final TreeMap<String, String> skuTypes = new TreeMap<>();

        public ProductCollector(Context context, MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
            this.context = context;
            this.products = new ArrayList<>(productsRequest.getItems().size());
            for (MRGSPair<String, String> item : productsRequest.getItems()) {
                this.skuTypes.put(item.first, item.second);
            }
        }

        @Override
        public void collect(Collector.ResultCallback<List<CloudProduct>> callback) {
            this.resultCallback = callback;
            queryCatalog();
        }

        void queryCatalog() {
            InAppPurchaseLibrary.getCatalog(this.context, response -> handleCatalogResponse(response));
        }

        private void handleCatalogResponse(GraphResponse response) {
            // An error in the response fails the whole load, while parse errors in single entries
            // are only logged.
            if (response.getError() != null) {
                FacebookRequestError error = response.getError();
                MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error loading skuDetails. Response message: " + error);
                this.resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
                return;
            }
            JSONArray products = response.getJSONArray();
            // A reply without an array still succeeds with an empty list, so every requested ID is
            // then reported as invalid.
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    try {
                        CloudProduct parsedProduct = CloudProduct.fromJson(products.getJSONObject(i));
                        String type = this.skuTypes.get(parsedProduct.getSku());
                        parsedProduct.setType(type);
                        this.products.add(parsedProduct);
                    } catch (Throwable e) {
                        MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error parse skuDetails: " + e);
                    }
                }
            }
            this.resultCallback.onSuccess(this.products);
        }
    }

    /**
     * Fetches all purchases from the library and tags each one with the type of its cached
     * product.
     */
    static final class OwnedPurchasesCollector implements Collector<List<CloudPurchase>> {
        private final Context context;
        private Collector.ResultCallback<List<CloudPurchase>> resultCallback;
        private final Map<String, CloudProduct> productsBySku;

        public OwnedPurchasesCollector(Context context, Map<String, CloudProduct> productsBySku) {
            this.context = context;
            this.productsBySku = productsBySku;
        }

        @Override
        public void collect(Collector.ResultCallback<List<CloudPurchase>> callback) {
            this.resultCallback = callback;
            queryOwnedPurchases();
        }

        private void queryOwnedPurchases() {
            InAppPurchaseLibrary.getPurchases(this.context, response -> handleOwnedResponse(response));
        }

        private void handleOwnedResponse(GraphResponse response) {
            if (response.getError() != null) {
                FacebookRequestError error = response.getError();
                MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error loading transactions. Response message: " + error);
                this.resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
                return;
            }
            JSONArray purchases = response.getJSONArray();
            if (purchases != null) {
                List<CloudPurchase> transactions = new ArrayList<>();
                for (int i = 0; i < purchases.length(); i++) {
                    try {
                        CloudPurchase purchase = CloudPurchase.fromJson(purchases.getJSONObject(i));
                        // For a SKU missing from the map, get returns null and getType throws; the
                        // catch logs it and the purchase is left out of the restore.
                        purchase.setType(this.productsBySku.get(purchase.getSku()).getType());
                        transactions.add(purchase);
                    } catch (Throwable e) {
                        MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error parse skuDetails: " + e);
                    }
                }
                this.resultCallback.onSuccess(transactions);
                return;
            }
            // A reply without an array counts as no owned purchases, which ends the restore at
            // once.
            this.resultCallback.onSuccess(new ArrayList<>());
        }
    }
}
