/*
 * Shows the result screen after a song is played and records a new best score per song and play
 * level. The current points, rating and max combo come from the intent extras. The stored best is
 * read through DbAdapter and overwritten only when there is none or the new points are strictly
 * higher, which also picks the sound that plays. Current and previous results are drawn in colours
 * chosen by rating index. Each way out (retry, back to menu, back key) stores its target in
 * mInterstitialIntent and goes there at once if no interstitial is shown, or when the ad is
 * dismissed if one is.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * View high scores activity.
 */
public class ViewHighScoresActivity extends Activity {

    /**
     * Bundle keys for the previous best, so a recreated activity can redraw it without reading the
     * database again.
     */
    private static final String KEY_PREVIOUS_POINTS = "previous_points";
    private static final String KEY_PREVIOUS_RATING = "previous_rating";
    private static final String KEY_PREVIOUS_MAX_COMBO = "previous_max_combo";


    /**
     * Created only on first creation of the activity, so a recreated activity plays no sound;
     * released in onStop.
     */
    private MediaPlayer mMediaPlayer = null;

    /**
     * Previous best shown on screen; -1 means none is stored or the level is custom.
     */
    private long mPreviousPoints;
    private int mPreviousRating;
    private int mPreviousMaxCombo;



    /**
     * Both come from the extras and together form the key of the stored score.
     */
    private int mSongId;
    private int mPlayLevel;

