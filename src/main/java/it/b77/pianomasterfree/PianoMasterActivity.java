/*
 * Drives the app's start screen: a background thread prepares the sound engine while a loading
 * panel is shown, and then the screen swaps to the main menu, whose buttons open settings, coins,
 * the store page and the song list of each package. onCreate does its one-time work in a fixed
 * order. It starts the ad and analytics libraries, sizes the keyboard on first launch, runs the
 * rate-me countdown, unlocks song packages in the database, and then wires the views. The loader
 * reports back through onProgressUpdate and onSoundInitComplete, which hop onto the UI thread. The
 * soundLoading field, shared by onCreate, onResume and the loader, keeps this activity from
 * starting a second loader.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazon.device.ads.AdRegistration;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;

import java.util.List;

public class PianoMasterActivity extends Activity
{
	/**
	 * Runs SoundManager.Init on its own thread so the UI thread stays free to draw the loading
	 * panel and progress bar; the activity itself is handed to Init along with the application
	 * context.
	 */
	private class SoundInitTask extends Thread
	{
		// Set on the UI thread before the loader starts, so onResume skips starting another
		// loader while this flag is set. onSoundInitComplete clears it.
		SoundInitTask()
		{
			soundLoading = true;
		}

		@Override
        public void run() 
		{
			SoundManager.getInstance().Init(getApplicationContext(), PianoMasterActivity.this);
        }
	}
	
	/**
	 * Name of the private SharedPreferences file this activity reads and writes; the PREFS_ names
	 * below are entry keys in it.
	 */
	public static final String PREFS_NAME = "PMPrefs";
	/**
	 * Stored as a String, not an int: onCreate reads it with Integer.parseInt and treats "0", the
	 * default when the entry is missing, as not yet computed.
	 */
	public static final String PREFS_PARAM_KEY_NUMBER = "KeyNumber";
	/**
	 * The KEY_ names carry the app package as a prefix; within this class only KEY_SPECIAL_PACKAGE
	 * is used, as the extra that tells SongSelectionActivity which package to list.
	 */
	public static final String KEY_SONG_ID = "it.b77.pianomasterfree.song_id";
	public static final String KEY_SCORES = "it.b77.pianomasterfree.scores";
	public static final String KEY_MAX_COMBO = "it.b77.pianomasterfree.max_combo";
	public static final String KEY_SONG_NAME = "it.b77.pianomasterfree.song_name";
	public static final String KEY_RATING = "it.b77.pianomasterfree.rating";
	public static final String KEY_TRANSPOSITION = "it.b77.pianomasterfree.transposition";
	public static final String KEY_WAIT_KEY_PRESS = "it.b77.pianomasterfree.wait_key_press";
	public static final String KEY_SONG_DIFFICULTY = "it.b77.pianomasterfree.song_difficulty";
	public static final String KEY_SONG_SPEED = "it.b77.pianomasterfree.song_speed";
	public static final String KEY_NOTE_TIME = "it.b77.pianomasterfree.note_time";
	public static final String KEY_PLAY_HAND = "it.b77.pianomasterfree.play_hand";
	public static final String KEY_PLAY_LEVEL = "it.b77.pianomasterfree.play_level";
	public static final String KEY_PLAY_ACCOMPAINMENT = "it.b77.pianomasterfree.play_accompainment";
	public static final String KEY_SPECIAL_PACKAGE = "it.b77.pianomasterfree.special_package";
	public static final String KEY_SONG_AUTHOR = "it.b77.pianomasterfree.song_author";
	public static final String PREFS_PARAM_SHOW_STARS = "ShowStars";
	public static final String PREFS_PARAM_SHOW_TIME = "ShowTime";
	public static final String PREFS_PARAM_SHOW_COMBO = "ShowCombo";
	public static final String PREFS_PARAM_SHOW_WRONG = "ShowWrong";
	public static final String PREFS_PARAM_SHOW_HIT = "ShowHit";
	public static final String PREFS_PARAM_SHOW_NOTE_NAMES = "ShowNoteNames";
	public static final String PREFS_PARAM_LAST_PLAY_LEVEL = "LastPlayLevel";
	/**
	 * Values from 0 to 9 count launches toward the rate-me prompt, and -1 means the user rated or
	 * chose not to be asked, which stops the counting for good.
	 */
	public static final String PREFS_RATE_ME_COUNTER = "RateMeCounter";
	public static final String PREFS_ADS_REMOVED = "AdsRemoved";
	/**
	 * Coin balance as an int; onCreate writes it only for the first-launch promo grant.
	 */
	public static final String PREFS_COINS_AMOUNT = "CoinsAmount";
	public static final String PREFS_COOKIES_ACCEPTED = "CookiesAccepted";
	public static final String PREFS_LAST_INVITE_FRIENDS = "LastInviteFriends";
	public static final String PREFS_LAST_INVITE_CONTACTS = "LastInviteContacts";
	/**
	 * When found true at startup it is cleared and exchanged for ads removed plus the full
	 * package, so the grant happens once.
	 */
	private static final String PREFS_PROMO_ACTIVATED = "PromoActivated";

	public static final String CUSTOM_PLAY_PREF_NOTE_TIME = "CustomPlayNoteTime";
	public static final String CUSTOM_PLAY_PREF_WAIT_KEYPRESS = "CustomPlayWaitKeypress";
	public static final String CUSTOM_PLAY_PREF_TRANSPOSITION = "CustomPlayTransposition";
	public static final String CUSTOM_PLAY_PREF_HAND = "CustomPlayPlayHand";
	public static final String CUSTOM_PLAY_PREF_SONG_SPEED = "CustomPlaySongSpeed";
	public static final String CUSTOM_PLAY_PREF_ACCOMPAINMENT = "CustomPlayPlayAccompainment";
	
	/**
	 * Coins credited by the first-launch promo; the same value is written to PREFS_COINS_AMOUNT
	 * and formatted into the promo message.
	 */
	private static final int COINS_APPTURBO_PROMO = 1000;
	
	/**
	 * Play level ids numbered 0 to 4; this class defines them but does not branch on them.
	 */
	public static final int PLAY_LEVEL_WAIT = 0;
	public static final int PLAY_LEVEL_NO_WAIT = 1;
	public static final int PLAY_LEVEL_SLOWER = 2;
	public static final int PLAY_LEVEL_LISTEN = 3;
	public static final int PLAY_LEVEL_CUSTOM = 4;
	
	/**
	 * Song package ids: the same value goes to DbAdapter.unlockPackage when a package is granted
	 * and into the KEY_SPECIAL_PACKAGE extra when its image is tapped, so the two uses must agree.
	 */
	public static final int PACKAGE_FULL = 0;
	public static final int PACKAGE_BEETHOVEN = 1;
	public static final int PACKAGE_MOZART = 2;
	public static final int PACKAGE_CHOPIN = 3;
	public static final int PACKAGE_WORLD = 4;
	public static final int PACKAGE_CHRISTMAS = 5;
	public static final int PACKAGE_FILM = 6;
	
	/**
	 * Assigned in onCreate before the loader thread is started at its end, so callbacks from that
	 * loader never find these views unset.
	 */
	private ProgressBar mProgress;
	private Button mBtnSettings;
	private Button mBtnCoins;
	private Button mBtnRateMe;
	
    private View mViewLoading;
    private View mViewMain;
    
    /**
     * True from the construction of a SoundInitTask until onSoundInitComplete runs; it is read and
     * written only on the UI thread, since the constructor runs there and the clear is posted
     * through runOnUiThread.
     */
    private boolean soundLoading;
	
    
    /**
     * Can be called from any thread: the value is captured as a final and the ProgressBar update
     * is posted to the UI thread, because views may only be touched there.
     */
    public void onProgressUpdate(final int progress)
    {
    	runOnUiThread(new Runnable() 
    	{
		    public void run() 
		    {
		        mProgress.setProgress(progress);
		    }
    	});
    }

    /**
     * Like onProgressUpdate, this posts to the UI thread, which keeps soundLoading on one thread;
     * the panel swap matches what onCreate does when sounds are already initialized.
     */
    public void onSoundInitComplete()
    {
    	runOnUiThread(new Runnable() 
    	{
		    public void run() 
		    {
		    	soundLoading = false;
		    	mViewLoading.setVisibility(View.GONE);
		    	mViewMain.setVisibility(View.VISIBLE);
		    }
    	});
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Reset before any loader starts; a SoundInitTask created at the end of onCreate sets it
        // back to true, so the onResume that follows sees a running loader and does not start a
        // second one.
        soundLoading = false;
        
        // Each library start-up is wrapped on its own, so a failure is logged and sent to
        // analytics as an error event instead of aborting the rest of onCreate.
        try
        {
        	FacebookSdk.sdkInitialize(getApplicationContext());
        }
        catch (Exception exc)
        {
        	Log.e("facebook_initialize", exc.getMessage());
    		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
    		mTracker.enableAdvertisingIdCollection(true);
    		mTracker.send(new HitBuilders.EventBuilder().setCategory("error").setAction("facebook_initialize").setLabel(exc.getMessage()).build());
        }
        
        try
        {
	        AdColony.configure
	        (
	        	PianoMasterActivity.this,
	        	"version:3.0.2,store:google", 
	        	getString(R.string.adcolony_app_id),
	        	getString(R.string.adcolony_zone_id),
	        	getString(R.string.adcolony_zone_id_interstitial)
	        ); 
        }
        catch (Exception exc)
        {
        	Log.e("adcolony_initialize", exc.getMessage());
    		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
    		mTracker.enableAdvertisingIdCollection(true);
    		mTracker.send(new HitBuilders.EventBuilder().setCategory("error").setAction("adcolony_initialize").setLabel(exc.getMessage()).build());
        }
        
        // startWithAppId comes before onCreate here; the lifecycle overrides below forward
        // onStart, onResume, onPause and onStop to the same library.
        Chartboost.startWithAppId(PianoMasterActivity.this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(this);
        
        // Makes the hardware volume keys change the music stream rather than the ringer while this
        // activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        AdRegistration.enableLogging(false);
        AdRegistration.enableTesting(false);
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing entry yields "0", which triggers the screen-based calculation once; a stored
        // value that is not a number would throw here.
        int keyNumber = Integer.parseInt(prefs.getString(PREFS_PARAM_KEY_NUMBER, "0"));
        
        if (keyNumber == 0)
        {
        	DisplayMetrics metrics = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	
        	// Physical size in inches is pixels divided by dots per inch on each axis.
        	float widthInInches = metrics.widthPixels / metrics.xdpi;
        	float heightInInches = metrics.heightPixels / metrics.ydpi;
        	// Allows one key per 0.4 inch of the longer side, rounded and then clamped to 7..14.
        	// For example, 1920 pixels at 420 dpi is about 4.57 inches, and 4.57 / 0.4 = 11.4
        	// rounds to 11. A 2.4 inch side gives 6, which is raised to 7.
        	keyNumber = (int)Math.round(Math.max(widthInInches, heightInInches) / 0.4);
        	if (keyNumber < 7) keyNumber = 7;
        	if (keyNumber > 14) keyNumber = 14;
        	
            // The editor stays open across the promo check, so the key count and any coin grant
            // are saved together by the single apply at the end of this block.
            Editor editor = prefs.edit();
            editor.putString(PREFS_PARAM_KEY_NUMBER, String.valueOf(keyNumber));
            
			// promo appturbo
            if (isAppturboInstalled(getApplicationContext()) && System.currentTimeMillis() > 1464344308000L && System.currentTimeMillis() < 1483228800000L)
            {
            	// Runs only on first launch, inside the key-count block, and only when
            	// isAppturboInstalled is true and the clock lies between the two epoch-millisecond
            	// bounds; it replaces any existing balance.
            	editor.putInt(PREFS_COINS_AMOUNT, COINS_APPTURBO_PROMO);
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.msg_promo_activated_appturbo, COINS_APPTURBO_PROMO))
                       .setCancelable(true)
                       .setPositiveButton
                        (
                        	android.R.string.ok, 
	                        new DialogInterface.OnClickListener() 
	                        {
	                            public void onClick(DialogInterface dialog, int id) 
	                            {
	                                dialog.dismiss();
	                            }
	                        }
                        );
                
                AlertDialog alert = builder.create();
                // The dialog only informs: the coins are already in the editor, so dismissing it
                // changes nothing.
                alert.show();

        		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        		mTracker.enableAdvertisingIdCollection(true);
        		mTracker.send(new HitBuilders.EventBuilder().setCategory("promo").setAction("promo_appturbo_activated").build());
            }
            
            editor.apply();
        }
        
        // Each launch with a counter of 0 or more adds one, and the tenth counted launch shows the
        // prompt. For example, a stored 9 becomes 10, so the dialog appears and 10 is not stored;
        // a stored 3 becomes 4 and is saved.
        int rateMeCounter = prefs.getInt(PREFS_RATE_ME_COUNTER, 0);
    	if (rateMeCounter >= 0)
    	{
    		if (++rateMeCounter >= 10)
    		{
                // While this dialog is open the stored value stays as it was, and its buttons set
                // the next state. Rate and Don't ask store -1. Later, the back key or a failed
                // store launch cancel the dialog, and onCancel resets the counter to 0.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.preference_rate_summary)
                	   .setTitle(R.string.preference_rate_title)
                       .setCancelable(true)
                       .setPositiveButton
                        (
                        	android.R.string.ok, 
	                        new DialogInterface.OnClickListener() 
	                        {
	                            public void onClick(DialogInterface dialog, int id) 
	                            {
	                                // The market: scheme opens the store app's page for this
	                                // package; if no app handles it, startActivity throws and the
	                                // catch below runs.
	                                Uri uri = Uri.parse("market://details?id=it.b77.pianomasterfree");
	                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	                                
	                                // NO_HISTORY keeps the store page off the back stack, and
	                                // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task
	                                // instead of inside this one.
	                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
	                                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT | 
	                                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	                                          
	                                try 
	                                {
	                                    startActivity(goToMarket);
	                                } 
	                                catch (Exception e) 
	                                {
	                                	// Cancelling rather than dismissing routes through
	                                	// onCancel, which resets the counter to 0, so the user is
	                                	// asked again later; the early return skips the analytics
	                                	// event and the -1 write.
	                                	dialog.cancel();
	                                    Toast.makeText(PianoMasterActivity.this, 
	                                                   R.string.msg_iap_error_generic_google, Toast.LENGTH_SHORT).show();
	                                    return;
	                                }

                            		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
	                        		mTracker.enableAdvertisingIdCollection(true);
	                        		mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("click_rate").build());
	                            	
	                                Editor editor = prefs.edit();
	                                // -1 fails the rateMeCounter >= 0 test on every later launch,
	                                // so the prompt never returns.
	                                editor.putInt(PREFS_RATE_ME_COUNTER, -1);
	                                editor.apply();
	                                
	                                dialog.dismiss();
	                            }
	                        }
                        )
                        .setNeutralButton
                        (
                        	R.string.msg_later, 
                        	new DialogInterface.OnClickListener() 
                        	{ 
                        		public void onClick(DialogInterface dialog, int id) 
                        		{ 
                        			// Uses cancel, not dismiss, so onCancel resets the counter to
                        			// 0 and ten more launches are counted before the next prompt.
                        			dialog.cancel(); 
                        		} 
                        	}
						)
						.setNegativeButton
						(
							R.string.msg_dont_ask, 
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									Editor editor = prefs.edit();
									editor.putInt(PREFS_RATE_ME_COUNTER, -1);
									editor.apply();
									
									dialog.dismiss();
								}
							}
						)
						.setOnCancelListener
						(
							new OnCancelListener() 
							{
								public void onCancel(DialogInterface dialog) 
								{
									// Also reached by the back key, since the dialog is
									// cancelable.
									Editor editor = prefs.edit();
									editor.putInt(PREFS_RATE_ME_COUNTER, 0);
									editor.apply();
									
									dialog.dismiss();
								}
							}
						);
                
                AlertDialog alert = builder.create();
                alert.show();
    		}
    		else
    		{
                Editor editor = prefs.edit();
                editor.putInt(PREFS_RATE_ME_COUNTER, rateMeCounter);
                editor.apply();
    		}
    	}
    	
    	// Opened once for both unlock steps below and closed right after them.
    	DbAdapter db = new DbAdapter(getApplicationContext());
		db.open();
		
		// a pending promo flag removes ads and unlocks the full package
		if (prefs.getBoolean(PREFS_PROMO_ACTIVATED, false))
		{
			Editor editor = prefs.edit();
            editor.putBoolean(PREFS_PROMO_ACTIVATED, false);
            editor.putBoolean(PREFS_ADS_REMOVED, true);
            editor.apply();
            
			db.unlockPackage(PACKAGE_FULL);
		}
		
		// unlock the packages matching other installed Piano Master apps
		for (PackageInfo pi : getPackageManager().getInstalledPackages(0)) 
        {
        	// Skips any package whose signing certificate does not match this app's, so a matching
        	// package name alone unlocks nothing.
        	if (getPackageManager().checkSignatures(getPackageName(), pi.packageName) != PackageManager.SIGNATURE_MATCH)
        	{
        		continue;
        	}
        	// Each name is tested with its own if rather than else-if, and two names lead to the
        	// same package: both Christmas apps unlock PACKAGE_CHRISTMAS.
        	if (pi.packageName.equalsIgnoreCase("it.b77.pianomaster2"))
        	{
        		db.unlockPackage(PACKAGE_FULL);
        	}
        	if (pi.packageName.equalsIgnoreCase("it.b77.pianomasterbeethoven"))
        	{
        		db.unlockPackage(PACKAGE_BEETHOVEN);
        	}
        	if (pi.packageName.equalsIgnoreCase("it.b77.pianomasterchopin"))
        	{
        		db.unlockPackage(PACKAGE_CHOPIN);
        	}
        	if (pi.packageName.equalsIgnoreCase("it.b77.pianomasterchristmas2"))
        	{
        		db.unlockPackage(PACKAGE_CHRISTMAS);
        	}
        	if (pi.packageName.equalsIgnoreCase("it.b77.pianomasterchristmas"))
        	{
        		db.unlockPackage(PACKAGE_CHRISTMAS);
        	}
        	if (pi.packageName.equalsIgnoreCase("it.b77.pianomastermozart"))
        	{
        		db.unlockPackage(PACKAGE_MOZART);
        	}
        	if (pi.packageName.equalsIgnoreCase("it.b77.pianomasterworld"))
        	{
        		db.unlockPackage(PACKAGE_WORLD);
        	}
        }
		
		db.close();
		
    	// These lookups rely on R.layout.main having been set at the top of onCreate.
    	mBtnSettings = (Button) findViewById(R.id.btnSettings);
    	mBtnCoins = (Button) findViewById(R.id.btnCoins);
    	mBtnRateMe = (Button) findViewById(R.id.btnRateMe);
    	
        mViewLoading = findViewById(R.id.layLoading);
        mViewMain = findViewById(R.id.layMain);
        mProgress = (ProgressBar)findViewById(R.id.progressBar1);
        mProgress.setProgress(0);
        
        // SoundManager is reached through getInstance, so sounds can already be loaded when the
        // activity is created again; in that case the loading panel is skipped and no loader is
        // started at the end of onCreate.
        if (SoundManager.getInstance().isInitialized())
        {
        	mViewLoading.setVisibility(View.GONE);
        	mViewMain.setVisibility(View.VISIBLE);
        }
        else
        {
        	mViewLoading.setVisibility(View.VISIBLE);
        	mViewMain.setVisibility(View.GONE);	
        }
        
    	mBtnSettings.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Intent i = new Intent(PianoMasterActivity.this, SettingsTabActivity.class);
    			startActivity(i);
    		}
    	});
    	
    	mBtnCoins.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Intent i = new Intent(PianoMasterActivity.this, GetCoinsActivityAmazon.class);
    			startActivity(i);
    		}
    	});
    	
    	// Unlike the dialog's rate button, this one leaves PREFS_RATE_ME_COUNTER unchanged and
    	// sends the click_rate event even when the store could not be opened.
    	mBtnRateMe.setOnClickListener(new View.OnClickListener()
    	{
    	    public void onClick(View v) 
    	    {
                Uri uri = Uri.parse("market://details?id=it.b77.pianomasterfree");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT | 
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        
                try 
                {
                    startActivity(goToMarket);
                } 
                catch (Exception e) 
                {
                    Toast.makeText(PianoMasterActivity.this, 
                                   R.string.msg_iap_error_generic_google, Toast.LENGTH_SHORT).show();
                }
                    
        		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        		mTracker.enableAdvertisingIdCollection(true);
        		mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("click_rate").build());
    	    }
    	});
        
        // Every package image opens SongSelectionActivity with its PACKAGE_ id as the
        // KEY_SPECIAL_PACKAGE extra; whether the package is locked is not checked here.
        findViewById(R.id.img_special_full).setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
    		{
    	        Intent i = new Intent(PianoMasterActivity.this, SongSelectionActivity.class);
    	        i.putExtra(KEY_SPECIAL_PACKAGE, PACKAGE_FULL);
    	        startActivity(i);
    		}
    	});
        findViewById(R.id.img_special_beethoven).setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
    		{
    	        Intent i = new Intent(PianoMasterActivity.this, SongSelectionActivity.class);
    	        i.putExtra(KEY_SPECIAL_PACKAGE, PACKAGE_BEETHOVEN);
    	        startActivity(i);
    		}
    	});
        findViewById(R.id.img_special_chopin).setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
    		{
    	        Intent i = new Intent(PianoMasterActivity.this, SongSelectionActivity.class);
    	        i.putExtra(KEY_SPECIAL_PACKAGE, PACKAGE_CHOPIN);
    	        startActivity(i);
    		}
    	});
        findViewById(R.id.img_special_mozart).setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
    		{
    	        Intent i = new Intent(PianoMasterActivity.this, SongSelectionActivity.class);
    	        i.putExtra(KEY_SPECIAL_PACKAGE, PACKAGE_MOZART);
    	        startActivity(i);
    		}
    	});
        findViewById(R.id.img_special_world).setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
    		{
    	        Intent i = new Intent(PianoMasterActivity.this, SongSelectionActivity.class);
    	        i.putExtra(KEY_SPECIAL_PACKAGE, PACKAGE_WORLD);
    	        startActivity(i);
    		}
    	});
        findViewById(R.id.img_special_christmas).setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
    		{
    	        Intent i = new Intent(PianoMasterActivity.this, SongSelectionActivity.class);
    	        i.putExtra(KEY_SPECIAL_PACKAGE, PACKAGE_CHRISTMAS);
    	        startActivity(i);
    		}
    	});
        findViewById(R.id.img_special_film).setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
    		{
    			Intent i = new Intent(PianoMasterActivity.this, SongSelectionActivity.class); 
    			i.putExtra(KEY_SPECIAL_PACKAGE, PACKAGE_FILM);
    			startActivity(i);
    		}
    	});
        
        // Started last, after mViewLoading, mViewMain and mProgress are set; the constructor sets
        // soundLoading before start() runs.
        if (!SoundManager.getInstance().isInitialized()) new SoundInitTask().start();        
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        Chartboost.onStart(this);
        
		// Sent on every start, so returning from settings or a song list also records a view of
		// this screen.
		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
		mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Initial Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        Chartboost.onStop(this);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Paired with the resume calls in onResume, so the ad libraries pause and resume together
    	// with this activity.
    	AdColony.pause();
    	Chartboost.onPause(this);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	AdColony.resume(this);
    	Chartboost.onResume(this);
    	
    	// Retries loading if sounds are not ready and no loader of this activity is running.
    	if (!soundLoading && !SoundManager.getInstance().isInitialized()) new SoundInitTask().start();
    }
    
    /**
     * Returns true as soon as one of three listed package names is installed. Otherwise it returns
     * true only if some activity can handle a view intent for the check URI built below. Any
     * exception makes the result false.
     */
    public static boolean isAppturboInstalled(Context context)
    {
    	// The initial true is never returned as is: a package match returns directly, the intent
    	// query sets ret, and the catch sets it to false.
    	boolean ret = true;
    	
        try 
        {
	        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
	        
			for (PackageInfo pi : packages) 
			{
				// Package names are compared ignoring case.
				if (pi.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015") ||
					pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015") ||
					pi.packageName.equalsIgnoreCase("com.appturbo.appofthenight"))
				{
					return true;
				}
			}
	        
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        Uri uri = Uri.parse("appturbo://check");
	        intent.setData(uri);
	    	
	        // MATCH_DEFAULT_ONLY limits the query to activities that accept the DEFAULT category,
	        // the ones startActivity could launch for this intent; the intent is only queried,
	        // never started.
	        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        if (list.size() > 0) ret = true;
	        else ret = false;
        } 
        catch (Exception e) 
        {
        	Log.e("appturbo", e.getMessage());
        	ret = false;
        }
    	
        return ret;
    }
}
