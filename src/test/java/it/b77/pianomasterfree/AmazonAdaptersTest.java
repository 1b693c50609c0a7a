/*
 * Robolectric tests of the Amazon mediation adapters. The first drives AmazonCustomEventBanner and
 * AmazonCustomEventInterstitial through the mediation interfaces, with listeners writing each
 * callback into one ordered list. The second builds the adapters' inner Amazon listeners directly,
 * feeds them Amazon load errors, and checks the mediation codes that reach proxy listeners.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonAdaptersTest {
	// README example: the mediation host loads a banner, loads and shows an interstitial.
	@Test
	public void mediationHostLoadsBannerAndShowsInterstitial() {
		// A real Activity taken through setup, so the adapters receive a created and resumed
		// Activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One shared list, so the assertion also checks the order of callbacks across both ads.
		List<String> events = new ArrayList<>();

		CustomEventBanner banner = new AmazonCustomEventBanner();
		banner.requestBannerAd(activity, new CustomEventBannerListener() {
			public void onAdLoaded(View view) { events.add("banner loaded: " + view.getClass().getSimpleName()); }
			public void onAdFailedToLoad(int errorCode) { events.add("banner failed: " + errorCode); }
			public void onAdClicked() { events.add("banner clicked"); }
			public void onAdOpened() { events.add("banner opened"); }
			public void onAdClosed() { events.add("banner closed"); }
		}, null, new AdSize(320, 50), null, null);

		CustomEventInterstitial interstitial = new AmazonCustomEventInterstitial();
		interstitial.requestInterstitialAd(activity, new CustomEventInterstitialListener() {
			public void onAdLoaded() { events.add("interstitial loaded"); }
			public void onAdFailedToLoad(int errorCode) { events.add("interstitial failed: " + errorCode); }
			public void onAdOpened() { events.add("interstitial opened"); }
			public void onAdClosed() { events.add("interstitial closed"); }
		}, null, null, null);
		// Runs the main-thread tasks posted by the loads, so "interstitial loaded" is in the list
		// before showInterstitial is called.
		shadowOf(Looper.getMainLooper()).idle();
		interstitial.showInterstitial();
		// Lets the opened and closed callbacks of the shown interstitial arrive before the
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly four entries are expected, so any failure, click or extra callback fails the
		// test. The banner must hand back an AdLayout view.
		assertEquals(Arrays.asList("banner loaded: AdLayout", "interstitial loaded",
				"interstitial opened", "interstitial closed"), events);
	}

	// An Amazon load failure reaches mediation as the mapped AdRequest error code, banner and interstitial.
	@Test
	public void amazonErrorCodesMapToMediationCodes() {
		List<Integer> bannerCodes = new ArrayList<>(), interstitialCodes = new ArrayList<>();
		// The inner listener is built with the outer-instance syntax and fed a recording proxy in
		// place of a real mediation listener.
		AmazonCustomEventBanner.AmazonBannerAdListener banner = new AmazonCustomEventBanner()
				.new AmazonBannerAdListener(failures(CustomEventBannerListener.class, bannerCodes), null);
		AmazonCustomEventInterstitial.AmazonInterstitialAdListener interstitial = new AmazonCustomEventInterstitial()
				.new AmazonInterstitialAdListener(failures(CustomEventInterstitialListener.class, interstitialCodes));
		for (AdError.ErrorCode code : new AdError.ErrorCode[]{AdError.ErrorCode.NO_FILL, AdError.ErrorCode.NETWORK_ERROR,
				AdError.ErrorCode.NETWORK_TIMEOUT, AdError.ErrorCode.REQUEST_ERROR, AdError.ErrorCode.INTERNAL_ERROR}) {
			banner.onAdFailedToLoad(null, new AdError(code));
			// Both adapters receive each Amazon code in turn, so the two lists should grow in
			// step.
			interstitial.onAdFailedToLoad(null, new AdError(code));
		}
		// Two Amazon codes collapse into one: NETWORK_ERROR and NETWORK_TIMEOUT both become
		// ERROR_CODE_NETWORK_ERROR. REQUEST_ERROR becomes ERROR_CODE_INVALID_REQUEST.
		List<Integer> expected = Arrays.asList(AdRequest.ERROR_CODE_NO_FILL, AdRequest.ERROR_CODE_NETWORK_ERROR,
				AdRequest.ERROR_CODE_NETWORK_ERROR, AdRequest.ERROR_CODE_INVALID_REQUEST, AdRequest.ERROR_CODE_INTERNAL_ERROR);
		assertEquals(expected, bannerCodes);
		assertEquals(expected, interstitialCodes);
	}

	@SuppressWarnings("unchecked")
	private static <T> T failures(Class<T> type, List<Integer> codes) {
		// A dynamic proxy for the given listener interface. It records the int argument of each
		// onAdFailedToLoad call and returns null from every method.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			if (method.getName().equals("onAdFailedToLoad")) codes.add((Integer) args[0]);
			return null;
		});
	}
}
