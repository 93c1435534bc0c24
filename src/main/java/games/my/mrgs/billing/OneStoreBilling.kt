/*
 * Runs ONE store in-app billing behind the MRGS billing interface: it connects a PurchaseClient,
 * loads product details into a sku cache, launches purchase flows, sends each completed purchase
 * to the MRGS server for a receipt check, and consumes or acknowledges it once the server answers.
 * Work that needs a ready client and is asked for before setup has finished waits in pendingTasks,
 * and onSetupFinished runs it. Products must be loaded through requestProductsInfo before buyItem
 * or restore can find them. pendingSkus holds the skus that are awaiting a server answer, and
 * purchaseResult holds the last result built, which the later consume and acknowledge callbacks
 * report. restoreRunning and pendingPurchases count a restore down to its completion callback.
 * Delegate callbacks are posted to the UI thread.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.auth.SignInResult
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingBridge
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.BillingItem
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.DefaultValues
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.PurchaseQuery
import games.my.mrgs.billing.internal.PurchaseStore
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Registers itself both as the purchases-updated listener and as the client state listener, so the
 * store's purchase results and its connection setup callbacks both arrive at this instance.
 */
class OneStoreBilling : MRGSBilling(), MRGSBillingInterface,
    PurchasesUpdatedListener,
    BillingCallbacks,
    BillingBridge,
    PurchaseClientStateListener {
    /**
     * Set only from the result of onSetupFinished and cleared on disconnect; isBillingReady also
     * requires billingClient.isReady(), so a client that has dropped is not treated as ready even
     * when this flag is true.
     */
    @Volatile
    private var serviceConnected: Boolean = false

    /**
     * True from the moment connectToService dispatches startConnection until setup finishes or the
     * service disconnects, so repeated connect calls in that window do nothing.
     */
    @Volatile
    private var connecting: Boolean = false

    /**
     * Raised when setup returns 11 and lowered in the callback of the update or install flow;
     * while it is set, connectToService returns at once.
     */
    @Volatile
    private var updatingService: Boolean = false

    /**
     * Stops a second restore from starting; it is lowered when the pending purchase queue empties,
     * when the query fails, or when the query returns no purchases.
     */
    @Volatile
    private var restoreRunning: Boolean = false

    /**
     * When true, every successful products response triggers restoreTransaction after the delegate
     * has been told.
     */
    private var autoRestore: Boolean = false

    /**
     * A single thread, so startConnection calls run off the caller's thread and one at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runnables that need a ready client and were requested before setup finished; onSetupFinished
     * drains the queue whatever the setup result was.
     */
    private val pendingTasks: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue<Runnable>()
    /**
     * Purchases of the current restore; each success or failure notification polls one entry, and
     * an empty queue ends the restore.
     */
    private val pendingPurchases: ConcurrentLinkedQueue<PurchaseData> =
        ConcurrentLinkedQueue<PurchaseData>()
    /**
     * The sku to item cache, filled through addProduct by ProductsLoadCallback; buyItem, restore
     * and purchase processing only accept skus found here.
     */
    private val products: ConcurrentHashMap<String, BillingItem> =
        ConcurrentHashMap<String, BillingItem>()
    /**
     * Holds the developer payload that buyItem stored for each sku, read back when the purchase is
     * processed or reported as failed.
     */
    private val payloads: PayloadStorage = PayloadStorage()
    /**
     * Records each order id and user id pair after an acknowledgement; processPurchase reports
     * such an order as successful at once instead of sending it to the server again.
     */
    private val transactionStore: PurchaseStore = PurchaseStore()

    /**
     * Skus sent to the server for a receipt check and not yet answered; processPurchase skips a
     * sku already listed, so the same purchase is not buffered twice while a check is in flight.
     */
    private val pendingSkus: MutableList<String?> =
        Collections.synchronizedList<String?>(ArrayList<String?>())

    /**
     * Stays empty until setDelegate is called; every notify method skips the callback while it is
     * empty.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty<MRGSBillingDelegate>()
    /**
     * The last request passed to buyItem, set before validation, so even a rejected request
     * becomes the one that cancel and error paths without purchase data report against.
     */
    private var purchaseRequest: Optional<MRGSBankPurchaseRequest> =
        Optional.empty<MRGSBankPurchaseRequest>()
    /**
     * Replaced by processPurchase just before a purchase is sent to the server; the consume and
     * acknowledge callbacks report whatever this holds when they finish.
     */
    private var purchaseResult: Optional<MRGSBankPurchaseResult> =
        Optional.empty<MRGSBankPurchaseResult>()
    /**
     * Empty until loadStoreInfo succeeds; it is sent as marketCode inside the receipt JSON.
     */
    private var storeCode: String = ""

    private val billingClient: PurchaseClient
    private val signInClient: GaaSignInClient

    init {
        MRGSLog.d("OneStoreBilling init")
        val context = MRGService.getAppContext()
        billingClient = PurchaseClient.newBuilder(context)
            .setListener(this)
            .build()
        signInClient = GaaSignInClient.getClient(context)
    }

    /**
     * Static entry points that let ProductsLoadCallback reach this instance's private cache and
     * notify methods.
     */
    companion object {
        @JvmStatic
        fun addProduct(item: BillingItem, owner: OneStoreBilling) {
            MRGSLog.function()
            MRGSLog.d("add item sku: " + item.sku + "; item: " + item)
            owner.products[item.sku] = item
            MRGSLog.d("size: " + owner.products.size)
        }

        @JvmStatic
        fun forwardProductsError(owner: OneStoreBilling, response: BankProductsResponse) {
            owner.notifyProductsError(response)
        }

        @JvmStatic
        fun forwardProductsResponse(owner: OneStoreBilling, response: BankProductsResponse) {
            owner.notifyProductsResponse(response)
        }
    }

    override fun autoRestoreTransactions(enabled: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is " + (if (enabled) "enabled" else "disabled"))
        autoRestore = enabled
    }

    /**
     * Same as buying with an empty developer payload.
     */
    override fun buyItem(sku: String?) {
        buyItem(sku, "")
    }

    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.function()

        // Returns a copy, so callers cannot change the cache through the list.
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return findProduct(sku).orElse(null)
    }

    /**
     * The context is not used; readiness comes from the connection flag and the client.
     */
    override fun isBillingAvailable(context: Context?): Boolean {
        return isBillingReady()
    }

    /**
     * Called by the PurchaseClient with the result of a purchase flow; success hands the purchases
     * to background processing, code 1 is reported as a cancel, and any other code is reported as
     * a purchase error.
     */
    override fun onPurchasesUpdated(iapResult: IapResult, list: MutableList<PurchaseData>?) {
        if (iapResult.isSuccess) {
            BillingMetrics.logPurchasedEvent()
            // Purchase successful, process purchases
            if (list != null) {
                processPurchases(list)
            }
        } else {
            if (iapResult.responseCode == 1) {
                // User canceled purchase
                BillingMetrics.logCanceledEvent()
                MRGSLog.function()

                val error: MRGSError = MRGSBillingError.MRGSBillingError(
                    0,
                    "User canceled purchase"
                )


                // Starts with an empty sku and product, then takes the product, cached item and
                // payload from the last buyItem request when there is one.
                val result: BankPurchaseResult = BankPurchaseResult("", BillingProduct(""), error, null)

                if (purchaseRequest.isPresent) {
                    val productId = purchaseRequest.get().productId
                    result.productIdentifier = productId
                    val productInfo =
                        findProduct(productId).orElse(null)
                    result.purchaseItem = productInfo ?: BillingProduct(productId)
                    result.developerPayload = purchaseRequest.get().developerPayload.orElse("")
                } else {
                    MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
                }

                notifyCancelledPurchase(result)
            } else {
                // Handle other error responses
                BillingMetrics.logFailedEvent()

                var errorMessage: String? = iapResult.message
                val errorCode = iapResult.responseCode
                // Override error message with fixed error description
                if (errorCode == 10) {
                    errorMessage = "User is not logged in to the ONEstore. Please login to store!"
                }

                val optionalPurchases = Optional.ofNullable<MutableList<PurchaseData>>(list)

                MRGSLog.function()
                MRGSLog.error("proceedPurchasesError: " + errorMessage)

                // When the store returned purchase data, each purchase gets its own error;
                // otherwise one error is reported against the last request's sku, or against an
                // empty sku when no request was made.
                if (optionalPurchases.isPresent) {
                    for (data in optionalPurchases.get()) {
                        val error: MRGSError = MRGSBillingError.OneStoreError(errorCode, errorMessage)
                        val productInfo = findProduct(data.productId)
                        val product: BillingProduct =
                            if (productInfo.isPresent) productInfo.get() else BillingProduct(data.productId)
                        notifyPurchaseError(error, product)
                    }
                } else {
                    var sku = ""
                    if (purchaseRequest.isPresent) {
                        sku = purchaseRequest.get().productId
                    }
                    val productInfo = findProduct(sku)
                    val product: BillingProduct =
                        if (productInfo.isPresent) productInfo.get() else BillingProduct(sku)
                    val error: MRGSError = MRGSBillingError.OneStoreError(errorCode, errorMessage)
                    notifyPurchaseError(error, product)
                }
            }
        }
    }


    /**
     * Clearing both flags lets the next connectToService start a new connection.
     */
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        connecting = false
        serviceConnected = false
    }

    /**
     * Clears connecting before looking at the code, so any later connect call can retry; code 0
     * loads the store code, 10 starts ONE store sign-in, 11 starts the update or install flow, and
     * any other code is only logged.
     */
    override fun onSetupFinished(iapResult: IapResult) {
        connecting = false
        serviceConnected = iapResult.isSuccess

        when (iapResult.responseCode) {
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                loadStoreInfo()
            }

            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")

                // The sign-in flow needs an activity and runs on the UI thread; a successful
                // sign-in loads the store code, and a failed one is only logged.
                val activity = MRGService.getInstance().currentActivity
                if (activity != null) {
                    MRGSThreadUtil.runOnUiThread(Runnable {
                        signInClient.launchSignInFlow(
                            activity
                        ) { signInResult: SignInResult ->
                            if (signInResult.isSuccessful) {
                                loadStoreInfo()
                            } else {
                                MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
                            }
                        }
                    })
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }

            11 -> {
                // Raised before scheduling the flow, so connect attempts made during the delay
                // return early.
                updatingService = true
                scheduleUpdateFlow()
            }

            else -> {
                MRGSLog.d(
                    "OneStoreBilling can not connect to billing service, responseCode: " +
                        iapResult.responseCode + ", message: " + iapResult.message
                )
            }
        }

        // Copies the queue and clears it before running anything, so tasks added while these run
        // wait for the next setup instead of running in this pass; each task is posted to the UI
        // thread in the order it was queued.
        val taskList: LinkedList<Runnable> = LinkedList<Runnable>(pendingTasks)
        pendingTasks.clear()

        while (!taskList.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(taskList.poll()!!)
        }
    }

    override fun onStart() {
        MRGSLog.function()
        // Connects each time the host starts; connectToService ignores the call while a connection
        // exists or is in progress.
        connectToService()
    }

    override fun onStop() {
        MRGSLog.function()
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()

        billingClient.launchManageSubscription(activity, null)
    }

    override fun redeemPromoCode(code: String?) {
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    /**
     * Called when the server receipt check fails; a null sku falls back to the last request's sku,
     * a known sku is removed from pendingSkus, and an unknown one clears every pending sku before
     * the error is reported.
     */
    override fun requestFail(errorCode: Int, answer: String?, sku: String?, map: MRGSMap?) {
        var sku = sku
        if (sku == null) {
            sku = purchaseRequest.orElse(null)?.productId
        }
        val productInfo =
            findProduct(
                sku ?: ""
            )
        if (productInfo.isPresent) {
            pendingSkus.remove(productInfo.get().sku)
        } else {
            pendingSkus.clear()
        }

        notifyPurchaseError(
            MRGSBillingError.MRGSBillingError(
                errorCode,
                answer
            ), if (productInfo.isPresent) productInfo.get() else null
        )
    }

    /**
     * An empty request is answered with error code 3 and never reaches the store; otherwise the
     * collector runs on the UI thread when the client is ready, or is queued and a connection is
     * started.
     */
    override fun requestProductsInfo(request: MRGSBankProductsRequest?) {
        MRGSLog.function()

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
            .loadProducts()

        // The non-null assertion throws on a null request before any error callback is made.
        if (request!!.isEmpty) {
            val error = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
            val response: BankProductsResponse = BankProductsResponse.newInstance(error)
            notifyProductsError(response)

            return
        }

        val runnable = Runnable { collectProductDetails(this, request) }

        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingTasks.add(runnable)
            connectToService()
        }
    }

    /**
     * Called when the server accepts a receipt; an unknown sku clears all pending skus and reports
     * error 3, while a known one is removed from pendingSkus and its purchase is consumed or
     * acknowledged.
     */
    override fun requestSuccess(answer: String?, sku: String?, map: MRGSMap?) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: " + answer)
        val item = findProduct(
            sku
        ).orElse(null)
        if (item == null) {
            val e: MRGSError = MRGSBillingError.MRGSBillingError(
                3,
                "Unknown sku: " + sku
            )
            pendingSkus.clear()
            notifyPurchaseError(e, BillingProduct(sku))
        } else {
            pendingSkus.remove(sku)
            finishPurchase(item)
        }
    }

    /**
     * Returns without any delegate callback when billing is not ready, when no products are
     * cached, or when a restore is already running.
     */
    override fun restoreTransaction() {
        MRGSLog.function()

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
            .restoreTransactions()


        if (!isBillingReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        // Raised here, before the background query starts, so a second call made in the meantime
        // is turned away.
        restoreRunning = true
        startRestoreInternal()
    }

    override fun setDelegate(callback: MRGSBillingDelegate?) {
        MRGSLog.function()

        this.delegate = Optional.ofNullable(callback)

    }

    override fun startConnection() {
        connectToService()
    }

    /**
     * Does nothing while connected, connecting or updating; connecting is set before the task is
     * handed to the executor, so a second call made before startConnection runs also returns
     * early.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=" + serviceConnected + " connecting=" + connecting + " updatingService=" + updatingService)
        if (serviceConnected || connecting || updatingService) {
            return
        }

        connecting = true

        MRGSLog.d("OneStoreBilling startConnection")

        executor.execute {
            billingClient.startConnection(this@OneStoreBilling)
        }
    }

    /**
     * A null sku is reported as error 3 with no product; otherwise a request is built and passed
     * to the request overload.
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()

        if (sku == null) {
            val error: MRGSError = MRGSBillingError.MRGSBillingError(
                3,
                "Sku can not be null"
            )
            notifyPurchaseError(error, null)

            return
        }

        val request: MRGSBankPurchaseRequest = MRGSBankPurchaseRequest(sku, developerPayload)
        buyItem(request)
    }

    /**
     * Answers at once with the current readiness; a null callback gets nothing.
     */
    override fun isBillingAvailable(
        context: Context,
        callback: MRGSBillingAvailableCallback?
    ) {
        if (callback != null) {
            callback.onAvailable(isBillingReady())
        }
    }

    private fun isBillingReady(): Boolean {
        MRGSLog.d("isBillingAvailable: " + (serviceConnected && billingClient.isReady()))

        // Both must hold: the flag from the last setup result and the client's own readiness.
        return serviceConnected && billingClient.isReady()
    }

    /**
     * Asks for the store code asynchronously; on failure storeCode keeps its earlier value.
     */
    private fun loadStoreInfo() {
        billingClient.getStoreInfoAsync { iapResult, storeMarketCode ->
            if (iapResult.isSuccess) {
                MRGSLog.d("OneStoreBilling store code: " + storeMarketCode)
                storeCode = storeMarketCode
            } else {
                MRGSLog.d(
                    "OneStoreBilling can't get store code, responseCode: " +
                        iapResult.responseCode + ", " + iapResult.message
                )
            }
        }
    }

    /**
     * Takes the current activity now and launches the update or install flow 2500 ms later on the
     * main looper, so a null activity at this moment is passed on as null.
     */
    private fun scheduleUpdateFlow() {
        val activity = MRGService.getInstance().currentActivity

        Handler(Looper.getMainLooper()).postDelayed({
            launchUpdateOrInstallFlow(
                activity
            )
        }, 2500L)
    }

    private fun launchUpdateOrInstallFlow(activity: Activity?) {
        MRGSLog.d("OneStoreBilling launch update or install oneStore services.")

        // The callback always lowers updatingService; success starts a new connection, and failure
        // ends the client connection.
        billingClient.launchUpdateOrInstallFlow(
            activity
        ) { iapResult: IapResult ->
            updatingService = false

            if (iapResult.isSuccess) {
                MRGSLog.d("OneStoreBilling updating success.")
                connectToService()
            } else {
                MRGSLog.d(
                    "OneStoreBilling can not update or install oneStore services, responseCode: " +
                        iapResult.responseCode + ", message: " + iapResult.message
                )

                billingClient.endConnection()
            }
        }
    }

    /**
     * Runs in the background, maps "subs" to "subscription" and any other type to "inapp", queries
     * owned purchases of that type, and takes the first one whose product id matches the sku;
     * "cons" items are consumed and all others acknowledged.
     */
    private fun finishPurchase(item: BillingItem) {
        MRGSThreadUtil.invokeInBackground {
            val productType = if (item.type == "subs") "subscription" else "inapp"
            billingClient.queryPurchasesAsync(productType) { iapResult, purchases ->
                if (iapResult.isFailure) {
                    val responseCode = iapResult.responseCode
                    val error: MRGSError = MRGSBillingError.OneStoreError(
                        responseCode,
                        "OneStoreBilling#consumePurchase failed, cause: storeCode - " + responseCode +
                            " message - " + iapResult.message
                    )
                    notifyPurchaseError(error, item)
                    return@queryPurchasesAsync
                }

                // A missing purchase is reported as error 1 against the item rather than skipped.
                val purchase = purchases.firstOrNull { it.productId == item.sku }
                if (purchase == null) {
                    val error: MRGSError = MRGSBillingError.MRGSBillingError(
                        1,
                        "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: " + item.sku
                    )
                    notifyPurchaseError(error, item)
                    return@queryPurchasesAsync
                }

                if (item.type == "cons") {
                    consumePurchase(item, purchase)
                } else {
                    acknowledgePurchase(item, purchase)
                }
            }
        }
    }

    /**
     * On success reports the shared purchaseResult; a consumed purchase is not recorded in
     * transactionStore.
     */
    private fun consumePurchase(item: BillingItem, purchaseData: PurchaseData) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseData(purchaseData)
            .build()

        billingClient.consumeAsync(params) { iapResult: IapResult, _: PurchaseData? ->
            if (iapResult.isSuccess) {
                notifyPurchaseSuccess(purchaseResult)
            } else {
                val error: MRGSError = MRGSBillingError.OneStoreError(
                    iapResult.responseCode,
                    iapResult.message
                )
                notifyPurchaseError(error, item)
            }
        }
    }

    /**
     * An already acknowledged purchase is recorded and reported without another store call;
     * otherwise the pair is recorded only after the store confirms the acknowledgement.
     */
    private fun acknowledgePurchase(item: BillingItem, purchaseData: PurchaseData) {
        // A missing order id is recorded as an empty string.
        val orderId = purchaseData.orderId ?: ""
        val userId: String = DefaultValues.currentUserId("")

        if (purchaseData.isAcknowledged) {
            transactionStore.add(orderId, userId)
            notifyPurchaseSuccess(purchaseResult)
            return
        }

        val params = AcknowledgeParams.newBuilder()
            .setPurchaseData(purchaseData)
            .build()

        billingClient.acknowledgeAsync(params) { iapResult: IapResult, _: PurchaseData? ->
            if (iapResult.isSuccess) {
                transactionStore.add(orderId, userId)
                notifyPurchaseSuccess(purchaseResult)
            } else {
                val error: MRGSError = MRGSBillingError.OneStoreError(
                    iapResult.responseCode,
                    iapResult.message
                )
                notifyPurchaseError(error, item)
            }
        }
    }

    /**
     * Logs the error, sends its text to the server, and builds a failed result with the item's
     * sku, a transaction built from the item, and the payload stored for that sku.
     */
    private fun notifyPurchaseError(error: MRGSError, item: MRGSBillingProduct?) {
        MRGSLog.function(true)

        MRGSPayLog.log(
            "requestFail",
            "Answer from server " + error.errorText,
            item
        )

        MRGSPayLog.instance().sendToServer(error.errorText)

        // A null item gives an empty sku in the result.
        val sku = item?.sku ?: ""

        val transaction: BankTransaction =
            BankTransactionFactory.fromProduct(item)

        val developerPayload: Optional<String> =
            payloads.getPayload(item?.sku)

        val result: BankPurchaseResult = BankPurchaseResult(
            sku,
            item,
            transaction,
            error,
            developerPayload.orElse("")
        )

        notifyFailedPurchase(result)
    }

    /**
     * Checks in order: a null request, a sku missing from the cache, no current MRGS user, no
     * current activity, and a payload over 255 bytes; each failure reports an error and stops
     * before the store is called.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val e: MRGSError = MRGSBillingError.MRGSBillingError(
                3,
                "MRGSBankPurchaseRequest can not be null"
            )
            notifyPurchaseError(e, null)

            return
        }

        purchaseRequest = Optional.of(request)

        val sku = request.productId
        val item = findProduct(sku).orElse(null)
        if (item == null) {
            val e: MRGSError = MRGSBillingError.MRGSBillingError(
                3,
                "Invalid SKU: $sku"
            )
            notifyPurchaseError(e, BillingProduct(sku))

            return
        }

        val optionalUser: Optional<String> = MRGSUsers.getInstance().currentUserIdOptional

        if (!optionalUser.isPresent) {
            val e: MRGSError = MRGSBillingError.unknownUser()
            notifyPurchaseError(e, item)

            return
        }

        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val e: MRGSError = MRGSBillingError.OneStoreError(
                1,
                "[MRGS] BuyItem: activity is null"
            )
            notifyPurchaseError(e, item)

            return
        }

        val developerPayload =
            request.developerPayload.orElse(null)

        if (developerPayload != null) {
            // Counts bytes, not characters, in Kotlin's default UTF-8, so 200 characters that each
            // take two bytes give 400 bytes and are rejected.
            val len = developerPayload.toByteArray().size
            if (len > 255) {
                val e: MRGSError = MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
                )
                notifyPurchaseError(e, item)

                return
            }
        }

        // Stored per sku before the flow starts, so processPurchase can read it when the result
        // arrives; a later purchase of the same sku replaces it.
        payloads.putPayload(item.sku, developerPayload)

        val params = PurchaseFlowParams.newBuilder()
            .setProductId(item.sku)
            .setProductType(item.productType())
            .setQuantity(request.quantity)
            .setDeveloperPayload(developerPayload)
            .setGameUserId(optionalUser.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        // The result comes back through onPurchasesUpdated, not through this call.
        billingClient.launchPurchaseFlow(activity, params)
    }

    /**
     * Builds a collector over the request and hands the loaded items to ProductsLoadCallback,
     * which caches them and calls back into the notify methods.
     */
    private fun collectProductDetails(
        owner: OneStoreBilling,
        request: MRGSBankProductsRequest
    ) {
        val collector: ProductDetailsCollector = ProductDetailsCollector(
            this.billingClient,
            request
        )
        val resultCallback = ProductsLoadCallback(owner, request)

        collector.collect(resultCallback)
    }

    /**
     * Runs on the UI thread; the auto restore starts after the delegate has the response, and
     * ProductsLoadCallback has already cached the items by then.
     */
    private fun notifyProductsResponse(response: BankProductsResponse) {
        val productsResponse = Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsResponse(response)
            }

            if (autoRestore) {
                restoreTransaction()
            }
        }

        MRGSThreadUtil.runOnUiThread(productsResponse)
    }

    private fun notifyProductsError(response: BankProductsResponse) {
        val errorRunnable = Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(response)
            }
        }

        MRGSThreadUtil.runOnUiThread(errorRunnable)
    }

    /**
     * During a restore a failed purchase also counts down one pending purchase, so failures still
     * let the restore finish.
     */
    private fun notifyFailedPurchase(result: MRGSBankPurchaseResult) {
        val runnable = Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveFailedPurchase(result)
            }

            if (restoreRunning) {
                pendingPurchases.poll()
                if (pendingPurchases.isEmpty()) {
                    restoreRunning = false
                    notifyRestoreCompleted()
                }
            }
        }

        MRGSThreadUtil.runOnUiThread(runnable)
    }

    /**
     * Returns empty for a null sku or one missing from the cache.
     */
    private fun findProduct(sku: String?): Optional<BillingItem> {
        MRGSLog.function()

        if (sku == null || !products.containsKey(sku)) {
            MRGSLog.d("getProductInfoInternal item is null")
            return Optional.empty<BillingItem>()
        }

        val item: BillingItem? = products.get(sku)

        MRGSLog.d("getProductInfoInternal item is: " + item)

        return Optional.ofNullable<BillingItem>(item)
    }

    private fun processPurchases(list: MutableList<PurchaseData>) {
        MRGSLog.function()

        // Copies the list, so later changes to the caller's list do not affect the background
        // loop.
        val purchaseCopy: LinkedList<PurchaseData> = LinkedList<PurchaseData>(list)

        val runnable = Runnable {
            for (data in purchaseCopy) {
                processPurchase(data)
            }
        }

        MRGSThreadUtil.invokeInBackground(runnable)
    }

    /**
     * Only purchase state 0 is processed; any other state is reported as a OneStore error with
     * code 0 against the cached item or a bare product.
     */
    private fun processPurchase(data: PurchaseData) {
        MRGSLog.function()

        if (data.purchaseState == 0) {
            MRGSLog.function()

            val sku = data.productId
            val product = findProduct(sku)

            if (product.isPresent) {
                val item = product.get()

                val productInfo = item.describe()
                val developerPayload: String = payloads.getPayload(sku).orElse("")

                val purchaseInfo = data.originalJson
                val dataSignature = data.signature

                MRGSLog.d("purchaseInfo = " + purchaseInfo)
                MRGSLog.d("dataSignature = " + dataSignature)
                MRGSLog.d("productInfo = " + productInfo)
                MRGSLog.d("payload = " + developerPayload)

                val transaction: BankTransaction = BankTransaction()
                transaction.setTransactionId(data.orderId)
                transaction.setRawPurchaseResult(purchaseInfo)
                transaction.setSignature(dataSignature)
                transaction.setQuantity(data.quantity)

                val result: Optional<MRGSBankPurchaseResult> = Optional.of<MRGSBankPurchaseResult>(
                    BankPurchaseResult(
                        sku,
                        item,
                        transaction,
                        developerPayload
                    )
                )
                // An order already recorded for the current user is reported as successful at once
                // and is not sent to the server.
                if (transactionStore.contains(
                        transaction.transactionId,
                        DefaultValues.currentUserId("")
                    )
                ) {
                    notifyPurchaseSuccess(result)

                    return
                }

                purchaseResult = result

                // A sku already awaiting a server answer is skipped here, although purchaseResult
                // was still replaced just above.
                if (pendingSkus.contains(data.productId)) {
                    return
                }

                // The receipt sent to the server combines the store signature, the original
                // purchase JSON and the store code.
                val transactionReceipt = MRGSJson.stringWithMap(
                    MRGSMap()
                        .addObject("signature", data.signature)
                        .addObject("data", data.originalJson)
                        .addObject("marketCode", storeCode)
                )

                val params2Send: MRGSRequest.BankCheckReceipt =
                    MRGSRequest.BankCheckReceipt(false)

                // A positive micros value with a non-empty currency is converted to units: 1990000
                // becomes 1990000 * 0.000001 = 1.99; a zero or negative value, or an empty
                // currency, falls back to the item's price.
                val priceMicros: String = item.getPriceMicros()
                val priceNumber = priceMicros.toLong()
                if (priceNumber > 0) {
                    val currency: String = item.currency
                    if (currency.length > 0) {
                        params2Send.setPrice(priceNumber * 0.000001, item.currency)
                    } else {
                        params2Send.setPrice(item.price)
                    }
                } else {
                    params2Send.setPrice(item.price)
                }

                params2Send
                    .setProductTitle(item.title)
                    .setProductSku(item.sku)
                    .setTransactionReceipt(transactionReceipt)
                    .setDeveloperPayload(developerPayload)
                    .setTransactionId(data.orderId)
                    .setQuantity(data.quantity)
                    .setBilling("onestore")

                // For "cons" items the user comes from the payload storage, then from the current
                // MRGS user, then an empty string; other types use the default current user id.
                if (item.type == "cons") {
                    val userId: Optional<String> =
                        payloads.retrieveUserFromPayload(item.sku)
                    val currentUserId: Optional<String> =
                        MRGSUsers.getInstance().currentUserIdOptional

                    params2Send.setUserId(
                        userId.orElse(currentUserId.orElse(""))
                    )
                } else {
                    params2Send.setUserId(DefaultValues.currentUserId(""))
                }

                params2Send.setProductType(item.type)

                params2Send.setOneStorePurchaseInfo(
                    data.productId,
                    data.orderId, item.type,
                    item.priceMicros,
                    item.currency
                )

                MRGSLog.d("billing params2Send = " + params2Send.build())

                // Added just before buffering, so the server's answer in requestSuccess or
                // requestFail can remove it.
                pendingSkus.add(item.sku)

                MRGSTransferManager.addToSendingBuffer(params2Send)
                MRGSLog.d("Product info was send")
            } else {
                // The purchased sku is not in the cache, so this lookup gives null and the error
                // is reported with no product.
                val e: MRGSError = MRGSBillingError.MRGSBillingError(
                    3,
                    "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
                )
                notifyPurchaseError(e, findProduct(sku).orElse(null))
            }
        } else {
            // Not a purchase
            val e: MRGSError = MRGSBillingError.OneStoreError(
                0,
                "proceedPurchase state: " + data.purchaseState
            )
            val product =
                findProduct(data.productId).orElse(null)
            notifyPurchaseError(
                e, product ?: BillingProduct(data.productId)
            )
        }
    }

    /**
     * An empty result returns without notifying and without counting down a restore.
     */
    private fun notifyPurchaseSuccess(optional: Optional<MRGSBankPurchaseResult>) {
        if (!optional.isPresent) {
            return
        }

        val result = optional.get()
        val productSuccess: Runnable = Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveSuccessfulPurchase(result)
            }

            // Each success during a restore polls one pending purchase; the one that empties the
            // queue ends the restore and sends the completion callback.
            if (restoreRunning) {
                pendingPurchases.poll()
                if (pendingPurchases.isEmpty()) {
                    restoreRunning = false
                    notifyRestoreCompleted()
                }
            }
        }

        MRGSThreadUtil.runOnUiThread(productSuccess)
    }

    private fun notifyCancelledPurchase(result: BankPurchaseResult) {
        val runnable = Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(result)
            }
        }

        MRGSThreadUtil.runOnUiThread(runnable)
    }

    private fun notifyRestoreCompleted() {
        val runnable = Runnable {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }

        MRGSThreadUtil.runOnUiThread(runnable)
    }

    /**
     * The outer runnable goes to the UI thread, or waits in pendingTasks until setup finishes, and
     * then moves the query to a background thread; a failed query lowers restoreRunning without a
     * completion callback, and an empty result sends completion at once.
     */
    private fun startRestoreInternal() {
        val runnable = Runnable {
            MRGSThreadUtil.invokeInBackground {
                pendingPurchases.clear()

                PurchaseQuery.queryPurchases(
                    billingClient
                ) { iapResult, purchases ->
                    if (iapResult.isFailure) {
                        restoreRunning = false
                        MRGSLog.d("OneStoreBilling restoreTransaction error, cause: " + iapResult.message)
                        return@queryPurchases
                    }

                    if (purchases.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty")
                        restoreRunning = false
                        notifyRestoreCompleted()
                        return@queryPurchases
                    }

                    // Each purchase added here is later polled off by one success or failure
                    // notification, which is how the restore finds its end.
                    pendingPurchases.addAll(purchases)
                    for (data in pendingPurchases) {
                        processPurchase(data)
                    }
                }
            }
        }

        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingTasks.add(runnable)
            connectToService()
        }
    }

    override fun getBillingName(): String {
        return "onestore"
    }

    /**
     * Asks the store for all requested product ids in one query of type "all" and builds each
     * returned detail into a BillingItem with the type that the request gave for that id.
     */
    private class ProductDetailsCollector(private val billingClient: PurchaseClient, request: MRGSBankProductsRequest) :
        Collector<List<BillingItem>> {
        /**
         * Sized to the request and filled only with the products the store returns.
         */
        private val products: ArrayList<BillingItem> = ArrayList<BillingItem>(request.items.size)

        private val typesByProductId: LinkedHashMap<String?, String?>

        init {
            val items = request.items

            // The map keeps request order. A repeated sku keeps its last type.
            this.typesByProductId = LinkedHashMap<String?, String?>(items.size)
            for (pair in items) {
                this.typesByProductId.put(pair.first, pair.second)
            }
        }

        override fun collect(callback: Collector.ResultCallback<List<BillingItem>>) {
            val params = ProductDetailsParams.newBuilder()
                .setProductIdList(typesByProductId.keys.toList())
                .setProductType("all")
                .build()

            // Only the first query result is used; ids that the store does not return are left to
            // ProductsLoadCallback to list as invalid.
            billingClient.queryProductDetailsAsync(
                params
            ) { iapResult, productDetailsList ->
                if (iapResult.isSuccess) {
                    for (detailItem in productDetailsList) {
                        val type = typesByProductId.get(detailItem.productId)

                        // Each returned product is built with the type mapped from its id in the
                        // request.
                        val item = BillingItem(detailItem, type!!)
                        products.add(item)
                    }

                    callback.onSuccess(products)
                } else {
                    MRGSLog.d(
                        "Can't get product details from store: " + iapResult.responseCode + " - " + iapResult.message
                    )

                    val error: MRGSError

                    val errorCode = iapResult.responseCode
                    // Code 10 keeps its code with a fixed sign-in message; any other failure
                    // becomes code 1 with the store's message.
                    if (errorCode == 10) {
                        error = MRGSBillingError.OneStoreError(
                            iapResult.responseCode,
                            "User is not logged in to the ONEstore. Please login to store!"
                        )
                    } else {
                        error = MRGSBillingError.OneStoreError(1, iapResult.message)
                    }

                    callback.onFailed(error)
                }
            }
        }
    }


}
