/*
 * Shows a horizontally scrolling list of song cards and routes a tap either straight to
 * PlayLevelSelectionActivity or, for a locked song, to an unlock dialog. Each card carries its
 * SongInformation as the view tag and its song id as the view id. A locked song can be unlocked
 * with coins kept in the "PMPrefs" preferences, by watching a rewarded ad, or by buying a package
 * through BillingHelper. The rewarded-ad flow shares three fields between clickRewardedAd and the
 * ad callbacks: the loaded ad, the chosen song and whether the reward was earned. mLastSongId
 * links startPlayLevelSelection to onResume, which redraws that one card's ratings from the
 * database when the user returns.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * The activity itself is the click listener for every song card, and it tells cards apart by their
 * tags.
 */
public class SongSelectionActivity extends Activity implements View.OnClickListener {

	/**
	 * Key for the horizontal scroll offset; it is written in onSaveInstanceState and read by
	 * LoadSongsTask once the cards have been queued again.
	 */
	private static final String KEY_SONG_SCROLL_X = "song_scroll_x";

	// Rewarded Ad stuff - Start
	private RewardedAdLoadCallback mRewardedAdLoadCallback;
	/**
	 * Null until a load succeeds, and set back to null after a failed show or a dismissal without
	 * a reward, so AdsHelper.showRewardedAd may be handed null.
	 */
	private RewardedAd mRewardedAd;
	/**
	 * Set by the reward listener during playback and read in onAdDismissedFullScreenContent;
	 * clickRewardedAd clears it first so that an earlier reward cannot carry over.
	 */
	private boolean mUserEarnedReward;
	/**
	 * Song chosen when the ad was requested; it is opened after dismissal only if the reward was
	 * earned.
	 */
	SongInformation mRewardedAdSongInformation;
	// Rewarded Ad stuff - End

	// Billing Stuff - Start
	private BillingHelper mBillingHelper;
	// Billing Stuff - End

