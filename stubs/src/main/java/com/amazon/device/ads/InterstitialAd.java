// Stand-in for the Amazon Mobile Ads SDK: an interstitial that always loads and closes at once when shown.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private DefaultAdListener listener;

    public InterstitialAd(Activity activity) {
    }

    public void setListener(DefaultAdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(InterstitialAd.this, new AdProperties());
            }
        });
        return true;
    }

    /**
     * Dismisses at once without showing anything; the real SDK shows a full-screen ad.
     */
    public boolean showAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed(InterstitialAd.this);
            }
        });
        return true;
    }
}
