/*
 * Shows the chosen song's title, author and the player's coin total, and lets the player pick one
 * of five play levels before starting it. Each level toggle routes through setLevel, which keeps
 * the toggles, the level description and the stored-score panel in step and records the choice in
 * mSelectedPlayLevel. The start button reads that field and launches either GameActivity or
 * CustomPlayActivity with the song extras passed on. It then saves the level to preferences and
 * raises mRefreshScores, so that onResume can reload the score once the player comes back.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;

public class PlayLevelSelectionActivity extends Activity {
    
    /**
     * Written only at the end of setLevel. The start button reads it to choose the launch settings
     * and saves it as "LastPlayLevel".
     */
    private int mSelectedPlayLevel;
	/**
	 * Indexed by the PianoMasterActivity.PLAY_LEVEL_* constants. With length 5, each constant must
	 * be a distinct value in 0..4, or a slot stays null and the listener loop below throws.
	 */
	private ToggleButton[] mPlayLevelToggles;
	/**
	 * Goes true after a level is launched and back to false in onResume, so scores are only
	 * re-read from the database after a play session may have changed them.
	 */
	private boolean mRefreshScores;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_level_selection);
        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        mRefreshScores = false;

        // The launching intent must carry extras, because getExtras() is dereferenced directly. A
        // missing song id reads as 0.
        final int songId = getIntent().getExtras().getInt("it.b77.pianomasterfree.song_id");
        
        ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"));
        ((TextView) findViewById(R.id.txtAuthor)).setText(getIntent().getExtras().getString("it.b77.pianomasterfree.song_author"));
        
        mPlayLevelToggles = new ToggleButton[5];
        mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_LISTEN] = (ToggleButton) findViewById(R.id.btn_play_level_auto);
        mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_SLOWER] = (ToggleButton) findViewById(R.id.btn_play_level_0);
        mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_WAIT] = (ToggleButton) findViewById(R.id.btn_play_level_1);
        mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_NO_WAIT] = (ToggleButton) findViewById(R.id.btn_play_level_2);
        mPlayLevelToggles[PianoMasterActivity.PLAY_LEVEL_CUSTOM] = (ToggleButton) findViewById(R.id.btn_play_level_custom);
        
        SharedPreferences prefs = getSharedPreferences("PMPrefs", MODE_PRIVATE);
        // Restores the level used last time. On first run the default 0 selects whichever level
        // constant has index 0.
        setLevel(songId, prefs.getInt("LastPlayLevel", 0));

        int coinsAmount = prefs.getInt("CoinsAmount", 0);
        ((TextView) findViewById(R.id.txtTotalCoins)).setText(String.format(getString(R.string.lbl_coins_format), String.valueOf(coinsAmount)));
        
        for (int i=0; i < mPlayLevelToggles.length; i++) {
        	// Gives each listener its own final copy of the index. The anonymous class cannot
        	// capture the changing loop variable.
        	final int fi = i;
        	mPlayLevelToggles[i].setOnClickListener(new View.OnClickListener() {
        		@Override
    		    public void onClick(View v) {
        			// A ToggleButton flips its own checked state before this listener runs, so
        			// tapping the active level would uncheck it. setLevel re-checks it, because it
        			// resets every toggle from the index.
        			setLevel(songId, fi);
    		    }
    		});
        }
        
		Button b = (Button) findViewById(R.id.btn_select_play_level);
		b.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	
	            // The GameActivity levels differ only in three extras. WAIT passes wait_key_press
	            // true, speed 1.0 and note_time 200. NO_WAIT passes the same with wait false.
	            // SLOWER passes wait true, speed 0.5 and note_time 300. A level matching no case
	            // launches nothing, but the code after the switch still saves it.
	            switch (mSelectedPlayLevel) {
	            case PianoMasterActivity.PLAY_LEVEL_WAIT:
			    	Intent i0 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
			    	i0.putExtra("it.b77.pianomasterfree.song_id", songId);
			    	i0.putExtra("it.b77.pianomasterfree.wait_key_press", true);
			    	i0.putExtra("it.b77.pianomasterfree.song_speed", 1.0);
			    	i0.putExtra("it.b77.pianomasterfree.note_time", 200L);
			    	i0.putExtra("it.b77.pianomasterfree.play_level", PianoMasterActivity.PLAY_LEVEL_WAIT);
			    	i0.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
			    	i0.putExtra("it.b77.pianomasterfree.song_name", getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"));
			    	i0.putExtra("it.b77.pianomasterfree.song_author", getIntent().getExtras().getString("it.b77.pianomasterfree.song_author"));
			    	i0.putExtra("it.b77.pianomasterfree.song_difficulty", getIntent().getExtras().getInt("it.b77.pianomasterfree.song_difficulty"));
		    		startActivity(i0);
	            break;
	            
	            case PianoMasterActivity.PLAY_LEVEL_NO_WAIT:
			    	Intent i1 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
			    	i1.putExtra("it.b77.pianomasterfree.song_id", songId);
			    	i1.putExtra("it.b77.pianomasterfree.wait_key_press", false);
			    	i1.putExtra("it.b77.pianomasterfree.song_speed", 1.0);
			    	i1.putExtra("it.b77.pianomasterfree.note_time", 200L);
			    	i1.putExtra("it.b77.pianomasterfree.play_level", PianoMasterActivity.PLAY_LEVEL_NO_WAIT);
			    	i1.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
			    	i1.putExtra("it.b77.pianomasterfree.song_name", getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"));
			    	i1.putExtra("it.b77.pianomasterfree.song_author", getIntent().getExtras().getString("it.b77.pianomasterfree.song_author"));
			    	i1.putExtra("it.b77.pianomasterfree.song_difficulty", getIntent().getExtras().getInt("it.b77.pianomasterfree.song_difficulty"));
		    		startActivity(i1);
	            break;
	            
	            case PianoMasterActivity.PLAY_LEVEL_SLOWER:
			        // half speed, waits for key presses
			    	Intent i2 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
			    	i2.putExtra("it.b77.pianomasterfree.song_id", songId);
			    	i2.putExtra("it.b77.pianomasterfree.wait_key_press", true);
			    	i2.putExtra("it.b77.pianomasterfree.song_speed", 0.5);
			    	i2.putExtra("it.b77.pianomasterfree.note_time", 300L);
			    	i2.putExtra("it.b77.pianomasterfree.play_level", PianoMasterActivity.PLAY_LEVEL_SLOWER);
			    	i2.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
			    	i2.putExtra("it.b77.pianomasterfree.song_name", getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"));
			    	i2.putExtra("it.b77.pianomasterfree.song_author", getIntent().getExtras().getString("it.b77.pianomasterfree.song_author"));
			    	i2.putExtra("it.b77.pianomasterfree.song_difficulty", getIntent().getExtras().getInt("it.b77.pianomasterfree.song_difficulty"));
		    		startActivity(i2);
	            break;
	            
	            // These extras are identical to the NO_WAIT launch. Only the play_level value
	            // tells this auto mode apart.
	            case PianoMasterActivity.PLAY_LEVEL_LISTEN:
			        // start Auto
			    	Intent i3 = new Intent(PlayLevelSelectionActivity.this, GameActivity.class);
			    	i3.putExtra("it.b77.pianomasterfree.song_id", songId);
			    	i3.putExtra("it.b77.pianomasterfree.wait_key_press", false);
			    	i3.putExtra("it.b77.pianomasterfree.song_speed", 1.0);
			    	i3.putExtra("it.b77.pianomasterfree.note_time", 200L);
			    	i3.putExtra("it.b77.pianomasterfree.play_level", PianoMasterActivity.PLAY_LEVEL_LISTEN);
			    	i3.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
			    	i3.putExtra("it.b77.pianomasterfree.song_name", getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"));
			    	i3.putExtra("it.b77.pianomasterfree.song_author", getIntent().getExtras().getString("it.b77.pianomasterfree.song_author"));
			    	i3.putExtra("it.b77.pianomasterfree.song_difficulty", getIntent().getExtras().getInt("it.b77.pianomasterfree.song_difficulty"));
		    		startActivity(i3);
	            break;
	            
	            case PianoMasterActivity.PLAY_LEVEL_CUSTOM:
			        // start Custom
			    	Intent i4 = new Intent(PlayLevelSelectionActivity.this, CustomPlayActivity.class);
			    	i4.putExtra("it.b77.pianomasterfree.song_id", songId);
			    	i4.putExtra("it.b77.pianomasterfree.play_level", PianoMasterActivity.PLAY_LEVEL_CUSTOM);
			    	i4.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
			    	i4.putExtra("it.b77.pianomasterfree.song_name", getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"));
			    	i4.putExtra("it.b77.pianomasterfree.song_author", getIntent().getExtras().getString("it.b77.pianomasterfree.song_author"));
			    	i4.putExtra("it.b77.pianomasterfree.song_difficulty", getIntent().getExtras().getInt("it.b77.pianomasterfree.song_difficulty"));
		    		startActivity(i4);
	            break;
	            }

				// save selected play level
	    		SharedPreferences prefs = getSharedPreferences("PMPrefs", MODE_PRIVATE);
	    		SharedPreferences.Editor editor = prefs.edit();
	    		// apply() updates the in-memory preferences at once and writes to disk in the
	    		// background. That is why onResume, which runs after the launched activity
	    		// returns, reads this new value.
	    		editor.putInt("LastPlayLevel", mSelectedPlayLevel);
	    		editor.apply();
                
	    		// Set after the launch, so the next onResume reloads the score for the level just
	    		// played.
	    		mRefreshScores = true;
		    }
		});
    }
    
    /**
     * Makes playLevel the current selection. It checks only the toggle at that index, sets the
     * matching description, and shows or hides the score panel. It stores the level in
     * mSelectedPlayLevel last. Callers pass an index from the PLAY_LEVEL_* constants.
     */
    private void setLevel(int songId, int playLevel) {
    	for (int i=0; i < mPlayLevelToggles.length; i++) {
    		mPlayLevelToggles[i].setChecked(i == playLevel);
    	}
    	
        switch (playLevel) {
        case PianoMasterActivity.PLAY_LEVEL_WAIT:
        	((TextView) findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_1_desc);
        	break;
        case PianoMasterActivity.PLAY_LEVEL_NO_WAIT:
        	((TextView) findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_2_desc);
        	break;
        case PianoMasterActivity.PLAY_LEVEL_SLOWER:
        	((TextView) findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_0_desc);
        	break;
        case PianoMasterActivity.PLAY_LEVEL_LISTEN:
        	((TextView) findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_auto_desc);
        	break;
        case PianoMasterActivity.PLAY_LEVEL_CUSTOM:
        	((TextView) findViewById(R.id.lbl_play_level)).setText(R.string.lbl_play_level_custom_desc);
        	break;
        }
        
        // if auto or custom hide points
        if (playLevel == PianoMasterActivity.PLAY_LEVEL_LISTEN || playLevel == PianoMasterActivity.PLAY_LEVEL_CUSTOM) {
        	// INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift
        	// when switching to a level without scores.
        	findViewById(R.id.view_ratings).setVisibility(View.INVISIBLE);
        } else {
			// Get saved score
    		TypedArray ratingColors = getResources().obtainTypedArray(R.array.rating_color);

			// A new adapter is opened and closed on every call, so no connection stays open
			// between selections.
			DbAdapter db = new DbAdapter(getApplicationContext());
			db.open();
			// Returns null when no score is stored for this song and level pair. In that case
			// dashes are shown in the color at index 0.
			SavedScore s = db.getScore(songId, playLevel);
			// The stored rating is used as an index into both the color array and the rating
			// string array. For example, rating 2 picks the third color and the third label, so
			// every rating value must fall within both arrays.
			if (s != null) {
				((TextView) findViewById(R.id.txtCurrentPoints)).setText(String.valueOf(s.getPoints()));
				((TextView) findViewById(R.id.txtCurrentPoints)).setTextColor(ratingColors.getColor(s.getRating(), 0));
				((TextView) findViewById(R.id.txtCurrentMaxCombo)).setText(String.valueOf(s.getMaxCombo()));
				((TextView) findViewById(R.id.txtCurrentMaxCombo)).setTextColor(ratingColors.getColor(s.getRating(), 0));
				((TextView) findViewById(R.id.txtCurrentRating)).setText(getResources().getStringArray(R.array.rating)[s.getRating()]);
				((TextView) findViewById(R.id.txtCurrentRating)).setTextColor(ratingColors.getColor(s.getRating(), 0));
			} else {
				((TextView) findViewById(R.id.txtCurrentPoints)).setText("-");
				((TextView) findViewById(R.id.txtCurrentPoints)).setTextColor(ratingColors.getColor(0, 0));
				((TextView) findViewById(R.id.txtCurrentMaxCombo)).setText("-");
				((TextView) findViewById(R.id.txtCurrentMaxCombo)).setTextColor(ratingColors.getColor(0, 0));
				((TextView) findViewById(R.id.txtCurrentRating)).setText("-");
				((TextView) findViewById(R.id.txtCurrentRating)).setTextColor(ratingColors.getColor(0, 0));
			}
			db.close();
			ratingColors.recycle();
        	
        	findViewById(R.id.view_ratings).setVisibility(View.VISIBLE);
        }
        
    	// Updated only after the UI reflects the new level, so the start button always launches
    	// what is displayed.
    	mSelectedPlayLevel = playLevel;
    }

    /**
     * Sends a screen view each time the activity becomes visible, including on return from a game.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);
        // Set screen name.
        mTracker.setScreenName("PlayLevelSelection Screen");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    protected void onPause() {
       super.onPause();
       // Paired with AdColony.resume in onResume, so the SDK follows this activity's foreground
       // state.
       AdColony.pause();
    }

    @Override
    protected void onResume() {
      super.onResume();
      AdColony.resume(this);
      
      if (mRefreshScores) {
    	  // The panel is visible only when the last setLevel chose a scored level. Auto and custom
    	  // sessions therefore skip the reload.
    	  if (findViewById(R.id.view_ratings).getVisibility() == View.VISIBLE) {
    		  // refresh select play level scores
    		  
    		  final int songId = getIntent().getExtras().getInt("it.b77.pianomasterfree.song_id");
    		  // Reads the level back from preferences rather than from mSelectedPlayLevel. The
    		  // start button saved it just before launching, so both hold the same value.
    		  int playLevel =  getSharedPreferences("PMPrefs", MODE_PRIVATE).getInt("LastPlayLevel", 0);
    		  
    		  // The lookup and display repeat setLevel's scored branch. A change to how scores are
    		  // shown must be made in both places.
    		  TypedArray ratingColors = getResources().obtainTypedArray(R.array.rating_color);

    		  DbAdapter db = new DbAdapter(getApplicationContext());
    		  db.open();
    		  SavedScore s = db.getScore(songId, playLevel);
    		  if (s != null) {
    			  ((TextView) findViewById(R.id.txtCurrentPoints)).setText(String.valueOf(s.getPoints()));
    			  ((TextView) findViewById(R.id.txtCurrentPoints)).setTextColor(ratingColors.getColor(s.getRating(), 0));
    			  ((TextView) findViewById(R.id.txtCurrentMaxCombo)).setText(String.valueOf(s.getMaxCombo()));
    			  ((TextView) findViewById(R.id.txtCurrentMaxCombo)).setTextColor(ratingColors.getColor(s.getRating(), 0));
    			  ((TextView) findViewById(R.id.txtCurrentRating)).setText(getResources().getStringArray(R.array.rating)[s.getRating()]);
    			  ((TextView) findViewById(R.id.txtCurrentRating)).setTextColor(ratingColors.getColor(s.getRating(), 0));
    		  } else {
    			  ((TextView) findViewById(R.id.txtCurrentPoints)).setText("-");
    			  ((TextView) findViewById(R.id.txtCurrentPoints)).setTextColor(ratingColors.getColor(0, 0));
    			  ((TextView) findViewById(R.id.txtCurrentMaxCombo)).setText("-");
    			  ((TextView) findViewById(R.id.txtCurrentMaxCombo)).setTextColor(ratingColors.getColor(0, 0));
    			  ((TextView) findViewById(R.id.txtCurrentRating)).setText("-");
    			  ((TextView) findViewById(R.id.txtCurrentRating)).setTextColor(ratingColors.getColor(0, 0));
    		  }
    		  db.close();
    		  ratingColors.recycle();

    		  findViewById(R.id.view_ratings).setVisibility(View.VISIBLE);
    	  }
    	  // Cleared even when the panel was hidden, so later resumes without a new launch do not
    	  // query the database.
    	  mRefreshScores = false;
      }
    }
}