	private int mLastSongId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.songselection);

		// Cards are built on a background thread and added through runOnUiThread, so the list may
		// still be filling while the rest of onCreate runs.
		new LoadSongsTask(savedInstanceState).start();

		// Rewarded Ad stuff - Start
		mLastSongId = -1;
		mUserEarnedReward = false;
		mRewardedAd = null;
		mRewardedAdSongInformation = null;

		// One callback object serves every load request made here, so each reload (after a failed
		// show, after a dismissal without a reward, or in onResume) attaches the same full-screen
		// callback to the new ad.
		mRewardedAdLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(RewardedAd rewardedAd) {
				mRewardedAd = rewardedAd;
				Log.i("rewarded_ad", "onAdLoaded");

				mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						Log.e("rewarded_ad", "onAdFailedToShowFullScreenContent\n"+adError.toString());
						// A failed show drops the current ad and requests a fresh one straight
						// away.
						Toast.makeText(SongSelectionActivity.this, R.string.msg_rewarded_video_error, Toast.LENGTH_SHORT).show();

						// Reload Rewarded Ad for next time
						mRewardedAd = null;
						AdsHelper.createAndLoadRewardedAd(mRewardedAdLoadCallback, SongSelectionActivity.this);
					}
					
					@Override
					public void onAdDismissedFullScreenContent() {
						Log.d("rewarded_ad", "onAdDismissedFullScreenContent");
						// When the reward was earned, the stored song opens and the flag is
						// cleared; the ad reference is kept here, and the next onResume requests a
						// new load.
						if (mUserEarnedReward) {
							startPlayLevelSelection(mRewardedAdSongInformation);
							mUserEarnedReward = false;
						} else {
							// Reload Rewarded Ad for next time
							mRewardedAd = null;
							AdsHelper.createAndLoadRewardedAd(mRewardedAdLoadCallback, SongSelectionActivity.this);	
						}
					}
					
				});
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.d("rewarded_ad", "onAdFailedToLoad\n"+loadAdError.toString());
				// A failed load leaves no ad; the next attempt comes in a later onResume or after
				// a failed show.
				mRewardedAd = null;
			}
		};
		// A load is requested here and also in every onResume.
		AdsHelper.createAndLoadRewardedAd(mRewardedAdLoadCallback, this);
		// Rewarded Ad stuff - End

		// Banner Ad stuff
		AdsHelper.showBannerAd(getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"), (AdView)findViewById(R.id.ad), this);

		// Billing stuff
		mBillingHelper = new BillingHelper();

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// special onclicklisteners
		findViewById(R.id.btn_scroll_left).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.song_scroll_view);
				// Each arrow scrolls by half the visible width; for example, a 1080 px wide view
				// moves 540 px, and the left arrow uses the negative offset.
				hsv.smoothScrollBy(-hsv.getWidth()/2, 0);
			}
		});
		
		findViewById(R.id.btn_scroll_right).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.song_scroll_view);
				hsv.smoothScrollBy(hsv.getWidth()/2, 0);
			}
		});

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View v) {
				finish();		
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Every card's tag is its SongInformation, set in LoadSongsTask; spacer views get no
		// listener, so they never reach this method.
		final SongInformation tag = ((SongInformation)v.getTag());
		// Check if the user is trying to play a locked song
		if (tag.songLocked){
			// Starts the billing connection so product prices can load for a later dialog; the
			// dialog built below uses whatever product details are already available.
			if ((!mBillingHelper.isLoading()) && (!mBillingHelper.isReady())) {
				mBillingHelper.tryConnectQueryAndRestore(this);
			}
			
			// check how many coins does it cost to unlock the song
			int buyCost = getResources().getIntArray(R.array.difficulty_buy_coins)[tag.songDifficulty];
			final SharedPreferences prefs = getSharedPreferences("PMPrefs", Context.MODE_PRIVATE);
			// The balance defaults to 0 when nothing has been stored yet.
			final int coins = prefs.getInt("CoinsAmount", 0);
			// Example: a cost of 50 with 30 coins opens the three-option dialog; a cost of 30 with
			// 50 coins opens the confirm dialog and leaves 20 coins after purchase.
			if (buyCost > coins) {
				// Not enough coins

				String[] packagePurchase = getResources().getStringArray(R.array.msg_buy_package);
				// Package id from the launching intent; it indexes msg_buy_package and is the
				// product offered as option 1, while id 7 is offered as the full version.
				int originalPackage = getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package");
				ProductDetails originalProductDetails = mBillingHelper.getPackageProductDetails(originalPackage);
				// When a product detail is null, no price is appended and the entry shows only its
				// label.
				ProductDetails fullVersionProductDetails = mBillingHelper.getPackageProductDetails(7);
				
				// Show options
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.msg_song_locked))
				.setCancelable( true )
				.setItems(new CharSequence[]{
					getString(R.string.msg_watch_rewarded_ad),
					packagePurchase[originalPackage] + (originalProductDetails == null? "" : " "+originalProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()),
					packagePurchase[7] + (fullVersionProductDetails == null? "" : " "+fullVersionProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice())
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the item position and follows the array order above: 0 watches
						// the ad, 1 buys this package, 2 buys the full version.
						switch(which) {
							case 0:
								// Watch Ad
								clickRewardedAd(tag);
								break;
								
							case 1:
								// Buy Package
								clickBuyPackage(originalPackage);
								break;

							case 2:
								// Buy Full Version
								clickBuyPackage(7);
								break;
						}
					}
				})

				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Enough coins
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format(getString(R.string.msg_coins_buy_for), buyCost))
				.setCancelable( true )
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// On confirm, the tag is marked unlocked and the unlock is saved under the
					// card's view id, which equals the song id. The stored balance becomes the
					// coins read at tap time minus the cost, and the lock icon is hidden. The song
					// is not opened here; a further tap does that.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// unlock the song
						tag.songLocked = false;
						
						DbAdapter dba = new DbAdapter(getApplicationContext());
						dba.open();
						dba.unlockSong(v.getId());
						dba.close();
						
						dialog.dismiss();
						
						// subtract coins
						prefs.edit().putInt("CoinsAmount", coins-buyCost).apply();
						
						// update icon + tag
						v.findViewById(R.id.ico_status).setVisibility(View.GONE);
						((SongInformation)v.getTag()).songLocked = false;
						
						// dismiss dialog
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				final AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		} else {
			// Song Already Unlocked
			startPlayLevelSelection((SongInformation)v.getTag());
		}
	}

	/**
	 * Records the song id so onResume can refresh this card's ratings on return. It forwards the
	 * song's id, name, author and the incoming package extra to the level selection screen.
	 */
	private void startPlayLevelSelection(SongInformation tag) {
		mLastSongId = tag.songId;
		final Intent intent = new Intent(this, PlayLevelSelectionActivity.class);
		intent.putExtra("it.b77.pianomasterfree.song_id"		, tag.songId);
		intent.putExtra("it.b77.pianomasterfree.song_name"	, tag.songName);
		intent.putExtra("it.b77.pianomasterfree.song_author"	, tag.songAuthor);
		intent.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the horizontal offset is saved; the cards themselves are rebuilt by LoadSongsTask
		// when the activity is recreated.
		outState.putInt(KEY_SONG_SCROLL_X, ((HorizontalScrollView)findViewById( R.id.song_scroll_view )).getScrollX());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Starts sound loading only if it is neither finished nor in progress, and logs an
		// analytics event whenever that happens.
		if (!SoundManager.getInstance().isInitialized() && !SoundManager.getInstance().isLoading()) {
			SoundManager.getInstance().initAsync( getApplicationContext(), null );
			
			Bundle eventBundle = new Bundle();
			FirebaseAnalytics.getInstance(this).logEvent("soundmanager_not_initialized", eventBundle);
		}

		// Billing stuff
		if ((!mBillingHelper.isLoading()) && (!mBillingHelper.isReady())) {
			// not loading and not ready, then try to first connect to the play store
			mBillingHelper.tryConnectQueryAndRestore(this);
		}

		// Rewarded Ad stuff
		AdsHelper.createAndLoadRewardedAd(mRewardedAdLoadCallback, this);

		// check if a song was just been played to update its rating ...
		if (mLastSongId >= 0) {
			// Looks up the card by its view id, which equals the song id; the result is null if
			// the card has not been added yet, and then nothing is refreshed.
			View singleSong = findViewById( mLastSongId );
			if (singleSong != null) {
				
				TypedArray ratingColorsArray = getResources().obtainTypedArray(R.array.rating_color);
				String[]ratings = getResources().getStringArray(R.array.rating);

				// get ratings from DB
				DbAdapter dba = new DbAdapter(getApplicationContext());
				dba.open();
				// Ratings are indexed by difficulty: index 2 fills txtScores0, 0 fills txtScores1
				// and 1 fills txtScores2, the same mapping LoadSongsTask uses. A negative value
				// shows "-" in the colour at index 0; otherwise, for example, rating 3 shows
				// ratings[3] in rating_color[3].
				int[] songRatings = dba.getRatings(mLastSongId);
				TextView ratingTextView;
				int rating;

				// go through all the various difficulties rating and update the text

				ratingTextView = (TextView)singleSong.findViewById(R.id.txtScores0);
				rating = songRatings[2];
				if(rating < 0) {
					ratingTextView.setText("-");
					ratingTextView.setTextColor(ratingColorsArray.getColor(0, 0));
				} else {
					ratingTextView.setText(ratings[rating]);
					ratingTextView.setTextColor(ratingColorsArray.getColor(rating, 0));
				}
				
				ratingTextView = (TextView)singleSong.findViewById(R.id.txtScores1);
				rating = songRatings[0];
				if(rating < 0) {
					ratingTextView.setText("-");
					ratingTextView.setTextColor(ratingColorsArray.getColor(0, 0));
				} else {
					ratingTextView.setText(ratings[rating]);
					ratingTextView.setTextColor(ratingColorsArray.getColor(rating, 0));
				}
				
				ratingTextView = (TextView)singleSong.findViewById(R.id.txtScores2);
				rating = songRatings[1];
				if(rating < 0) {
					ratingTextView.setText("-");
					ratingTextView.setTextColor(ratingColorsArray.getColor(0, 0));
				} else {
					ratingTextView.setText(ratings[rating]);
					ratingTextView.setTextColor(ratingColorsArray.getColor(rating, 0));
				}

				// cleanup
				dba.close();
				ratingColorsArray.recycle();
			}
		}
		// Cleared on every resume, so the refresh runs once for each launch of a song.
		mLastSongId = -1;
	}

	// Rewarded Ad

	private void clickRewardedAd(SongInformation songInformation) {
		// Cleared before showing, so only a reward earned during this ad opens the song.
		mUserEarnedReward = false;
		mRewardedAdSongInformation = songInformation;

		// A false result counts as a failure to show: a toast appears, the ad is dropped and a new
		// load is requested.
		if (!AdsHelper.showRewardedAd(mRewardedAd, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem reward) {
				Log.d("rewarded_ad", "onUserEarnedReward");
				mUserEarnedReward = true;
			}
		}, this)) {
			// Something went wrong
			Toast.makeText(this, R.string.msg_rewarded_video_error, Toast.LENGTH_SHORT).show();

			// Reload Rewarded Ad for next time
			mRewardedAd = null;
			AdsHelper.createAndLoadRewardedAd(mRewardedAdLoadCallback, this);
		}
	}


	// Billing stuff

	private void clickBuyPackage(int packageDatabaseId) {
		// Only the SUCCESS, USER_CANCEL and FAIL codes are handled; any other code does nothing.
		mBillingHelper.buyAndUnlockPackage(packageDatabaseId, this, new BillingHelperSimplifiedPurchaseListener() {

			// Called when the whole purchase process has finished
			@Override
			void onPurchaseProcessCompleted(final BillingHelper.SimplifiedPurchaseListenerResponseCode responseCode) {
				if (responseCode == BillingHelper.SimplifiedPurchaseListenerResponseCode.SUCCESS) {
					// After any successful purchase, unlockSongs marks every listed card as
					// unlocked, whichever package was bought.
					unlockSongs();
				} else if (responseCode == BillingHelper.SimplifiedPurchaseListenerResponseCode.USER_CANCEL) {
					// User canceled the purchase, so remain silent
				} else if (responseCode == BillingHelper.SimplifiedPurchaseListenerResponseCode.FAIL) {
					// Something went wrong
					Toast.makeText(SongSelectionActivity.this, R.string.msg_billing_error_generic, Toast.LENGTH_SHORT).show();
					// After a failure, the billing connection is restarted only if it is neither
					// loading nor ready.
					if ((!mBillingHelper.isLoading()) && (!mBillingHelper.isReady())) {
						// not loading and not ready, then try to first connect to the play store
						mBillingHelper.tryConnectQueryAndRestore(SongSelectionActivity.this);
					}
				}
			}

		});
	}

	private void unlockSongs() {
		LinearLayout songList = (LinearLayout) findViewById(R.id.song_list);
		// Spacer TextViews between cards have no ico_status view and no tag, which is why both
		// lookups are null-checked.
		for(int c=0; c<songList.getChildCount(); c++) {
			View v = songList.getChildAt(c);
			// try to remove lock icon
			View viewStatusIco = v.findViewById(R.id.ico_status);
			if (viewStatusIco != null)
				viewStatusIco.setVisibility(View.GONE);

			// update tags
			SongInformation si = (SongInformation)v.getTag();
			if (si != null)
				si.songLocked = false;
		}
			
		// Remove Ad
		findViewById(R.id.ad).setVisibility(View.INVISIBLE);

		// Thank you message
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The banner is made INVISIBLE, so it keeps its space in the layout, and then the
		// thank-you dialog is shown.
		builder.setMessage(R.string.msg_thank_you)
		.setCancelable( true )
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the billing connection before the activity is torn down.
		mBillingHelper.disconnect();
		
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Reapplies the immersive fullscreen flags each time the window regains focus, for example
		// after one of the dialogs closes.
		if (hasFocus)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	// Loads the songs on a background thread and adds their views on the UI thread
	
	private class LoadSongsTask extends Thread {
		
		/**
		 * Non-null only when the activity is being recreated; it is used to restore the scroll
		 * offset after all cards are queued.
		 */
		private Bundle savedInstanceState;
		
		LoadSongsTask(Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
		}
		
	    @Override
	    public void run() {
	    	// Which songs are listed depends on the package extra passed by the launching
	    	// activity.
	    	List<SongInformation> songs = SongInformation.getSongsInformationList(getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"), SongSelectionActivity.this);
			
			TypedArray ratingColorsArray = getResources().obtainTypedArray(R.array.rating_color);
			TypedArray difficultyColorsArray = getResources().obtainTypedArray(R.array.difficulty_color);
			final String[] difficultyNames = getResources().getStringArray(R.array.difficulties);
			String[]ratings = getResources().getStringArray(R.array.rating);
			
			final LinearLayout songList = (LinearLayout)findViewById(R.id.song_list);

			for(final SongInformation song : songs) {
				// An empty padded TextView goes before every card except the first, found by
				// reference comparison with songs.get(0).
				if (song != songs.get(0)) {
					// create spacing text view
					final TextView spaceTextView = new TextView(getApplicationContext());
					spaceTextView.setPadding(10, 0, 0, 0);
					runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	songList.addView(spaceTextView);
			            }
		            });
				}

				// Each card is inflated and filled on this thread and only its addView is posted,
				// so the posts run on the UI thread in list order, with each spacer before its
				// card.
				final View songView = SongSelectionActivity.this.getLayoutInflater().inflate(R.layout.song_presentation, null);

				// set id and associate tag
				songView.setId( song.songId );
				songView.setTag( song );

				// attach song info
				((TextView)songView.findViewById(R.id.txtTitle)).setText( song.songName );

				// lock icon
				ImageView iconStatus = (ImageView) songView.findViewById(R.id.ico_status);
				if (song.songLocked)
					iconStatus.setImageResource(R.drawable.icon_lock);
				else if (song.songNew)
					iconStatus.setImageResource(R.drawable.icon_new);
				else
					iconStatus.setVisibility(View.GONE);

				((TextView)songView.findViewById(R.id.txtAuthor)).setText( song.songAuthor );

				// Turns the duration in seconds into m:ss; for example, 125 gives "2" and "5", and
				// the seconds are padded to give "2:05".
				String durationStr=Integer.toString(song.songDuration / 60);
				String secondsStr=Integer.toString(song.songDuration % 60);
				if(secondsStr.length()<2) secondsStr="0"+secondsStr;
				durationStr+=":"+secondsStr;
				((TextView)songView.findViewById(R.id.txtDuration)).setText( durationStr );
				((TextView)songView.findViewById(R.id.txtDifficulty)).setText( difficultyNames[song.songDifficulty]);
				((GradientDrawable)songView.findViewById(R.id.backgroundDifficulty).getBackground()).setColor(difficultyColorsArray.getColor(song.songDifficulty, 0));
				
				TextView ratingTextView;
				int rating;
				
				// go through all the various difficulties rating and update the text
				ratingTextView = (TextView)songView.findViewById(R.id.txtScores0);
				// Same index-to-view mapping as in onResume: ratings 2, 0 and 1 fill txtScores0,
				// txtScores1 and txtScores2, with "-" for negative values.
				rating = song.songRatings[2];
				if(rating < 0) {
					ratingTextView.setText("-");
					ratingTextView.setTextColor(ratingColorsArray.getColor(0, 0));
				} else {
					ratingTextView.setText(ratings[rating]);
					ratingTextView.setTextColor(ratingColorsArray.getColor(rating, 0));
				}
				
				ratingTextView = (TextView)songView.findViewById(R.id.txtScores1);
				rating = song.songRatings[0];
				if(rating < 0) {
					ratingTextView.setText("-");
					ratingTextView.setTextColor(ratingColorsArray.getColor(0, 0));
				} else {
					ratingTextView.setText(ratings[rating]);
					ratingTextView.setTextColor(ratingColorsArray.getColor(rating, 0));
				}
				
				ratingTextView = (TextView)songView.findViewById(R.id.txtScores2);
				rating = song.songRatings[1];
				if(rating < 0) {
					ratingTextView.setText("-");
					ratingTextView.setTextColor(ratingColorsArray.getColor(0, 0));
				} else {
					ratingTextView.setText(ratings[rating]);
					ratingTextView.setTextColor(ratingColorsArray.getColor(rating, 0));
				}

				// All cards share the activity's onClick, which dispatches on the tag.
				songView.setOnClickListener( SongSelectionActivity.this );

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						songList.addView(songView);
					}
				});
			}

			// The typed arrays are recycled once every card has been filled.
			ratingColorsArray.recycle();
			difficultyColorsArray.recycle();
			
			// The scroll restore is posted after every addView call, so it runs once all cards are
			// in the list; scrollBy moves relative to the current offset.
			if (savedInstanceState != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((HorizontalScrollView)findViewById( R.id.song_scroll_view )).scrollBy(savedInstanceState.getInt(KEY_SONG_SCROLL_X), 0);
					}
				});
			}
	    }
	}

}
