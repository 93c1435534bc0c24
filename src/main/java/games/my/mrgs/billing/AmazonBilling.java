/*
 * Connects the Amazon Appstore purchasing SDK to the MRGS billing layer: it loads product data,
 * starts purchases, verifies receipts on the MRGS server and restores earlier purchases.
 * Construction registers this object as the SDK's PurchasingListener on the UI thread, and a
 * license check sets the sandbox flag. requestProductsInfo fills the shared products cache, which
 * every later step needs to find a product by SKU. Successful purchases and restored receipts go
 * through verifyPurchaseOnServer, and the server's answer comes back through requestSuccess or
 * requestFail. All delegate callbacks are posted to the UI thread, and a restore ends when
 * pendingReceipts is empty after a success or failure is delivered.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.ActivityBinder;
import games.my.mrgs.billing.internal.BillingBridge;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.DefaultValues;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PurchaseStore;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements two callback sets: PurchasingListener for Amazon store responses and BillingBridge
 * for the server verification answers in requestSuccess and requestFail.
 */
final class AmazonBilling extends MRGSBilling implements PurchasingListener, BillingBridge {
    /**
     * Product data older than this is fetched again: 5 minutes, which is 300000 ms.
     */
    private static final long CACHE_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    /**
     * Empty until setDelegate is called; every notify method checks it, so results are dropped
     * while no delegate is set.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * When true, every product response delivered to the delegate also starts restoreTransaction.
     */
    private boolean autoRestore;
    /**
     * Set only when a product response succeeds, so after a failed fetch the cache age still
     * counts from the last success.
     */
    private long productsFetchTime = 0L;

    /**
     * Keyed by SKU and holding only BillingProduct instances, which is why lookups here cast
     * safely; entries are replaced on refetch but never removed.
     */
    private final ConcurrentHashMap<String, BillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Receipts of the current restore, keyed by receipt id; restore counts as finished once this
     * map is empty after a success or failure is delivered.
     */
    private final ConcurrentHashMap<String, ReceiptRecord> pendingReceipts = new ConcurrentHashMap<>();
    /**
     * Lets a failed purchase response name its product; each entry is removed at the end of
     * onPurchaseResponse.
     */
    private final ConcurrentHashMap<RequestId, MRGSBillingProduct> pendingPurchases = new ConcurrentHashMap<>();
    /**
     * Receipts sent for server checking; the key stops a receipt from being sent twice, and
     * requestSuccess needs the entry to fulfil the receipt.
     */
    private final Map<String, ReceiptRecord> pendingVerifications = Collections.synchronizedMap(new HashMap<>());
    /**
     * Receipt ids of verified non-consumables for each user, so that a repeated purchase response
     * for one is reported as a success without another server check.
     */
    private final PurchaseStore transactionTracker = new PurchaseStore();
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Set by handleLicenseResponse; while true, server verification is skipped and treated as
     * successful.
     */
    private boolean sandbox = false;
    /**
     * Volatile because restorePurchases runs on a background thread while the notify methods read
     * and clear it on the UI thread.
     */
    private volatile boolean restoreInProgress;

    /**
     * Registration happens later on the UI thread, so the listener may not be registered yet when
     * create returns.
     */
    private AmazonBilling(Context context) {
        MRGSThreadUtil.runOnUiThread(() -> initialize(context));
    }

