/*
 * Adapts an Amazon interstitial to the Google Mobile Ads custom-event interface.
 * requestInterstitialAd creates the Amazon InterstitialAd, attaches a listener and starts loading.
 * The listener converts load, failure and dismissal callbacks. The mediation listener is also kept
 * in a field because showInterstitial reports the opening itself, so a request must come before
 * any show call.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonCustomEventInterstitial implements CustomEventInterstitial {
    private CustomEventInterstitialListener listener;
    private InterstitialAd amazonInterstitial;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        this.listener = customEventInterstitialListener;
        // The context must be an Activity, otherwise the cast throws ClassCastException.
        amazonInterstitial = new InterstitialAd((Activity) context);
        amazonInterstitial.setListener(new AmazonInterstitialAdListener(customEventInterstitialListener));
        amazonInterstitial.loadAd();
    }

    @Override
    public void showInterstitial() {
        // When showAd returns false, no open event is sent to the mediation listener.
        if (amazonInterstitial.showAd()) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    class AmazonInterstitialAdListener extends DefaultAdListener {
        private CustomEventInterstitialListener listener;

        public AmazonInterstitialAdListener(CustomEventInterstitialListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            listener.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            // This uses the same mapping as the banner adapter. Both network failure kinds share
            // ERROR_CODE_NETWORK_ERROR, and INTERNAL_ERROR or any other code falls to
            // ERROR_CODE_INTERNAL_ERROR.
            switch (adError.getCode()) {
                case NO_FILL:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
                case NETWORK_ERROR:
                case NETWORK_TIMEOUT:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;
                case REQUEST_ERROR:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    break;
                case INTERNAL_ERROR:
                default:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }

        @Override
        public void onAdDismissed(Ad ad) {
            // Dismissal closes the cycle that showInterstitial opened with onAdOpened.
            listener.onAdClosed();
        }
    }
}
