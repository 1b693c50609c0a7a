/*
 * Builds a screen of ways to get coins: watching a rewarded video, a Facebook friend invite, a
 * return-to-play row, and Amazon in-app products listed with their store prices. Coin balances and
 * the ads-removed flag are kept in the "PMPrefs" shared preferences, under "CoinsAmount" and
 * "AdsRemoved". onCreate wires the list, adapter, video ad and purchasing listener; each onResume
 * rebuilds the fixed rows and sends asynchronous store requests whose answers reach
 * MyPurchasingListener, which inserts product rows, credits purchases and hides the wait screen.
 * myItemList backs the adapter and is changed by onResume, the store callbacks and the invite
 * callback, each followed by notifyDataSetChanged. The wait screen is toggled by the purchase,
 * video and product flows through setWaitScreen.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.chartboost.sdk.Chartboost;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The activity is also the rewarded video listener, so the ad callbacks below run on this instance
 * and update its loading and clicked flags and its wait screen.
 */
public class GetCoinsActivityAmazon extends Activity implements
        RewardedVideoAdListener {
    // Debug tag, for logging
    static final String TAG = "PianoMaster_IAP_Amazon";

    // SKU for our products, coins
    static final String SKU_COINS_PACK_1000 = "coins_pack_1000";
    /**
     * The coin pack SKUs are both keys into the product data map and the cases of the receipt
     * switches, which map them to 1000, 2000, 5000 and 10000 coins.
     */
    static final String SKU_COINS_PACK_2000 = "coins_pack_2000";
    static final String SKU_COINS_PACK_5000 = "coins_pack_5000";
    static final String SKU_COINS_PACK_10000 = "coins_pack_10000";

    // Buy premium mode in order to remove ads
    static final String SKU_REMOVE_ADS = "remove_ads";

    /**
     * Row type codes, stored in MyItem.mType; the click listener in onCreate picks an action by
     * matching these values.
     */
    private static final int ITEM_TYPE_IAB = 0;
    private static final int ITEM_TYPE_VIDEO_AD = 1;
    private static final int ITEM_TYPE_PROMO_CODE = 2;
    private static final int ITEM_TYPE_INVITE_FRIENDS = 3;
    private static final int ITEM_TYPE_PLAY = 4;

    /**
     * Coins credited per completed video; the same number fills the row title, the description and
     * the thank-you message, so changing it updates all three.
     */
    private static final int COINS_REWARDED_VIDEO = 40;

    // Receives the Amazon IAP responses
    private MyPurchasingListener mPurchasingListener;

    /**
     * Rows shown in the list; MyAdapter keeps a reference to this same list, so every change here
     * must be followed by notifyDataSetChanged to reach the screen.
     */
    private ArrayList<MyItem> myItemList;

    private MyAdapter myItemListAdapter;
    /**
     * Created in onCreate and paused, resumed and destroyed together with the activity lifecycle.
     */
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * True while a load request is outstanding; read and set under mLock in loadRewardedVideoAd
     * and cleared under mLock by the load result callbacks, so only one loadAd runs at a time.
     */
    private boolean mIsRewardedVideoLoading;
    /**
     * Set when the user taps the video row; while set, a finished load plays the video at once,
     * and close, failure or pause clear the wait screen and reset the flag.
     */
    private boolean mIsRewardedVideoClicked;
    /**
     * Guards mIsRewardedVideoLoading so the check-and-set in loadRewardedVideoAd cannot interleave
     * with a callback clearing it.
     */
    private final Object mLock = new Object();

    /**
     * Receives the activity results forwarded from onActivityResult, which is how the invite
     * dialog's callback gets its outcome.
     */
    CallbackManager callbackManager;

    //Amazon stuff
    private String amazonUserId;
    /**
     * Set from successful user data, purchase update and purchase responses, and reset to null
     * when user data fails.
     */
    private String amazonMarketplace;
    /**
     * Chosen once per onCreate; decides whether product rows are inserted at the top of the list
     * or after the fixed rows.
     */
    private boolean invertList;

    @Override
    protected void onResume() {
        // The ad and Chartboost resume calls run first, matching the pause calls in onPause.
        super.onResume();
        mRewardedVideoAd.resume();
        AdColony.resume(this);
        Chartboost.onResume(this);

        // The list stays hidden until a product data response, or the sandbox branch below, calls
        // setWaitScreen(false).
        setWaitScreen(true);
        SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);

        // onResume runs every time the activity returns to the foreground, so the list is rebuilt
        // from empty; otherwise rows, including the product rows re-added by each response, would
        // pile up.
        myItemList.clear();

        // Watch video ad
        myItemList.add(new MyItem(ITEM_TYPE_VIDEO_AD, getString(R.string.iap_watch_video_title, COINS_REWARDED_VIDEO),
                getString(R.string.iap_watch_video_description, COINS_REWARDED_VIDEO), null));

        // Invite friends
        try {
            // The invite row needs all three conditions; "LastInviteFriends" defaults to 0 when
            // never stored, so a first-time user passes the time test, and 604800000 ms is 7 × 24
            // × 3600 × 1000.
            if (FacebookSdk.isInitialized() &&
                    System.currentTimeMillis() - settings.getLong("LastInviteFriends", 0) > 604800000 && //7 days
                    AppInviteDialog.canShow()) {
                myItemList.add(new MyItem(ITEM_TYPE_INVITE_FRIENDS, getString(R.string.iap_invite_friends_title),
                        getString(R.string.iap_invite_friends_description), null));
            }
        } catch (Exception e) {
            // A failure here only skips the invite row: it is logged and sent as an analytics
            // error event, and the list continues with the Play row.
            Log.e("facebook_invite", "Error: " + e.getMessage());
            Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("error")
                    .setAction("facebook_add_invite_button")
                    .setLabel(e.getMessage())
                    .build());
        }

        // Play
        myItemList.add(new MyItem(ITEM_TYPE_PLAY, getString(R.string.iap_play_title),
                getString(R.string.iap_play_description), null));
        // Shows the fixed rows now; product rows arrive later through onProductDataResponse.
        myItemListAdapter.notifyDataSetChanged();

        // These requests are asynchronous; the responses are delivered
        // to the registered purchasing listener.
        if (PurchasingService.IS_SANDBOX_MODE) {
            // In sandbox mode no store request is sent, so no product response will hide the wait
            // screen; it is cleared here and the generic store error is shown.
            setWaitScreen(false);
            complainIAB("Sandbox Mode");
        } else {
            // User data and purchase updates are requested before product data, so receipts left
            // from earlier purchases are credited through onPurchaseUpdatesResponse.
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);

            // Formulate the list of SKUs we want to query
            Set<String> productSkus = new HashSet<>();
            // Only these five SKUs are queried; onProductDataResponse looks up each of them by
            // name in the returned map.
            productSkus.add(SKU_COINS_PACK_1000);
            productSkus.add(SKU_COINS_PACK_2000);
            productSkus.add(SKU_COINS_PACK_5000);
            productSkus.add(SKU_COINS_PACK_10000);
            productSkus.add(SKU_REMOVE_ADS);
            PurchasingService.getProductData(productSkus);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setWaitScreen, which looks up listView1 and screen_wait in
        // it.
        setContentView(R.layout.activity_get_coins);
        setWaitScreen(true);
        // Created before any invite dialog registers its callback against it.
        callbackManager = CallbackManager.Factory.create();
        Chartboost.onCreate(this);

        //Rewarded video ad
        mIsRewardedVideoLoading = false;
        mIsRewardedVideoClicked = false;
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is set before loading so the load result reaches this activity; the video
        // is preloaded so a later tap can show it at once.
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        //Amazon stuff
        mPurchasingListener = new MyPurchasingListener();
        // Registered in onCreate, before onResume sends its requests, so the responses have a
        // listener to reach.
        PurchasingService.registerListener(this.getApplicationContext(), mPurchasingListener);

        // Math.random() gives a value in [0, 1), so each order comes up about half the time.
        invertList = Math.random() < 0.5;

        // Populate list
        myItemList = new ArrayList<>();
        myItemListAdapter = new MyAdapter(this, myItemList);
        ListView lv = (ListView) findViewById(R.id.listView1);
        lv.setAdapter(myItemListAdapter);

        // Handle item clicks
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's type decides the action; store rows carry their SKU, the other rows
                // carry none.
                switch (myItemList.get(position).getType()) {
                    case ITEM_TYPE_IAB:
                        onBuyItemClicked(myItemList.get(position).getSKU());
                        break;
                    case ITEM_TYPE_VIDEO_AD:
                        onVideoAdClicked();
                        break;
                    case ITEM_TYPE_INVITE_FRIENDS:
                        onInviteFriendsClicked();
                        break;
                    case ITEM_TYPE_PROMO_CODE:
                        alert("Cick Promo code");
                        break;
                    case ITEM_TYPE_PLAY:
                        // The Play row simply closes this screen.
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * User clicked one of the in-app purchase items
     */
    private void onBuyItemClicked(String itemSKU) {
        // The wait screen stays up until onPurchaseResponse ends with setWaitScreen(false).
        setWaitScreen(true);
        Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("click_buy_start")
                .setLabel(itemSKU)
                .build());

        // Purchase the item with the given SKU
        RequestId requestId = PurchasingService.purchase(itemSKU);
        Log.d(TAG, "onBuyItemClicked: requestId (" + requestId + ")");
    }

    private void onInviteFriendsClicked() {
        // The tracker is final because the dialog's anonymous callback also sends events with it.
        final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("facebook_invite")
                .setLabel("invite_start")
                .build());

        // Checked again here because the row was added at onResume and the dialog may no longer be
        // showable when it is tapped.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/APP_LINK_ID")
                    .build();

            AppInviteDialog appInviteDialog = new AppInviteDialog(this);
            // The callback only fires if onActivityResult forwards results to callbackManager.
            appInviteDialog.registerCallback(callbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            Log.d("facebook_invite", "onSuccess");
                            mTracker.enableAdvertisingIdCollection(true);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_action")
                                    .setAction("facebook_invite")
                                    .setLabel("invite_complete")
                                    .build());

                            SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);

                            // Adds 100 coins to the stored balance, for example 250 becomes 350; a
                            // missing key counts as 0.
                            int coinsAmount = settings.getInt("CoinsAmount", 0) + 100;

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("CoinsAmount", coinsAmount);
                            // The timestamp restarts the 7-day window that onResume checks before
                            // offering the invite row again.
                            editor.putLong("LastInviteFriends", System.currentTimeMillis());
                            editor.apply();

                            alert(getString(R.string.msg_thank_you) + "\n" +
                                    getString(R.string.msg_coins_you_earned, 100));
                            // Removes the first invite row and stops, so the index loop never runs
                            // on after the removal shifts later rows down.
                            for(int i = 0; i < myItemList.size(); i++) {
                                if(myItemList.get(i).getType() == ITEM_TYPE_INVITE_FRIENDS) {
                                    myItemList.remove(i);
                                    myItemListAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            Log.d("facebook_invite", "onCancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.e("facebook_invite", "Error: " + e.getMessage());
                            Toast.makeText(GetCoinsActivityAmazon.this, R.string.msg_error_facebook, Toast.LENGTH_SHORT).show();
                            mTracker.enableAdvertisingIdCollection(true);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("error")
                                    .setAction("facebook_invite")
                                    .setLabel(e.getMessage())
                                    .build());
                        }
                    });
            appInviteDialog.show(content);
        }
        else {
            // When the dialog cannot show, the user gets the Facebook error toast and the failure
            // goes to analytics.
            Log.e("facebook_invite", "Error: Can't show dialog");
            Toast.makeText(GetCoinsActivityAmazon.this, R.string.msg_error_facebook, Toast.LENGTH_SHORT).show();
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("error")
                    .setAction("facebook_invite")
                    .setLabel("Can't show dialog")
                    .build());
        }
    }

    private void loadRewardedVideoAd() {
        // The flag check and set are done under the lock so two calls cannot both start a load.
        synchronized (mLock) {
            // Skips when a load is already running or an ad is ready; a tap made meanwhile is
            // served by onRewardedVideoAdLoaded.
            if (!mIsRewardedVideoLoading && !mRewardedVideoAd.isLoaded()) {
                Log.d("rewarded_video", "Loading rewarded video...");
                mIsRewardedVideoLoading = true;
                Bundle extras = new Bundle();
                // The extras bundle is attached for the AdMob adapter and the AdColony one is
                // built from the zone id set just before, so the zone must be set before build().
                extras.putBoolean("_noRefresh", true);
                AdColonyBundleBuilder.setZoneId(getString(R.string.adcolony_zone_id));
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                        .build();
                // The ad unit id comes from resources; the result arrives in
                // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
                mRewardedVideoAd.loadAd(getString(R.string.rewarded_ad_unit_id), adRequest);
            }
        }
    }

    private void onVideoAdClicked() {
        final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("rewarded_video")
                .setLabel("reward_start")
                .build());

        // Both branches set the clicked flag and show the wait screen: a ready ad is shown now,
        // otherwise a load is started and onRewardedVideoAdLoaded plays it when it arrives.
        if(mRewardedVideoAd.isLoaded()) {
            mIsRewardedVideoClicked = true;
            setWaitScreen(true);
            Log.d("rewarded_video", "call to show()");
            mRewardedVideoAd.show();
        }
        else {
            mIsRewardedVideoClicked = true;
            setWaitScreen(true);
            // If a load is already running this call does nothing, and that pending load's
            // callback plays the video.
            loadRewardedVideoAd();
        }
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Log.d("rewarded_video", "onRewarded");

        final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("rewarded_video")
                .setLabel("reward_complete")
                .build());

        SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);

        // Adds COINS_REWARDED_VIDEO to the balance, for example 100 becomes 140.
        int coinsAmount = settings.getInt("CoinsAmount", 0) + COINS_REWARDED_VIDEO;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("CoinsAmount", coinsAmount);
        editor.apply();

        alert(getString(R.string.msg_thank_you) + "\n" + getString(R.string.msg_coins_you_earned, COINS_REWARDED_VIDEO));
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("rewarded_video", "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("rewarded_video", "onRewardedVideoAdClosed");
        // The wait screen is only cleared if the user started the video; the flag is reset so
        // later callbacks do not act on it.
        if(mIsRewardedVideoClicked) {
            setWaitScreen(false);
            mIsRewardedVideoClicked = false;
        }
        // Preloads the next video so the next tap can show without waiting.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        synchronized(mLock) {
            // Clearing the flag lets a later loadRewardedVideoAd call retry.
            mIsRewardedVideoLoading = false;
        }
        // Only a load the user is waiting for shows a toast; a failed background preload is just
        // logged and reported.
        if(mIsRewardedVideoClicked) {
            setWaitScreen(false);
            mIsRewardedVideoClicked = false;
            Toast.makeText(this, R.string.msg_rewarded_video_error, Toast.LENGTH_SHORT).show();
        }
        Log.e("rewarded_video", "onRewardedVideoAdFailedToLoad errorCode " + errorCode);
        final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("error")
                .setAction("rewarded_video")
                .setLabel("Failed to load error " + errorCode)
                .build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        synchronized(mLock) {
            mIsRewardedVideoLoading = false;
        }
        Log.d("rewarded_video", "onRewardedVideoAdLoaded");
        // A tap made while loading is served here by playing at once.
        if(mIsRewardedVideoClicked) {
            Log.d("rewarded_video", "auto play onLoaded");
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("rewarded_video", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("rewarded_video", "onRewardedVideoStarted");
    }

    /**
     * Logs the detailed message but shows only the generic store error toast; it does not touch
     * the wait screen, which its callers handle.
     */
    void complainIAB(String errorMessage) {
        Log.e(TAG, "Error: " + errorMessage);
        Toast.makeText(this, R.string.msg_iap_error_generic_amazon, Toast.LENGTH_SHORT).show();

        final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("error")
                .setAction(TAG)
                .setLabel(errorMessage)
                .build());
    }

    void alert(String message) {
        // Dialogs are skipped when the activity is finishing, since there would be no live window
        // to show them in.
        if(!isFinishing()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setNeutralButton(android.R.string.ok, null);
            Log.d(TAG, "Showing alert dialog: " + message);
            bld.create().show();
        }
    }

    void setWaitScreen(boolean set) {
        // The list and the wait view are given opposite visibilities, so exactly one of them
        // shows.
        findViewById(R.id.listView1).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here delivers the invite dialog's outcome to the callback registered in
        // onInviteFriendsClicked.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        Chartboost.onStart(this);
        final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        // Each start sends one screen view hit named "GetCoins Screen".
        mTracker.setScreenName("GetCoins Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        // A pending video tap is dropped on pause so the list is visible again when the user
        // returns.
        if(mIsRewardedVideoClicked) {
            setWaitScreen(false);
            mIsRewardedVideoClicked = false;
        }
        // The video ad is paused before super.onPause, the mirror of onResume, which resumes it
        // after super.onResume.
        mRewardedVideoAd.pause();
        super.onPause();
        AdColony.pause();
        Chartboost.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the video ad before the activity is torn down.
        mRewardedVideoAd.destroy();
        Chartboost.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Chartboost.onStop(this);
    }

    @Override
    public void onBackPressed() {
        // Chartboost gets the back press first; when it reports handling it, the activity stays
        // open.
        if (Chartboost.onBackPressed()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Receives the four Amazon store responses; it reads and changes the outer activity's list,
     * adapter, preferences and wait screen.
     */
    private class MyPurchasingListener implements PurchasingListener {
        /**
         * This is the callback for {@link PurchasingService#getUserData}. When invoked, <code>onUserDataResponse</code> will
         * have the userId and marketplace from an Amazon user account.
         *
         * @param response <code>UserDataResponse</code>
         */
        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            final UserDataResponse.RequestStatus status = response.getRequestStatus();

            Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId()
                    + ") userIdRequestStatus: "
                    +  response.getRequestStatus()
                    +  ")");

            // Only SUCCESSFUL, FAILED and NOT_SUPPORTED are handled; any other status leaves the
            // stored user fields as they were.
            switch (status) {
                case SUCCESSFUL:
                    Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId()
                            + ", marketplace (" + response.getUserData().getMarketplace()
                            + ") ");

                    amazonUserId = response.getUserData().getUserId();
                    amazonMarketplace = response.getUserData().getMarketplace();
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    complainIAB("onUserDataResponse failed, status code is " + status);
                    // After a failure the stored user id and marketplace are reset to null.
                    amazonUserId = null;
                    amazonMarketplace = null;
                    break;
            }
        }

        /**
         * This is the callback for {@link PurchasingService#getProductData}. When invoked, <code>onProductDataResponse</code>
         * contains the product data of the valid SKUs, including their pricing, which is used to fill the item list.
         *
         * @param response <code>ProductDataResponse</code> contains a product data request's status.
         */
        @Override
        public void onProductDataResponse(final ProductDataResponse response) {

            final ProductDataResponse.RequestStatus status = response.getRequestStatus();

            Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

            switch (status) {
                case SUCCESSFUL:
                    Log.d(TAG,
                            "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                    // Unavailable SKUs are only counted in the log; they are simply missing from
                    // the product map, so the null checks below skip them.
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
                    // Every product row is inserted at the same index, so each insert lands before
                    // the previous one. Example: with video, invite and Play rows present and
                    // invertList true, pos is 3 and the rows end after Play; with false, pos is 0
                    // and they come first.
                    int pos = invertList ? myItemList.size() : 0;

                    //IAB
                    Product p = response.getProductData().get(SKU_COINS_PACK_10000);
                    if(p != null) {
                        myItemList.add(pos,
                                new MyItem(ITEM_TYPE_IAB,
                                        getString(R.string.iap_coin_pack_10000_title) + " - " + p.getPrice(),
                                        getString(R.string.iap_coin_pack_10000_description),
                                        SKU_COINS_PACK_10000));
                    }
                    p = response.getProductData().get(SKU_COINS_PACK_5000);
                    if(p != null) {
                        myItemList.add(pos,
                                new MyItem(ITEM_TYPE_IAB,
                                        getString(R.string.iap_coin_pack_5000_title) + " - " + p.getPrice(),
                                        getString(R.string.iap_coin_pack_5000_description),
                                        SKU_COINS_PACK_5000));
                    }
                    p = response.getProductData().get(SKU_COINS_PACK_2000);
                    if(p != null) {
                        myItemList.add(pos,
                                new MyItem(ITEM_TYPE_IAB,
                                        getString(R.string.iap_coin_pack_2000_title) + " - " + p.getPrice(),
                                        getString(R.string.iap_coin_pack_2000_description),
                                        SKU_COINS_PACK_2000));
                    }
                    p = response.getProductData().get(SKU_COINS_PACK_1000);
                    if(p != null) {
                        myItemList.add(pos,
                                new MyItem(ITEM_TYPE_IAB,
                                        getString(R.string.iap_coin_pack_1000_title) + " - " + p.getPrice(),
                                        getString(R.string.iap_coin_pack_1000_description),
                                        SKU_COINS_PACK_1000));
                    }

                    SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);
                    // Remove-ads is only offered while "AdsRemoved" is not yet set.
                    if(!settings.getBoolean("AdsRemoved", false)) {
                        p = response.getProductData().get(SKU_REMOVE_ADS);
                        if(p != null) {
                            myItemList.add(pos,
                                    new MyItem(ITEM_TYPE_IAB,
                                            getString(R.string.iap_remove_ads_title) + " - " + p.getPrice(),
                                            getString(R.string.iap_remove_ads_description),
                                            SKU_REMOVE_ADS));
                        }
                    }

                    myItemListAdapter.notifyDataSetChanged();

                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    // fail gracefully
                    complainIAB("onProductDataResponse failed, status code is " + status);
                    break;
            }

            // The wait screen is cleared for every status, so a failed query still shows the fixed
            // rows.
            setWaitScreen(false);
        }

        /**
         * This includes the receipts and revocation date.
         *
         *
         * {@link PurchasingService#getPurchaseUpdates} for getting all receipts as a sync operation. Initiated by a call
         * to the <code>getPurchaseUpdates</code> API.
         *
         * <code>onPurchaseUpdateResponse</code> is called to retrieve a user's receipts, or errors.  You should use this to
         * handle  prior purchases for a returning user, and for any refunded or canceled purchases.
         *
         * @param response <code>PurchaseUpdatesResponse</code> will contain an updated list of user purchases and refunds.
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            Log.d(TAG,
                    "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                            + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                            + ") userId (" + response.getUserData().getUserId()
                            + ")");

            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

            switch (status) {

                case SUCCESSFUL:
                    // On success the user fields are taken from this response as well.
                    amazonUserId = response.getUserData().getUserId();
                    amazonMarketplace = response.getUserData().getMarketplace();
                    // Each non-canceled receipt is credited and then reported as fulfilled;
                    // canceled receipts are neither credited nor reported.
                    for (final Receipt receipt : response.getReceipts()) {
                        // You should record the transaction and provide durable content to user here.
                        // You should check cancel and refund date for revocation.
                        //
                        // If the receipt is fulfilled, immediately notify Amazon.

                        // A receipt may be marked canceled if it was refunded or canceled by Amazon customer service.
                        // Canceled receipts should never be notified as FULFILLED.
                        if (!receipt.isCanceled()) {
                            // SKUs outside the four coin packs leave coinsGained at 0, so no coins
                            // are added for them.
                            int coinsGained = 0;
                            switch (receipt.getSku()) {
                                case SKU_COINS_PACK_1000:
                                    coinsGained = 1000;
                                    break;
                                case SKU_COINS_PACK_2000:
                                    coinsGained = 2000;
                                    break;
                                case SKU_COINS_PACK_5000:
                                    coinsGained = 5000;
                                    break;
                                case SKU_COINS_PACK_10000:
                                    coinsGained = 10000;
                                    break;
                            }
                            // The pack's coins are added to the stored balance, for example 300
                            // plus the 2000 pack gives 2300, then a thank-you alert is shown.
                            if (coinsGained > 0) {
                                SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);

                                int coinsAmount = settings.getInt("CoinsAmount", 0) + coinsGained;

                                settings.edit().putInt("CoinsAmount", coinsAmount).apply();

                                Log.d(TAG, "Consumption successful. Provisioning.");
                                final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
                                mTracker.enableAdvertisingIdCollection(true);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("ui_action")
                                        .setAction("click_buy_complete")
                                        .setLabel(receipt.getSku())
                                        .build());

                                alert(getString(R.string.msg_thank_you) + "\n" +
                                        getString(R.string.msg_coins_you_earned, coinsGained));
                            }

                            SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);
                            // Remove-ads takes effect once; when "AdsRemoved" is already true the
                            // receipt is still reported as fulfilled below but shows no alert.
                            if(!settings.getBoolean("AdsRemoved", false) && receipt.getSku().equals(SKU_REMOVE_ADS)) {
                                alert(getString(R.string.msg_thank_you) + "\n" +
                                        getString(R.string.msg_remove_ads_confirmation));
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("AdsRemoved", true);
                                editor.apply();

                                Log.d(TAG, "User is PREMIUM");

                                final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
                                mTracker.enableAdvertisingIdCollection(true);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("ui_action")
                                        .setAction("click_buy_complete")
                                        .setLabel(receipt.getSku())
                                        .build());

                                // SKU_REMOVE_ADS.equals is called on the constant because
                                // non-store rows have a null SKU; the first matching row is
                                // removed and the loop stops.
                                for (int p = 0; p < myItemList.size(); p++) {
                                    if (SKU_REMOVE_ADS.equals(myItemList.get(p).getSKU())) {
                                        myItemList.remove(p);
                                        myItemListAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }

                            // Fulfillment is reported for every non-canceled receipt, whatever its
                            // SKU.
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                    }

                    // If hasMore is true, the full request has not been satisfied and this app should
                    // call getPurchaseUpdates again.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    // fail gracefully
                    complainIAB("onPurchaseUpdatesResponse failed, status code is " + status);
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            // The request id, user id and status are read first for the log line below.
            final String requestId = response.getRequestId().toString();
            final String userId = response.getUserData().getUserId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
                    + ") userId (" + userId
                    + ") purchaseRequestStatus (" + status
                    + ")");

            switch (status) {

                case SUCCESSFUL:

                    // The same crediting steps as onPurchaseUpdatesResponse are applied to the
                    // single receipt of a new purchase.
                    final Receipt receipt = response.getReceipt();
                    amazonUserId = response.getUserData().getUserId();
                    amazonMarketplace = response.getUserData().getMarketplace();
                    Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

                    // You can verify the receipt and fulfill the purchase here.
                    if (!receipt.isCanceled()) {
                        // purchase valid
                        int coinsGained = 0;
                        // Maps the coin pack SKU to its coin count; remove-ads and unknown SKUs
                        // stay at 0.
                        switch (receipt.getSku()) {
                            case SKU_COINS_PACK_1000:
                                coinsGained = 1000;
                                break;
                            case SKU_COINS_PACK_2000:
                                coinsGained = 2000;
                                break;
                            case SKU_COINS_PACK_5000:
                                coinsGained = 5000;
                                break;
                            case SKU_COINS_PACK_10000:
                                coinsGained = 10000;
                                break;
                        }
                        // Example: a 5000 pack on a balance of 120 stores 5120.
                        if (coinsGained > 0) {
                            SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);

                            int coinsAmount = settings.getInt("CoinsAmount", 0) + coinsGained;

                            settings.edit().putInt("CoinsAmount", coinsAmount).apply();

                            Log.d(TAG, "Consumption successful. Provisioning.");
                            final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
                            mTracker.enableAdvertisingIdCollection(true);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_action")
                                    .setAction("click_buy_complete")
                                    .setLabel(receipt.getSku())
                                    .build());

                            alert(getString(R.string.msg_thank_you) + "\n" +
                                    getString(R.string.msg_coins_you_earned, coinsGained));
                        }

                        SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);
                        // Sets "AdsRemoved" and removes the remove-ads row, but only if the flag
                        // was not already set.
                        if(!settings.getBoolean("AdsRemoved", false) && receipt.getSku().equals(SKU_REMOVE_ADS)) {
                            alert(getString(R.string.msg_thank_you) + "\n" +
                                    getString(R.string.msg_remove_ads_confirmation));
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("AdsRemoved", true);
                            editor.apply();

                            Log.d(TAG, "User is PREMIUM");

                            final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
                            mTracker.enableAdvertisingIdCollection(true);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_action")
                                    .setAction("click_buy_complete")
                                    .setLabel(receipt.getSku())
                                    .build());

                            // Matching on the constant side keeps rows with a null SKU from
                            // throwing.
                            for(int p = 0; p < myItemList.size(); p++) {
                                if(SKU_REMOVE_ADS.equals(myItemList.get(p).getSKU())) {
                                    myItemList.remove(p);
                                    myItemListAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }

                        // The receipt is reported as fulfilled after crediting, for every
                        // non-canceled receipt.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    }
                    break;

                case ALREADY_PURCHASED:

                    // This should never be called with Consumable items or when your game is managing
                    // an inventory list.
                    Log.d(TAG, "onPurchaseResponse: already purchased. Should never be called. Update status.");

                    // The receipt may be null in this case, so it is checked before its SKU is
                    // read.
                    final Receipt receipt2 = response.getReceipt();

                    // Check premium
                    SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);
                    // An already-owned remove-ads purchase still turns on "AdsRemoved" and removes
                    // the row; coin packs are not credited in this branch.
                    if(!settings.getBoolean("AdsRemoved", false) && receipt2 != null &&  receipt2.getSku().equals(SKU_REMOVE_ADS)) {
                        alert(getString(R.string.msg_thank_you) + "\n" +
                                getString(R.string.msg_remove_ads_confirmation));
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("AdsRemoved", true);
                        editor.apply();

                        Log.d(TAG, "User is PREMIUM");

                        final Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
                        mTracker.enableAdvertisingIdCollection(true);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setAction("click_buy_complete")
                                .setLabel(receipt2.getSku())
                                .build());

                        for(int p = 0; p < myItemList.size(); p++) {
                            if(SKU_REMOVE_ADS.equals(myItemList.get(p).getSKU())) {
                                myItemList.remove(p);
                                myItemListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;

                // An invalid SKU gets the same generic error handling as FAILED and NOT_SUPPORTED,
                // kept as its own case.
                case INVALID_SKU:
                    // fail gracefully
                    complainIAB("onPurchaseResponse failed, status code is " + status);
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    // fail gracefully
                    complainIAB("onPurchaseResponse failed, status code is " + status);
                    break;
            }
            // The wait screen raised by onBuyItemClicked is cleared for every purchase status.
            setWaitScreen(false);
        }
    }

    /**
     * One row of the list; mSKU is null for every row that is not a store product.
     */
    private class MyItem {
        private int mType;
        private String mTitle;
        private String mDescription;
        private String mSKU;

        /**
         * Fields are set only here and have no setters, so a row's content never changes after it
         * is added.
         */
        public MyItem(int type, String title, String description, String SKU) {
            mType = type;
            mTitle = title;
            mDescription = description;
            mSKU = SKU;
        }

        public String getTitle() { return mTitle; }
        public String getDescription() { return mDescription; }
        public int getType() { return mType; }
        public String getSKU() { return mSKU; }
    }

    /**
     * Shows myItemList through the platform's two-line list layout, title on top and description
     * below.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<MyItem> itemList;

        public MyAdapter(Context context, ArrayList<MyItem> itemList) {
            this.context = context;
            // Keeps the caller's list itself, so notifyDataSetChanged on changes to myItemList
            // refreshes this adapter.
            this.itemList = itemList;
        }

        public int getCount() {
            return itemList.size();
        }

        public Object getItem(int position) {
            return itemList.get(position);
        }

        public long getItemId(int position) {
            // Returns 0 for every position; the click listener works from the position, not from
            // ids.
            return 0;
        }

        // Create a View to display the data at specified position in itemList
        public View getView(int position, View convertView, ViewGroup parent) {
            TwoLineListItem twoLineListItem;

            // A recycled row is reused as is; a new one is inflated from the built-in two-line
            // layout without a parent.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                twoLineListItem = (TwoLineListItem) inflater.inflate(
                        android.R.layout.simple_list_item_2, null);
            } else {
                twoLineListItem = (TwoLineListItem) convertView;
            }

            TextView text1 = twoLineListItem.getText1();
            TextView text2 = twoLineListItem.getText2();

            // The text is set on every call because a recycled view still holds the texts of its
            // previous row.
            text1.setText(itemList.get(position).getTitle());
            text2.setText(itemList.get(position).getDescription());

            return twoLineListItem;
        }
    }
}