    /**
     * Pending destination, set just before an ad may be shown; the ad's dismiss callback reads it
     * to finish the navigation.
     */
    private Intent mInterstitialIntent;
    /**
     * Stays null until a load succeeds, and is reset to null on failure or after dismissal, so a
     * dismissed ad is never passed to showInterstitialAd again.
     */
    private InterstitialAd mInterstitialAd;

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.highscores);

        // Makes the hardware volume keys control the music stream that the result sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);



        mInterstitialAd = null;
        // Loading is asynchronous; a button pressed before it completes passes a null ad to
        // AdsHelper.
        AdsHelper.createAndLoadInterstitialAd(getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("ads", "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Code to be executed when the interstitial ad is closed.

                                mInterstitialAd = null;
                                // Null only if no navigation handler ran before the ad closed, in
                                // which case the user stays on this screen.
                                if (mInterstitialIntent != null)
                                    startActivity(mInterstitialIntent);
                            }
                        });
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.d("ads", loadAdError.toString());
                        // Clearing the field makes later navigation go straight to its target.
                        mInterstitialAd = null;
                    }
                }, this);

        AdsHelper.showBannerAd(getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"),
                (AdView) findViewById(R.id.ad), this);


        final Bundle bundle = getIntent().getExtras();

        mSongId = bundle.getInt("it.b77.pianomasterfree.song_id");

        final long currentPoints = bundle.getLong("it.b77.pianomasterfree.scores");
        final int currentRating = bundle.getInt("it.b77.pianomasterfree.rating");
        final int currentMaxCombo = bundle.getInt("it.b77.pianomasterfree.max_combo");

        mPlayLevel = bundle.getInt("it.b77.pianomasterfree.play_level");

        // On recreation the database already holds this run's score if it was a record, so
        // querying it again would show the current run as the previous one; restoring the saved
        // values avoids that and also skips a second write and sound.
        if (savedInstanceState != null) {
            mPreviousPoints = savedInstanceState.getLong(KEY_PREVIOUS_POINTS);
            mPreviousRating = savedInstanceState.getInt(KEY_PREVIOUS_RATING);
            mPreviousMaxCombo = savedInstanceState.getInt(KEY_PREVIOUS_MAX_COMBO);
        } else {
            // Custom-level runs are never stored or compared, so they always show no previous
            // result.
            if (mPlayLevel == PianoMasterActivity.PLAY_LEVEL_CUSTOM) {

                mPreviousPoints = -1;
                mPreviousRating = -1;
                mPreviousMaxCombo = -1;

                mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.app_no_top);
                if (mMediaPlayer != null) {
                    mMediaPlayer.start();
                }
            } else {
                final DbAdapter dbAdapter = new DbAdapter(getApplicationContext());
                dbAdapter.open();

                final SavedScore savedScore = dbAdapter.getScore(mSongId, mPlayLevel);
                // No stored score for this song and level: this run becomes the record whatever
                // its points, even zero.
                if (savedScore == null) {

                    mPreviousPoints = -1;
                    mPreviousRating = -1;
                    mPreviousMaxCombo = -1;

                    // Nuovo record
                    dbAdapter.updateScore(mSongId, currentPoints, currentRating, currentMaxCombo, mPlayLevel);

                    mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.app_no_top);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.start();
                    }
                } else {

                    mPreviousPoints = savedScore.getPoints();
                    mPreviousRating = savedScore.getRating();
                    mPreviousMaxCombo = savedScore.getMaxCombo();

                    // Strict comparison: with a stored 1200 and a current 1200 the record is left
                    // unchanged and the no-top sound plays.
                    if (currentPoints > savedScore.getPoints()) {
                        // Nuovo record
                        dbAdapter.updateScore(mSongId, currentPoints, currentRating, currentMaxCombo, mPlayLevel);
                        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.app_top);
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                        }
                    } else {
                        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.app_no_top);
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                        }
                    }

                }


                // Closed on every non-custom path, after both the read and any write.
                dbAdapter.close();
            }
        }


        // The rating value indexes both this colour array and the rating string array, so each
        // must have an entry for every rating; getColor falls back to 0 when an index has no
        // colour.
        final TypedArray typedArray = getResources().obtainTypedArray(R.array.rating_color);
        ((TextView) findViewById(R.id.txtCurrentPoints)).setText(String.valueOf(currentPoints));
        ((TextView) findViewById(R.id.txtCurrentPoints)).setTextColor(typedArray.getColor(currentRating, 0));
        ((TextView) findViewById(R.id.txtCurrentMaxCombo)).setText(String.valueOf(currentMaxCombo));
        ((TextView) findViewById(R.id.txtCurrentMaxCombo)).setTextColor(typedArray.getColor(currentRating, 0));
        ((TextView) findViewById(R.id.txtCurrentRating)).setText(getResources().getStringArray(R.array.rating)[currentRating]);
        ((TextView) findViewById(R.id.txtCurrentRating)).setTextColor(typedArray.getColor(currentRating, 0));

        // The -1 sentinel shows dashes in colour index 0 and uses the "top" labels, since a first
        // or custom result has nothing to beat.
        if (mPreviousPoints < 0) {
            ((TextView) findViewById(R.id.txtPreviousPoints)).setText("-");
            ((TextView) findViewById(R.id.txtPreviousPoints)).setTextColor(typedArray.getColor(0, 0));
            ((TextView) findViewById(R.id.txtPreviousMaxCombo)).setText("-");
            ((TextView) findViewById(R.id.txtPreviousMaxCombo)).setTextColor(typedArray.getColor(0, 0));
            ((TextView) findViewById(R.id.txtPreviousRating)).setText("-");
            ((TextView) findViewById(R.id.txtPreviousRating)).setTextColor(typedArray.getColor(0, 0));

            ((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_top);
            ((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_top);

        } else {
            ((TextView) findViewById(R.id.txtPreviousPoints)).setText(String.valueOf(mPreviousPoints));
            ((TextView) findViewById(R.id.txtPreviousPoints)).setTextColor(typedArray.getColor(mPreviousRating, 0));
            ((TextView) findViewById(R.id.txtPreviousMaxCombo)).setText(String.valueOf(mPreviousMaxCombo));
            ((TextView) findViewById(R.id.txtPreviousMaxCombo)).setTextColor(typedArray.getColor(mPreviousRating, 0));
            ((TextView) findViewById(R.id.txtPreviousRating)).setText(getResources().getStringArray(R.array.rating)[mPreviousRating]);
            ((TextView) findViewById(R.id.txtPreviousRating)).setTextColor(typedArray.getColor(mPreviousRating, 0));


            // Same strict test as the database update, so the labels agree with the sound and the
            // stored record.
            if (currentPoints > mPreviousPoints) {
                ((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_top);
                ((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_top);
            } else {
                ((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_no_top);
                ((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_no_top);
            }
        }
        // Recycled only after every getColor call above, because the TypedArray cannot be used
        // after recycle.
        typedArray.recycle();



        // Logged only on first creation, so rotating the screen does not post the same score event
        // again.
        if (savedInstanceState == null) {
            // LOG EVENT
            final Bundle eventBundle = new Bundle();
            eventBundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, bundle.getString("it.b77.pianomasterfree.song_name"));
            eventBundle.putLong(FirebaseAnalytics.Param.SCORE, currentRating);
            FirebaseAnalytics.getInstance(ViewHighScoresActivity.this).logEvent(FirebaseAnalytics.Event.POST_SCORE, eventBundle);
            // END LOG EVENT
        }

        // Restarts the game with the same extras; CLEAR_TOP removes activities above an existing
        // GameActivity instead of stacking a new one on top.
        findViewById(R.id.btnTryAgain).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                mInterstitialIntent = new Intent(ViewHighScoresActivity.this, GameActivity.class);

                mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mInterstitialIntent.putExtras(getIntent().getExtras());

                // A false return means no ad was shown, so navigation happens here; otherwise the
                // dismiss callback starts mInterstitialIntent.
                if (!AdsHelper.showInterstitialAd(getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"),
                        mInterstitialAd, ViewHighScoresActivity.this)) {
                    startActivity(mInterstitialIntent);
                }
            }
        });

        // Returns to song selection with only the special package and song id; SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance.
        findViewById(R.id.btnBackToMenu).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                mInterstitialIntent = new Intent(ViewHighScoresActivity.this, SongSelectionActivity.class);

                mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                mInterstitialIntent.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
                mInterstitialIntent.putExtra("it.b77.pianomasterfree.song_id", mSongId);

                if (!AdsHelper.showInterstitialAd(getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"),
                        mInterstitialAd, ViewHighScoresActivity.this)) {
                    startActivity(mInterstitialIntent);
                }
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // LOG EVENT
                final Bundle eventBundle = new Bundle();
                FirebaseAnalytics.getInstance(ViewHighScoresActivity.this).logEvent("share_score", eventBundle);
                // END LOG EVENT

                String playLevelString = "";
                // A play level not listed here leaves playLevelString empty in the shared text.
                switch (mPlayLevel) {
                    case PianoMasterActivity.PLAY_LEVEL_WAIT:
                        playLevelString = getString(R.string.btn_play_level_1);
                        break;
                    case PianoMasterActivity.PLAY_LEVEL_NO_WAIT:
                        playLevelString = getString(R.string.btn_play_level_2);
                        break;
                    case PianoMasterActivity.PLAY_LEVEL_SLOWER:
                        playLevelString = getString(R.string.btn_play_level_0);
                        break;
                    case PianoMasterActivity.PLAY_LEVEL_LISTEN:
                        playLevelString = getString(R.string.btn_play_level_auto);
                        break;
                    case PianoMasterActivity.PLAY_LEVEL_CUSTOM:
                        playLevelString = getString(R.string.btn_play_level_custom);
                        break;
                }

                String[] ratingArray = getResources().getStringArray(R.array.rating);

                // Arguments fill msg_share in this order: song name, play level, rating text,
                // points.
                String shareString = String.format(getString(R.string.msg_share),
                        getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"),
                        playLevelString,
                        ratingArray[currentRating],
                        currentPoints);

                // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving
                // app each time.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, null));
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Does the same as the menu button but without the song id; super.onBackPressed is not
        // called, so the key never just finishes this activity.
        mInterstitialIntent = new Intent(ViewHighScoresActivity.this, SongSelectionActivity.class);

        mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mInterstitialIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mInterstitialIntent.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));

        if (!AdsHelper.showInterstitialAd(getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"),
                mInterstitialAd, this)) {
            startActivity(mInterstitialIntent);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        // Releasing here frees the player once the screen is hidden; nothing recreates it
        // afterwards.
        super.onStop();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        // Only stops playback; because a stopped player is not restarted in onResume, the result
        // sound plays at most once.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // Starts loading sounds again only when SoundManager is neither ready nor already loading,
        // so repeated resumes do not start a second load; each such case is logged.
        if (!SoundManager.getInstance().isInitialized() && !SoundManager.getInstance().isLoading()) {

            SoundManager.getInstance().initAsync(getApplicationContext(), null);

            // LOG EVENT
            final Bundle eventBundle = new Bundle();
            FirebaseAnalytics.getInstance(ViewHighScoresActivity.this).logEvent("soundmanager_not_initialized", eventBundle);
            // END LOG EVENT
        }
    }



    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the previous values as resolved on first creation, whether read from the database
        // or set to the -1 sentinel.
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_PREVIOUS_POINTS, mPreviousPoints);
        outState.putInt(KEY_PREVIOUS_RATING, mPreviousRating);
        outState.putInt(KEY_PREVIOUS_MAX_COMBO, mPreviousMaxCombo);
    }

    /** {@inheritDoc} */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Full-screen sticky immersive flags are applied again every time the window regains
        // focus, such as after a dialog or the share chooser closes.
        if (hasFocus) {
            // Hide navigation and status bars
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }

    }

}
