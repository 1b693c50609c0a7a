/*
 * Connects to Google Play Billing, reads product details for the eight package products, restores
 * past purchases into the database, and runs the purchase flow for single packages.
 * tryConnectQueryAndRestore chains three asynchronous steps: setup, then the product details
 * query, then the purchases query, each callback starting the next. mReady turns true only after
 * the last step succeeds. Every callback compares its captured client with mBillingClient and
 * returns early if a later connect or disconnect has replaced it. The purchase in progress lives
 * in mPurchasePackageId and mPurchaseListener, and onPurchaseFlowEnded clears both.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Song package purchases through Google Play Billing: one one-time product per package id 0..7
 * (7 is the full version). Purchased packages are unlocked in the database.
 */
class BillingHelper {

	/**
	 * SUCCESS only when a completed purchase holds the package that was asked for. USER_CANCEL is
	 * for a cancelled flow. FAIL covers everything else, a pending purchase included.
	 */
	enum SimplifiedPurchaseListenerResponseCode { SUCCESS, USER_CANCEL, FAIL }

	private static final String TAG = "BillingHelper";

	/**
	 * Store product ids, indexed by package id.
	 */
	private static final String[] PACKAGE_PRODUCT_IDS = {
		"package_0", "package_1", "package_2", "package_3", "package_4", "package_5", "package_6", "package_7"
	};

	/**
	 * Replaced on each connect and set to null by disconnect. The callbacks compare their own
	 * client against it to drop answers from an older client.
	 */
	private BillingClient mBillingClient;
	private Context mContext;
	/**
	 * True from the start of tryConnectQueryAndRestore until setup or the details query fails, the
	 * purchases query answers, or the service disconnects.
	 */
	private boolean mLoading;
	private boolean mReady;
	/**
	 * Indexed by package id. A slot stays null until the details query returns that product, and
	 * disconnect clears every slot.
	 */
	private final ProductDetails[] mProductDetails = new ProductDetails[PACKAGE_PRODUCT_IDS.length];

	// The purchase flow in progress, if any
	private int mPurchasePackageId = -1;
	/**
	 * Cleared before it is called, so each flow reaches its listener at most once.
	 */
	private BillingHelperSimplifiedPurchaseListener mPurchaseListener;

	boolean isLoading() {
		return mLoading;
	}

	boolean isReady() {
		return mReady;
	}

