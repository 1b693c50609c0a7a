package it.b77.pianomasterfree;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Banner, interstitial and rewarded ads. Banners and interstitials are off once ads were removed
 * (PMPrefs "AdsRemoved") or the given package or the full version (7) is unlocked.
 */
class AdsHelper {

	private static final int PACKAGE_FULL_VERSION = 7;

	private static boolean adsOff(int specialPackage, Activity activity) {
		if (activity.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE).getBoolean("AdsRemoved", false))
			return true;
		DbAdapter dba = new DbAdapter(activity.getApplicationContext());
		dba.open();
		boolean unlocked = dba.isPackageUnlocked(specialPackage) || dba.isPackageUnlocked(PACKAGE_FULL_VERSION);
		dba.close();
		return unlocked;
	}

	static void showBannerAd(int specialPackage, AdView adView, Activity activity) {
		if (adsOff(specialPackage, activity)) {
			adView.setVisibility(View.GONE);
		} else {
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	static void createAndLoadInterstitialAd(int specialPackage, InterstitialAdLoadCallback callback, Activity activity) {
		if (!adsOff(specialPackage, activity))
			InterstitialAd.load(activity, activity.getString(R.string.ad_unit_interstitial), new AdRequest.Builder().build(), callback);
	}

	/**
	 * @return true if the ad is shown (its callback then carries on), false if the caller must
	 * carry on itself
	 */
	static boolean showInterstitialAd(int specialPackage, InterstitialAd interstitialAd, Activity activity) {
		if (interstitialAd == null || adsOff(specialPackage, activity))
			return false;
		interstitialAd.show(activity);
		return true;
	}

	static void createAndLoadRewardedAd(RewardedAdLoadCallback callback, Activity activity) {
		RewardedAd.load(activity, activity.getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build(), callback);
	}

	static boolean showRewardedAd(RewardedAd rewardedAd, OnUserEarnedRewardListener listener, Activity activity) {
		if (rewardedAd == null)
			return false;
		rewardedAd.show(activity, listener);
		return true;
	}
}