    private void initialize(Context context) {
        try {
            // The listener methods of this class receive store responses only after this
            // registration.
            PurchasingService.registerListener(context, this);

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity != null) {
                ActivityBinder.bind(activity);
            }

            // The license answer arrives asynchronously, so sandbox stays false until
            // handleLicenseResponse runs.
            LicensingService.verifyLicense(context, this::handleLicenseResponse);
        } catch (Exception e) {
            // A failure is only logged; the instance still exists but may receive no store
            // callbacks.
            MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", e);
        }
    }

    public static AmazonBilling create() {
        return new AmazonBilling(MRGService.getAppContext());
    }

    @Override
    public final void autoRestoreTransactions(boolean v) {
        MRGSLog.d("a".concat(" autoRestoreTransactions is ") + (v ? "enabled" : "disabled"));
        // Takes effect on the next product response, through notifyProductsResponse.
        autoRestore = v;
    }

    @Override
    public final void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, null);
    }

    @Override
    public final List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // A copy, so later fetches do not change the list the caller holds.
        return new ArrayList<>(products.values());
    }

    @Override
    public final MRGSBillingProduct getProductInfo(String sku) {
        // A null or empty SKU gives null, as does a SKU that has not been loaded yet.
        if (sku == null || sku.length() == 0) {
            return null;
        }
        if (products.containsKey(sku)) {
            return products.get(sku);
        }
        return null;
    }

    @Override
    public final boolean isBillingAvailable(Context context) {
        try {
            // Only checks that the Amazon SDK class is on the classpath, not that the store app is
            // installed; the context is not used.
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException unused) {
            return false;
        }
    }

    public final void onProductDataResponse(ProductDataResponse productDataResponse) {
        Set<String> unavailableSkus;
        // Any status other than SUCCESSFUL is reported as an error carrying the status ordinal.
        switch (productDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                Map<String, Product> products = productDataResponse.getProductData();
                List<MRGSBillingProduct> productsList = new ArrayList<>(products.size());
                for (Product storeProduct : products.values()) {
                    BillingProduct product = new BillingProduct();
                    product.sku = storeProduct.getSku();
                    product.price = storeProduct.getPrice();
                    product.title = storeProduct.getTitle();
                    String productType;
                    ProductType amazonProductType = storeProduct.getProductType();
                    // The "cons" string set here is what requestSuccess checks to decide whether a
                    // verified receipt is remembered in transactionTracker.
                    switch (amazonProductType) {
                        case ENTITLED:
                            productType = "noncons";
                            break;
                        case CONSUMABLE:
                            productType = "cons";
                            break;
                        case SUBSCRIPTION:
                            productType = "subs";
                            break;
                        default:
                            productType = "Unknown";
                            break;
                    }
                    product.type = productType;
                    product.description = storeProduct.getDescription();
                    productsList.add(product);

                    MRGSLog.function();
                    MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
                    // Replaces any earlier entry for the same SKU, including one a purchase
                    // mutated with transaction data.
                    this.products.put(product.getSku(), product);
                    MRGSLog.d("size: " + this.products.size());
                }

                // A null set of unavailable SKUs is replaced with an empty one so the response
                // never holds null.
                if (productDataResponse.getUnavailableSkus() != null) {
                    unavailableSkus = productDataResponse.getUnavailableSkus();
                } else {
                    unavailableSkus = new HashSet<>();
                }
                this.productsFetchTime = System.currentTimeMillis();
                // The list holds only this response's products, while the cache keeps SKUs from
                // earlier fetches too.
                this.postProductsResponse(BankProductsResponse.newInstance(productsList, unavailableSkus));
                break;
            default:
                postProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "Amazon just return failed status: " + productDataResponse.getRequestStatus().ordinal())));
                break;
        }
    }

    /**
     * Handles the store's answer to a purchase started in startPurchase. A success is either
     * reported directly or sent for server verification; a failure is mapped to an error code and
     * reported.
     */
    public final void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            MRGSLog.function();
            Receipt receipt = purchaseResponse.getReceipt();
            // Records which app user made this receipt, so a later restore can credit that user
            // even if another user is logged in; requestSuccess and requestFail remove the entry.
            SharedPreferences.Editor edit = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
            String userId = MRGSUsers.getInstance().getCurrentUserId();
            edit.putString(receipt.getReceiptId(), userId);
            edit.apply();

            String sku = purchaseResponse.getReceipt().getSku();
            // The product is looked up in the cache; if it is missing, for example because the
            // cache was rebuilt without that SKU, the purchase fails.
            BillingProduct product = (BillingProduct) getProductInfo(sku);
            if (product == null) {
                failPurchase(MRGSBillingError.MRGSBillingError(3, "[Billing] MRGSPurchaseItem not found by sku: " + sku), null);
            } else {
                // The payload was stored by SKU in startPurchase; an empty string is used when
                // there is none.
                String developerPayload = payloadStorage.getPayload(sku).orElse("");

                MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchaseResponse);

                // This changes the shared cached instance, so later getProductInfo calls for this
                // SKU see these transaction fields.
                product.transactionId = transaction.getTransactionId();
                product.rawPurchaseInfo = transaction.getRawPurchaseResult();

                // A receipt already verified for this user as a non-consumable is reported as
                // successful without contacting the server again.
                if (transactionTracker.contains(transaction.getTransactionId(), DefaultValues.currentUserId(""))) {
                    postPurchaseResult(Optional.of(new BankPurchaseResult(sku, product, transaction, developerPayload)));
                } else {
                    // The result arrives later, through requestSuccess or requestFail.
                    verifyPurchaseOnServer(product, new ReceiptRecord(purchaseResponse.getReceipt(), purchaseResponse.getUserData()), DefaultValues.currentUserId(""), developerPayload);
                }
            }
        } else {
            MRGSError failError;
            // May be null if the request id is unknown; failPurchase then reports an empty SKU.
            MRGSBillingProduct product = pendingPurchases.get(purchaseResponse.getRequestId());
            switch (purchaseResponse.getRequestStatus()) {
                case FAILED:
                    failError = MRGSBillingError.MRGSBillingError(3, "[Billing] Failed");
                    break;
                case ALREADY_PURCHASED:
                    // Already purchased uses error code 1; every other failure here uses code 3.
                    failError = MRGSBillingError.MRGSBillingError(1, "[Billing] Already purchased");
                    break;
                case INVALID_SKU:
                    failError = MRGSBillingError.MRGSBillingError(3, "[Billing] Invalid sku");
                    break;
                case NOT_SUPPORTED:
                    failError = MRGSBillingError.MRGSBillingError(3, "[Billing] Not supported");
                    break;
                default:
                    failError = MRGSBillingError.MRGSBillingError(3, "[Billing] Unknown error");
                    break;
            }
            failPurchase(failError, product);
        }

        // Removed after both the success and the failure paths so the map does not grow.
        pendingPurchases.remove(purchaseResponse.getRequestId());
    }

    public final void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Clears the restore state and dispatches restore completion; it is used when nothing is
        // left to verify.
        Consumer<String> onRestoreFinished = this::restoreFinished;
        if (purchaseUpdatesResponse.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            onRestoreFinished.accept("restoreTransaction failed: status - " + purchaseUpdatesResponse.getRequestStatus().ordinal());
            return;
        }
        // restoreTransaction cleared the map before the request, so it holds only the receipts of
        // this response.
        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
            pendingReceipts.put(receipt.getReceiptId(), new ReceiptRecord(receipt, purchaseUpdatesResponse.getUserData()));
        }
        if (pendingReceipts.isEmpty()) {
            onRestoreFinished.accept("restoreTransaction receipts list is empty");
        } else {
            // Runs off the calling thread; it reads preferences and may send verification
            // requests.
            MRGSThreadUtil.invokeInBackground(() -> restorePurchases(onRestoreFinished));
        }
    }

    public final void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.w("AmazonBilling ", "PurchasingListener.onUserDataResponse not implemented");
    }

    @Override
    public final void openSubscriptionManager(Activity activity) {
        // Opens the public Amazon memberships and subscriptions page in whatever app handles the
        // view intent.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://www.amazon.com/yourmembershipsandsubscriptions"));
        activity.startActivity(intent);
    }

    @Override
    public final void redeemPromoCode(String code) {
    }

    @Override
    public final void requestFail(int code, String message, String sku, MRGSMap params2Send) {
        MRGSPayLog.log("AmazonBilling ", "request fail for item: " + sku);

        String receiptId = null;
        // Unlike requestSuccess, this tolerates a null params map and then leaves the pending
        // entries in place.
        Object sentReceiptId = params2Send != null ? params2Send.getFromPath("POST", "transactionId") : null;
        if (sentReceiptId != null) {
            receiptId = sentReceiptId.toString();
        }

        if (receiptId != null) {
            SharedPreferences.Editor preferences = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
            preferences.remove(receiptId);
            preferences.apply();

            pendingReceipts.remove(receiptId);
            pendingVerifications.remove(receiptId);
        }

        // Sends the collected payment log with the failure message to the server.
        MRGSPayLog.instance().sendToServer(message);

        BillingProduct product = (BillingProduct) getProductInfo(sku);
        if (product != null) {
            // Sets the transaction id on the shared cached product, even when it is null.
            product.transactionId = receiptId;
        }
        failPurchase(MRGSBillingError.MRGSBillingError(code, message), product);
    }

    @Override
    public final void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest bankProductsRequest) {
        MRGSLog.function();
        if (bankProductsRequest != null && !bankProductsRequest.isEmpty()) {
            Set<String> set = new HashSet<>();
            for (MRGSPair<String, String> item : bankProductsRequest.getItems()) {
                // Only the first element of each pair, the SKU, is sent to the store.
                set.add(item.first);
            }

            BillingDiagnostic d = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
            d.loadProducts();

            if (products.isEmpty() || System.currentTimeMillis() > (productsFetchTime + CACHE_TIMEOUT)) {
                PurchasingService.getProductData(set);
            } else {
                boolean shouldLoad = false;
                for (String i : set) {
                    if (!products.containsKey(i)) {
                        shouldLoad = true;
                        break;
                    }
                }
                if (shouldLoad) {
                    PurchasingService.getProductData(set);
                } else {
                    // A cached answer returns every cached product, not only the requested ones,
                    // and has no unavailable SKUs.
                    postProductsResponse(BankProductsResponse.newInstance(new ArrayList<>(products.values()), Collections.emptyList()));
                }
            }
        } else {
            postProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
        }
    }

    @Override
    public final void requestSuccess(String type, String sku, MRGSMap params2Send) {
        MRGSPayLog.log("AmazonBilling ", "request success for item: " + sku);
        MRGSPayLog.instance().clear();

        // Assumes a non-null params map, unlike requestFail.
        Object sentReceiptId = params2Send.getFromPath("POST", "transactionId");
        String transactionId = null;
        if (sentReceiptId != null) {
            transactionId = sentReceiptId.toString();
        }
        if (transactionId == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "Unknown receiptId"), getProductInfo(sku));
            return;
        }

        SharedPreferences.Editor preferences = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
        preferences.remove(transactionId);
        preferences.apply();

        pendingReceipts.remove(transactionId);
        // The record must still be pending; without it the receipt is not fulfilled and a failure
        // is reported.
        ReceiptRecord receiptRecord = pendingVerifications.remove(transactionId);
        if (receiptRecord == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "couldn't find purchase info."), getProductInfo(sku));
            return;
        }

        // Reports the receipt as fulfilled to Amazon only after the server accepted it.
        PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

        BillingProduct product = (BillingProduct) getProductInfo(sku);
        // A missing product skips tracking, and consumables are never remembered, so each
        // consumable receipt is verified again.
        if ((product != null) && !product.getType().equals("cons")) {/* only non-consumables are remembered */
            transactionTracker.add(receiptRecord.receiptId, DefaultValues.currentUserId(""));
        }

        String developerPayload = payloadStorage.getPayload(sku).orElse("");
        BankTransaction bankTransaction = new BankTransaction();
        bankTransaction.setTransactionId(receiptRecord.receiptId);
        // The raw result is the receipt's JSON, the same form used for failed restores.
        bankTransaction.setRawPurchaseResult(receiptRecord.receipt.toJSON().toString());

        postPurchaseResult(Optional.ofNullable(new BankPurchaseResult(sku, product, bankTransaction, developerPayload)));
    }

    @Override
    public final void restoreTransaction() {
        MRGSLog.function();

        BillingDiagnostic d = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        d.restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        // A second call during a restore is ignored, and no extra completion is sent.
        if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreInProgress = true;
        pendingReceipts.clear();
        // Answered in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public final void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    private void postProductsError(BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> notifyProductsError(response));
    }

    private void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    @Override
    public final void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback billingAvailableCallback) {
        if (billingAvailableCallback != null) {
            billingAvailableCallback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public final void buyItem(String sku, String payload) {
        MRGSLog.function();
        // Only the SKU is checked here; a null payload is allowed.
        if (sku == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, payload));
    }

    private void notifyPurchaseSuccess(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }
        // Ends a restore once its last receipt is done. For example, with receipts A and B, the
        // success for A leaves B pending so nothing happens, and the success for B empties the map
        // and dispatches completion. An ordinary purchase never triggers this because the flag is
        // false.
        if (restoreInProgress && pendingReceipts.isEmpty()) {
            restoreInProgress = false;
            dispatchRestoreCompleted();
        }
    }

    private void notifyRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    @Override
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest bankPurchaseRequest) {
        if (bankPurchaseRequest == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        startPurchase(bankPurchaseRequest);
    }

    private void handleLicenseResponse(LicenseResponse licenseResponse) {
        MRGSLog.d("AmazonBilling#verifyLicense - " + licenseResponse.toString());
        String sdkMode = LicensingService.getAppstoreSDKMode();
        // Sandbox follows the SDK mode reported by LicensingService, not the license status in the
        // response.
        sandbox = AppstoreSDKModes.SANDBOX.name().equals(sdkMode);
    }

    private void postProductsResponse(BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> notifyProductsResponse(response));
    }

    private void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }
        // Called on the UI thread; restoreTransaction's own guards stop it when products are empty
        // or a restore is already running.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    /**
     * Checks run in order: known SKU, current activity, logged-in user, payload size. The first
     * failure is reported and stops the purchase; the answer comes to onPurchaseResponse.
     */
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        BillingDiagnostic d = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        d.buyProduct();

        Activity activity = MRGService.getInstance().getCurrentActivity();

        MRGSBillingProduct product = getProductInfo(request.getProductId());
        if (product == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId());
            // An unknown SKU is reported with a new product that carries only that SKU.
            failPurchase(error, new BillingProduct(request.getProductId()));
            return;
        }

        if (activity == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            failPurchase(MRGSBillingError.unknownUser(), product);
            return;
        }

        String payload = request.getDeveloperPayload().orElse(null);
        // The limit is 255 bytes in the platform charset, UTF-8 on Android: 128 two-byte Cyrillic
        // characters make 256 bytes and are rejected.
        if ((payload != null) && (payload.getBytes().length > 255)) {
            failPurchase(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // Stored by SKU, so a second purchase of the same SKU replaces the first payload.
        payloadStorage.putPayload(request.getProductId(), payload);

        BillingMetrics.logPurchasingEvent();

        RequestId requestId = PurchasingService.purchase(product.getSku());
        // Lets a failed response in onPurchaseResponse find the product for its error report.
        pendingPurchases.put(requestId, product);
    }

    /**
     * Builds a failed result from the product's SKU, or an empty SKU when the product is null,
     * together with the payload stored for that SKU, and posts it to the UI thread.
     */
    private void failPurchase(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);

        String sku = product != null ? product.getSku() : "";
        BankTransaction transaction = BankTransactionFactory.fromProduct(product);
        Optional<String> payload = payloadStorage.getPayload(product != null ? product.getSku() : null);

        postFailedPurchase(new BankPurchaseResult(sku, product, transaction, error, payload.orElse("")));
    }

    private void postPurchaseResult(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // An empty result is ignored, and nothing is posted.
        if (!result.isPresent()) {
            return;
        }

        MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(() -> notifyPurchaseSuccess(purchaseResult));
    }

    private void postFailedPurchase(BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> notifyFailedPurchase(result));
    }

    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }
        // A failed receipt also counts toward restore completion, the same as in
        // notifyPurchaseSuccess.
        if (restoreInProgress && pendingReceipts.isEmpty()) {
            restoreInProgress = false;
            dispatchRestoreCompleted();
        }
    }

    private void restoreFinished(String errorMessage) {
        // The message is null when restorePurchases started no verification, and then nothing is
        // logged.
        if (MRGSStringUtils.isNotEmpty(errorMessage)) {
            MRGSLog.d(errorMessage);
        }
        pendingReceipts.clear();
        restoreInProgress = false;
        dispatchRestoreCompleted();
    }

    /**
     * Works on a snapshot, because entries are removed from pendingReceipts during the loop.
     * Receipts whose SKU is not cached, or that have no user, fail at once; the rest go to the
     * server. If none was sent, the callback ends the restore.
     */
    private void restorePurchases(Consumer<String> callback) {
        boolean verificationStarted = false;
        for (ReceiptRecord record : new ArrayList<>(pendingReceipts.values())) {
            String sku = record.sku;
            BillingProduct product = (BillingProduct) getProductInfo(sku);
            if (product == null) {
                String reason = "Couldn't find product in cache: " + sku + " for receipt: " + record.receipt.getReceiptId();
                MRGSLog.d(("a".concat(" restoreTransaction error: ") + reason));
                pendingReceipts.remove(record.receiptId);
                MRGSError error = MRGSBillingError.MRGSBillingError(3, reason);

                // A new product holds the receipt data, because the cache has no entry to attach
                // it to.
                BillingProduct fakeProduct = new BillingProduct(sku);
                fakeProduct.transactionId = record.receiptId;
                fakeProduct.rawPurchaseInfo = record.receipt.toJSON().toString();

                failPurchase(error, fakeProduct);
            } else {
                Receipt receipt = record.receipt;

                // Reads the user id saved for this receipt, falling back to the current user when
                // none is stored.
                SharedPreferences prefs = MRGService.getAppContext().getSharedPreferences("amazon.receipt.preferences", Context.MODE_PRIVATE);
                String userId = prefs.getString(receipt.getReceiptId(), "");

                if (MRGSStringUtils.isEmpty(userId)) {
                    userId = MRGSUsers.getInstance().getCurrentUserId();
                }

                if (MRGSStringUtils.isEmpty(userId)) {
                    MRGSLog.d(("a".concat("Couldn't restore purchase, cause: userId cannot be null or empty.")));
                    pendingReceipts.remove(record.receiptId);
                    // A missing user uses error code 2, unlike the code 3 for an unknown SKU.
                    MRGSError error = MRGSBillingError.MRGSBillingError(2, "Couldn't restore purchase, cause: userId cannot be null or empty.");

                    // Changes the shared cached product, as onPurchaseResponse does.
                    product.transactionId = record.receiptId;
                    product.rawPurchaseInfo = record.receipt.toJSON().toString();
                    failPurchase(error, product);
                } else {
                    String developerPayload = payloadStorage.getPayload(sku).orElse("");
                    verifyPurchaseOnServer(product, record, userId, developerPayload);
                    verificationStarted = true;
                }
            }
        }

        if (!verificationStarted) {
            callback.accept(null);
        }
    }

    private void dispatchRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(this::notifyRestoreCompleted);
    }

    /**
     * Sends a receipt to the MRGS server once; a receipt id already in pendingVerifications is
     * ignored, which stops repeated responses or restores from sending it twice. The record is
     * stored before sending so requestSuccess can find it.
     */
    private void verifyPurchaseOnServer(BillingProduct product, ReceiptRecord record, String userId, String developerPayload) {
        if (!pendingVerifications.containsKey(record.receiptId)) {
            pendingVerifications.put(record.receiptId, record);
            MRGSPayLog.log("AmazonBilling ", "verify purchase on server");
            MRGSMap obj = new MRGSMap();
            obj.put("localizedDescription", product.description);
            obj.put("localizedTitle", product.title);
            obj.put("price", product.price);
            obj.put("productIdentifier", product.sku);
            obj.put("type", product.type);
            MRGSMap item = new MRGSMap();
            MRGSMap GET = new MRGSMap();
            GET.put("action", "BankCheckReceipt");
            GET.put("sq", product.sku);
            item.put("GET", GET);

            MRGSMap POST = new MRGSMap();
            // This key holds the SKU, while the receipt id goes under "transactionId", which
            // requestSuccess and requestFail read back.
            POST.put("transactionIdentifier", product.sku);
            POST.put("transactionId", record.receiptId);
            // This is the Amazon store user id, separate from the app user id sent as "userId".
            POST.put("transactionUser", record.userData.getUserId());
            POST.put("product", obj);
            POST.put("platform", "Android");
            POST.put("billing", "amazon");
            POST.put("userId", userId);
            POST.put("sandbox", sandbox);
            POST.put("developerPayload", developerPayload);

            item.put("POST", POST);

            MRGSMap sendingParams = new MRGSMap();
            sendingParams.put("SEND_NOW", Boolean.TRUE);
            sendingParams.put("SECURE", Boolean.TRUE);
            item.put("SENDING_PARAMS", sendingParams);

            MRGSLog.vp("billing params2Send = " + item);

            if (sandbox) {
                // In sandbox mode the check is skipped and success is handled at once on the
                // calling thread, which is a background thread during a restore.
                requestSuccess("[SANDBOX_MODE] Everything is OK", product.sku, item);
            } else {
                // Queued for sending; the answer returns later through requestSuccess or
                // requestFail.
                MRGSTransferManager.addToSendingBuffer(item);
            }
        }
    }

    @Override
    public final String getBillingName() {
        // Identifies this billing backend as "amazon", the same value sent in the verification
        // request.
        return "amazon";
    }

    /**
     * Pairs a receipt with the Amazon user who made it; the SKU and receipt id are read once from
     * the receipt.
     */
    private static final class ReceiptRecord {
        final String sku;
        final String receiptId;
        final Receipt receipt;
        final UserData userData;

        ReceiptRecord(Receipt receipt, UserData userData) {
            this.receipt = receipt;
            this.userData = userData;
            this.sku = receipt.getSku();
            this.receiptId = receipt.getReceiptId();
        }
    }
}