	/**
	 * Connects to the store, then reads the packages' product details and restores the packages
	 * already bought. Loading meanwhile; ready only if every step answered OK.
	 */
	void tryConnectQueryAndRestore(Activity activity) {
		// Ends any previous client first, which also makes its late callbacks fail the client
		// check, and clears the cached details and flags.
		disconnect();
		// Keeps the application context, which later opens the database from store callbacks, so
		// the helper holds no Activity.
		mContext = activity.getApplicationContext();
		mLoading = true;
		mBillingClient = BillingClient.newBuilder(mContext)
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
						// Every purchase update from the store, restored or new, goes through the
						// same end-of-flow handling.
						onPurchaseFlowEnded(billingResult, purchases);
					}
				})
				.enablePendingPurchases()
				.build();
		// The final copy is what each callback checks against mBillingClient to tell whether it is
		// still current.
		final BillingClient client = mBillingClient;
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Answers for a client already ended are dropped
				if (client != mBillingClient)
					return;
				// Only an OK setup goes on to the details query. Any other code stops loading and
				// leaves mReady false.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					queryProductDetails(client);
				} else {
					Log.w(TAG, "Setup failed: " + billingResult.getResponseCode());
					mLoading = false;
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				if (client != mBillingClient)
					return;
				// A dropped service leaves the helper neither loading nor ready until
				// tryConnectQueryAndRestore is called again.
				mLoading = false;
				mReady = false;
			}
		});
	}

	private void queryProductDetails(final BillingClient client) {
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		// All eight package ids go out as one-time products in a single query.
		for (String productId : PACKAGE_PRODUCT_IDS) {
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(BillingClient.ProductType.INAPP)
					.build());
		}
		client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
				new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
						if (client != mBillingClient)
							return;
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Log.w(TAG, "Product details query failed: " + billingResult.getResponseCode());
							mLoading = false;
							return;
						}
						// Products the store does not return keep a null slot, so buying them
						// later reports FAIL. Unknown ids map to -1 and are skipped.
						for (ProductDetails productDetails : productDetailsList) {
							int packageId = packageIdOf(productDetails.getProductId());
							if (packageId >= 0)
								mProductDetails[packageId] = productDetails;
						}
						// Purchases are queried only after the details have arrived, so mReady
						// implies the details are loaded.
						queryPurchases(client);
					}
				});
	}

	private void queryPurchases(final BillingClient client) {
		client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						if (client != mBillingClient)
							return;
						// Loading ends here whatever the result. A failed query leaves mReady
						// false and restores nothing.
						mLoading = false;
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Log.w(TAG, "Purchases query failed: " + billingResult.getResponseCode());
							return;
						}
						// restore
						for (Purchase purchase : purchases)
							unlockPurchasedPackages(purchase);
						// Reached only once every owned package has been unlocked and each
						// unacknowledged one has had its acknowledgement sent.
						mReady = true;
					}
				});
	}

	/**
	 * @return the product details found for that package, or null
	 */
	ProductDetails getPackageProductDetails(int packageId) {
		// packageId must be 0 to 7, otherwise the array index throws.
		return mProductDetails[packageId];
	}

	/**
	 * Buys a package and unlocks it; the listener is told once how it ended.
	 */
	void buyAndUnlockPackage(int packageId, Activity activity, BillingHelperSimplifiedPurchaseListener listener) {
		ProductDetails productDetails = getPackageProductDetails(packageId);
		// Null when the helper is not connected, the details are not loaded yet, or the store did
		// not return that product. The listener is told FAIL at once and no flow state is stored.
		if (productDetails == null) {
			listener.onPurchaseProcessCompleted(SimplifiedPurchaseListenerResponseCode.FAIL);
			return;
		}
		// Stored before launching because the result comes back later through the
		// PurchasesUpdatedListener.
		mPurchasePackageId = packageId;
		mPurchaseListener = listener;
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
				.build();
		// A non-null details slot implies a live client, since disconnect clears the details
		// whenever it drops the client.
		BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params);
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.w(TAG, "Purchase flow not started: " + billingResult.getResponseCode());
			// A flow that did not start still reports through the normal end path. A USER_CANCELED
			// code therefore maps to USER_CANCEL, and any other code maps to FAIL.
			onPurchaseFlowEnded(billingResult, null);
		}
	}

	private void onPurchaseFlowEnded(BillingResult billingResult, List<Purchase> purchases) {
		SimplifiedPurchaseListenerResponseCode responseCode = SimplifiedPurchaseListenerResponseCode.FAIL;
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				// Every completed purchase in the list is unlocked, but only the one holding the
				// requested product yields SUCCESS. For example, buying package 3 with a PURCHASED
				// purchase listing "package_3" gives SUCCESS, while the same purchase still
				// pending gives FAIL.
				if (unlockPurchasedPackages(purchase) && mPurchasePackageId >= 0
						&& purchase.getProducts().contains(PACKAGE_PRODUCT_IDS[mPurchasePackageId]))
					responseCode = SimplifiedPurchaseListenerResponseCode.SUCCESS;
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			responseCode = SimplifiedPurchaseListenerResponseCode.USER_CANCEL;
		}
		// The fields are cleared before the call, so a listener that starts another purchase does
		// not have its new state wiped.
		BillingHelperSimplifiedPurchaseListener listener = mPurchaseListener;
		mPurchasePackageId = -1;
		mPurchaseListener = null;
		// Null for updates not started by buyAndUnlockPackage, such as a purchase finishing later.
		if (listener != null)
			listener.onPurchaseProcessCompleted(responseCode);
	}

	/**
	 * Unlocks in the database the packages of a completed purchase, and acknowledges it to the store
	 * if not done yet (else the store refunds it).
	 *
	 * @return false if the purchase is not completed (e.g. pending)
	 */
	private boolean unlockPurchasedPackages(Purchase purchase) {
		// Pending or other incomplete purchases unlock nothing and are not acknowledged.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
			return false;
		DbAdapter dba = new DbAdapter(mContext);
		dba.open();
		// One purchase can list several products, and each known one is unlocked, package 7
		// included.
		for (String productId : purchase.getProducts()) {
			int packageId = packageIdOf(productId);
			if (packageId >= 0)
				dba.unlockPackage(packageId);
		}
		dba.close();
		// once disconnected, the next restore acknowledges it
		if (mBillingClient != null && !purchase.isAcknowledged()) {
			mBillingClient.acknowledgePurchase(
					AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
					new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
							if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
								Log.w(TAG, "Acknowledge failed: " + billingResult.getResponseCode());
						}
					});
		}
		// True once the packages are unlocked, whether or not the acknowledgement later succeeds.
		return true;
	}

	/**
	 * Linear search over the eight ids. An unknown or null product id gives -1.
	 */
	private static int packageIdOf(String productId) {
		for (int i = 0; i < PACKAGE_PRODUCT_IDS.length; i++) {
			if (PACKAGE_PRODUCT_IDS[i].equals(productId))
				return i;
		}
		return -1;
	}

	/**
	 * Ends the store connection; a later tryConnectQueryAndRestore connects again.
	 */
	void disconnect() {
		// Safe to call with no client, which is how tryConnectQueryAndRestore starts afresh.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
		// Clearing the details makes buyAndUnlockPackage report FAIL until a new connection
		// reloads them.
		Arrays.fill(mProductDetails, null);
		mLoading = false;
		mReady = false;
	}
}
