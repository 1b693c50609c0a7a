/*
 * Runs a full-screen OpenGL game view whose renderer is built from the launching intent's extras,
 * and routes touches, pauses and the game-over result between that renderer and the user. Touches
 * in the upper 60% of the view pause the game. Touches below it go to the renderer as pointer down
 * and up events, except on the listen level. A single pause dialog is created on first use and
 * reused; mGamePaused stops the game being paused twice and is cleared only when that dialog is
 * cancelled. The renderer reports game over from its own thread, and the work is moved to the UI
 * thread to finish or open the high-score screen.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;

public class GameActivity extends Activity {
	private GLSurfaceView glView;
	private GameRenderer mGameRenderer;
	private Bundle mGameOptions;
	private boolean mGamePaused, mGameOver;
	private AlertDialog mPauseDialog;
	private int mPlayLevel;
	private PhoneStateListener phoneStateListener;
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The renderer writes its game state into this bundle; onCreate passes the restored bundle
		// to the new renderer's constructor.
		if (mGameRenderer!=null) mGameRenderer.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPauseDialog = null;
		phoneStateListener = null;
		// The intent must carry extras: they are read on the next lines and later forwarded to the
		// high-score screen.
		mGameOptions = getIntent().getExtras();
		mGamePaused = false;
		mGameOver = false;
		mPlayLevel = mGameOptions.getInt("it.b77.pianomasterfree.play_level");
		// While this activity is in front, the volume keys adjust the music stream the game sounds
		// play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Create a GLSurfaceView instance and set it
        // as the ContentView for this Activity.
        glView = new GLSurfaceView(this);
        // Set the Renderer for drawing on the GLSurfaceView
        mGameRenderer = new GameRenderer(getApplicationContext(),mGameOptions, savedInstanceState, this);
        glView.setRenderer(mGameRenderer);
        setContentView(glView);
     // keep screen on 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A recreated activity starts paused, so play continues only after the player dismisses
        // the dialog.
        if (savedInstanceState!=null) {
        	pauseGame();
        }
        glView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int pointerCount = event.getPointerCount ();
				int action = event.getAction();
	            // The masked low bits give the action type and the shifted bits give the pointer
	            // index. For example, action 0x0105 yields actionCode 5 (ACTION_POINTER_DOWN) and
	            // index 1.
	            int actionCode = action & MotionEvent.ACTION_MASK;
	            int index = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	            switch(actionCode) {
	            case MotionEvent.ACTION_DOWN:
	            	for(int p=0;p<pointerCount;p++) {
	            	    int id = event.getPointerId(p);
	            	    float x = event.getX(p);
	            	    float y = event.getY(p);
	            	    // For a view 1000 px high, touches with y below 600 pause the game, and
	            	    // touches lower down press keys.
	            	    if (y < glView.getHeight()*0.6) {
	            	    	pauseGame();
	            	    } else if (mPlayLevel!=PianoMasterActivity.PLAY_LEVEL_LISTEN) {
	            	    	mGameRenderer.pointerDown(id, x, y);
	            	    }
	            	}
	            	break;
	            case MotionEvent.ACTION_POINTER_DOWN:
	    	    	int id = event.getPointerId(index);
	                float x = event.getX(index);
	                float y = event.getY(index);
	                if (y < glView.getHeight()*0.6) {
	                 	pauseGame();
	                 } else  if (mPlayLevel!=PianoMasterActivity.PLAY_LEVEL_LISTEN) {
	                 	mGameRenderer.pointerDown(id, x, y);
	                 }	            
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	            	// On UP or CANCEL every pointer in the event is released, so no key is left
	            	// held down.
	            	if (mPlayLevel!=PianoMasterActivity.PLAY_LEVEL_LISTEN) {
	            		for(int p=0;p<pointerCount;p++) {
	               	    int idUp = event.getPointerId(p);
	               	    mGameRenderer.pointerUp(idUp);
	            		}	
	               	}
	            	break;
	            case MotionEvent.ACTION_POINTER_UP:
	            	if (mPlayLevel!=PianoMasterActivity.PLAY_LEVEL_LISTEN) {
	            		int idUp = event.getPointerId(index);
	            		mGameRenderer.pointerUp(idUp);
	            	}
	            	break;
	            }
				// Consuming every event keeps later pointer events for this gesture coming to the
				// listener.
				return true;
			}
        });
	}
    
	/** called from renderer thread */
	public void onGameOver(final long score, final long maxScore, final int maxCombo) {
		// The flag is set before posting. When the next screen starts, onPause sees the game is
		// over and does not pause the renderer.
		mGameOver = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listen level has no score, so the activity simply closes. Otherwise this
				// activity stays open under the high-score screen.
				if (mPlayLevel==PianoMasterActivity.PLAY_LEVEL_LISTEN) {
					finish();
				} else {
					Intent i = new Intent(GameActivity.this, ViewHighScoresActivity.class);
					i.putExtras(mGameOptions);
					i.putExtra("it.b77.pianomasterfree.scores", score);
					i.putExtra("it.b77.pianomasterfree.rating", getRating(score,maxScore));
					i.putExtra("it.b77.pianomasterfree.max_combo", maxCombo);
					startActivity(i);
				}
			}
    	});
	}

	private int getRating(long score, long maxScore) {
		// The score share is mapped onto bands from 0 to 7; for example, 7500 of 10000 gives 0.75,
		// which is rating 4. A maxScore of 0 gives Infinity or NaN, and both fall through to 7.
		double ratio = 1.0*score / maxScore;
		if (ratio<.2) return 0;
		else if (ratio<.4) return 1;
		else if (ratio<.6) return 2;
		else if (ratio<.7) return 3;
		else if (ratio<.8) return 4;
		else if (ratio<.9) return 5;
		else if (ratio<.95) return 6;
		else return 7;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// resume system
		glView.onResume();
		// onPause dismissed the dialog, so a paused game shows it again on return, unless the
		// activity is closing.
		if (mGamePaused) {
			// game paused: show the pause dialog
			if (!isFinishing()) {
				if (mPauseDialog == null) {
					mPauseDialog = createPauseDialog();
				}
				mPauseDialog.show();
			}
		}
		AdColony.resume(this);

	}

	@Override
	protected void onPause() {
		// Dismissing rather than cancelling skips onCancel, so mGamePaused stays true and onResume
		// re-shows the dialog.
		if (mPauseDialog!=null && mPauseDialog.isShowing()) {
			// close the possible pause dialog
			mPauseDialog.dismiss();
		}
		// The renderer is paused without showing a dialog here; onResume shows the dialog later.
		if (!mGamePaused && !mGameOver && !isFinishing()) {
			// pause renderer
			// skipped if the game is already paused or over
			mGamePaused = true;	
			mGameRenderer.pauseGame();			
		}
		
		super.onPause();
		glView.onPause();
		AdColony.pause();
	}

	@Override
	public void onBackPressed() {
		// Back does not leave the game; leaving goes through the dialog's exit button.
		pauseGame();
	}
	
	public void pauseGame() {
		// Several pointers in the upper area, back presses or a ringing phone can all call this;
		// the dialog is shown only once.
		if (!mGamePaused) {
			// pause game
			mGamePaused = true;
			mGameRenderer.pauseGame();
			if (mPauseDialog == null) {
				mPauseDialog = createPauseDialog();
			}
			mPauseDialog.show();
		}
	}

	private AlertDialog createPauseDialog() {
		// create custom content view
		final View pauseView = getLayoutInflater().inflate(R.layout.custom_pause, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_game_paused)
				.setView(pauseView)
				.setCancelable(true)
				.setPositiveButton(R.string.btn_resume,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Resuming goes through cancel, so onCancel does the unpausing for
								// this button and for a back press on the dialog.
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.btn_exit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						})
				.setNeutralButton(R.string.btn_retry,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Retry starts a new instance with the same intent and extras, so
								// the same song and options are played again.
								finish();
								Intent i = getIntent();
								startActivity(i);
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mGamePaused = false;
								mGameRenderer.resumeGame();
								dialog.dismiss();
							}

						});
		
		AlertDialog alert = builder.create();
		final SharedPreferences prefs = getSharedPreferences(
				"PMPrefs",MODE_PRIVATE);
		boolean adsDisabled = prefs.getBoolean("AdsRemoved", false);
		
		// An ad is loaded into the dialog's view only when the "AdsRemoved" preference is unset. A
		// load failure is logged and sent as an analytics event, and the dialog is still returned.
		if (!adsDisabled) {
			String errorMess="";
			try {
				// request and show AdView ad on the custom view 
				AdRequest adRequest = new AdRequest.Builder().
						addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
						build();
				AdView adView = (AdView)pauseView.findViewById(R.id.ad);
				adView.loadAd(adRequest);
            } catch (Exception e){
            	errorMess=e.getMessage();
                Log.e("ads","loadAd error:"+errorMess);
    			Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
    			// Enable Advertising Features.
    			mTracker.enableAdvertisingIdCollection(true);
    			mTracker.send(new HitBuilders.EventBuilder().
					      setCategory("error").setAction("ads").setLabel(errorMess).
					      build());
            }
		}
		return alert;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
		// Enable Advertising Features.
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.setScreenName("Game Screen");
		// The screen view carries the song id and play level as custom dimensions 1 and 2.
		mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1,String.valueOf(mGameOptions.getInt("it.b77.pianomasterfree.song_id")))
				.setCustomDimension(2,String.valueOf(mGameOptions.getInt("it.b77.pianomasterfree.play_level")))
				.build());
		// listener for phone calls
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if(state==TelephonyManager.CALL_STATE_RINGING){
					// pause the game
					pauseGame();
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

	}

	@Override
	protected void onStop() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null && phoneStateListener != null) {
			// Listening with LISTEN_NONE detaches the listener, so calls no longer pause a stopped
			// activity.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onStop();
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags below need KitKat; earlier versions keep the default system bars.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) return;
        // The flags are reapplied each time the window regains focus, for example after the pause
        // dialog closes.
        if (hasFocus) {
            glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    |View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

}
