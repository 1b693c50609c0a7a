/*
 * Lets the Google Mobile Ads mediation layer show an Amazon banner. requestBannerAd builds an
 * Amazon AdLayout sized to the requested AdSize, attaches an inner listener and starts loading.
 * The listener turns Amazon's load, failure, expand and collapse callbacks into
 * CustomEventBannerListener calls. The AdLayout is kept in a field so onDestroy can release it,
 * which means onDestroy needs an earlier request.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonCustomEventBanner implements CustomEventBanner {
    private AdLayout amazonAdView;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // The context must be an Activity, or the cast throws ClassCastException. The Google width
        // and height are copied into Amazon's own AdSize type, so a 320x50 request becomes an
        // Amazon 320x50 slot.
        amazonAdView = new AdLayout((Activity) context, new com.amazon.device.ads.AdSize(adSize.getWidth(), adSize.getHeight()));
        // Wrap-content size with zero weight, centred horizontally, so the ad keeps its own size
        // when its parent is a LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        amazonAdView.setLayoutParams(lp);
        // The listener is set before loadAd so the load result reaches the mediation listener. It
        // is given the same view so it can pass that view to AdMob on success.
        amazonAdView.setListener(new AmazonBannerAdListener(customEventBannerListener, amazonAdView));
        amazonAdView.loadAd();
    }

    @Override
    public void onDestroy() {
        amazonAdView.destroy();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    class AmazonBannerAdListener extends DefaultAdListener {
        private CustomEventBannerListener listener;
        private AdLayout amazonAdView;

        public AmazonBannerAdListener(CustomEventBannerListener listener, AdLayout amazonAdView) {
            this.listener = listener;
            this.amazonAdView = amazonAdView;
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            // Passing the AdLayout hands the loaded view to the mediation layer for display.
            listener.onAdLoaded(amazonAdView);
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            // Amazon error codes are folded into AdRequest codes. Both network failure kinds
            // become ERROR_CODE_NETWORK_ERROR, and INTERNAL_ERROR or any unlisted code becomes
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
        public void onAdExpanded(Ad ad) {
            // An expansion is reported both as a click and as an opened ad; the matching collapse
            // reports the close.
            listener.onAdClicked();
            listener.onAdOpened();
        }

        @Override
        public void onAdCollapsed(Ad ad) {
            listener.onAdClosed();
        }
    }
}
