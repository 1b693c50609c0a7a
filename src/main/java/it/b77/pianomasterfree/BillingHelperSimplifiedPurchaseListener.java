package it.b77.pianomasterfree;

/**
 * Told once when a package purchase started by BillingHelper.buyAndUnlockPackage has ended.
 */
abstract class BillingHelperSimplifiedPurchaseListener {
	abstract void onPurchaseProcessCompleted(BillingHelper.SimplifiedPurchaseListenerResponseCode responseCode);
}
