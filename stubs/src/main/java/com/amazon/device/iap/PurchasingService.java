// Stand-in for the Amazon In-App Purchasing SDK: a local store that answers unpaid unless a test fills testProducts/testReceipts.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    /**
     * Fixed false here; the real SDK sets it at run time.
     */
    public static final boolean IS_SANDBOX_MODE = false;

    /** Products on sale, by SKU, and receipts the user holds: set only by tests; empty, the store answers unpaid. */
    public static final Map<String, Product> testProducts = new HashMap<>();
    public static final List<Receipt> testReceipts = new ArrayList<>();

    private static final UserData USER = new UserData("local_user", "local");
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return id;
    }

    /**
     * Ignores reset and returns all test receipts in one page; the real store pages results with
     * hasMore.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> receipts = new ArrayList<>(testReceipts);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts, false));
            }
        });
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (testProducts.containsKey(sku)) {
                products.put(sku, testProducts.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable));
            }
        });
        return id;
    }

    /**
     * Buys at once without the store's purchase screen; an SKU missing from testProducts answers
     * FAILED with no receipt.
     */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final Receipt receipt = testProducts.containsKey(sku) ? new Receipt("receipt_" + id, sku, false) : null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(id, receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED, USER, receipt));
            }
        });
        return id;
    }

    /**
     * Does nothing; the real SDK reports the fulfillment to the store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
