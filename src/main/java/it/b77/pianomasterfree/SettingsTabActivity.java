/*
 * Shows the settings screen inside a tab host holding a single tab, and loads a banner ad unless
 * the "AdsRemoved" preference is true. Any exception from building or loading the ad is logged and
 * reported as an analytics error event, so an ad failure never stops the screen from opening.
 * AdColony is paused and resumed with the activity's lifecycle.
 */
package it.b77.pianomasterfree;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;

public class SettingsTabActivity extends TabActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabsettings);

        // add settings tab
        TabHost tabHost = getTabHost();

        // The only tab hosts SettingsActivity as its content, and it is selected straight away
        // with setCurrentTab(0).
        Intent intent = new Intent().setClass(this, SettingsActivity.class);
        TabHost.TabSpec spec = tabHost.newTabSpec("TabTitle").setContent(intent);
        spec.setIndicator("TabTitle");
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);
        
        // load ads
        boolean isRemoved = getSharedPreferences("PMPrefs", MODE_PRIVATE).getBoolean("AdsRemoved", false);
        // Defaults to false, so ads load until the preference is explicitly set to true.
        if (!isRemoved) {
	        try {
				// Marks requests made from the emulator as test requests. Real devices get normal
				// ads.
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			    AdView adView = (AdView)this.findViewById(R.id.ad);        
	            adView.loadAd(adRequest);
	        } catch (Exception e) {
	        	// The exception message becomes the analytics event label, so failures can be
	        	// grouped by cause under category "error" and action "ads".
	        	Log.e("ads", "loadAd error:" + e.getMessage());

	        	// Get tracker.
    	  		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
    	  		mTracker.enableAdvertisingIdCollection(true);
    	  		// Build and send message.
    	  		mTracker.send(new HitBuilders.EventBuilder()
    	  		.setCategory("error")
    	  		.setAction("ads")
    	  		.setLabel(e.getMessage())
    	  		.build());
	        }
        }
    }

    @Override
    protected void onPause() {
       super.onPause();
       AdColony.pause();
    }

    @Override
    protected void onResume() {
      super.onResume();
      AdColony.resume(this);
    }
}
