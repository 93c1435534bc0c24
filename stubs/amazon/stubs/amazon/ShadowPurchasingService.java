/* Stand-in for the Amazon Appstore: answers the registered PurchasingListener on the main thread from AmazonAppstore. */
package stubs.amazon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(PurchasingService.class)
public class ShadowPurchasingService {
    private static PurchasingListener listener;

    @Resetter
    public static void reset() {
        listener = null;
    }

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        requireListener();
        RequestId requestId = new RequestId();
        Set<String> unavailable = new HashSet<>();
        Map<String, Product> products = AmazonAppstore.products(skus, unavailable);
        ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(products).setUnavailableSkus(unavailable).build();
        answer(() -> listener.onProductDataResponse(response));
        return requestId;
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        requireListener();
        RequestId requestId = new RequestId();
        Receipt receipt = AmazonAppstore.purchase(sku);
        // An unknown SKU gives FAILED in this stub, as does an unpaid purchase; the SDK answers an
        // unknown SKU with INVALID_SKU.
        PurchaseResponse response = new PurchaseResponseBuilder().setRequestId(requestId).setUserData(user())
                .setRequestStatus(receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED)
                .setReceipt(receipt).build();
        answer(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        requireListener();
        RequestId requestId = new RequestId();
        // The reset argument is ignored, so every owned receipt comes back on each call; the SDK
        // returns only what changed since the last call when reset is false.
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user())
                .setReceipts(AmazonAppstore.purchaseUpdates()).setHasMore(false).build();
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            AmazonAppstore.fulfill(receiptId);
        }
    }

    /** The SDK refuses requests until a PurchasingListener is registered. */
    private static void requireListener() {
        if (listener == null) {
            throw new IllegalStateException("No PurchasingListener is registered");
        }
    }

    private static UserData user() {
        return new UserDataBuilder().setUserId(AmazonAppstore.USER_ID).setMarketplace("US").build();
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
