/*
 * Shows the custom-play settings screen for one song. When the start entry is tapped, it reads the
 * chosen options back from the "PMPrefs" preferences and launches GameActivity with them plus the
 * song details it received. The song id and song details come from the launching intent's extras,
 * which must be present. onStart reports a screen view to analytics, and onPause and onResume keep
 * AdColony paused while the screen is hidden.
 */
package it.b77.pianomasterfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;

/**
 * The CustomPlay Activity (Menu) of the application.
 *
 */
public class CustomPlayActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Points the preference screen at the same "PMPrefs" file that the click handler reads, so
        // the values edited here are the ones the game receives.
        getPreferenceManager().setSharedPreferencesName("PMPrefs");
        addPreferencesFromResource(R.xml.custom_play_settings);

        // getExtras() returns null when the intent has no extras, so launching without them throws
        // NullPointerException here. A missing song_id key yields 0.
        final int songId = getIntent().getExtras().getInt("it.b77.pianomasterfree.song_id");

        Preference startButton = findPreference("CustomPlayStart");
        startButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                SharedPreferences settings = getSharedPreferences("PMPrefs", MODE_PRIVATE);
                boolean waitKeyPress = settings.getBoolean("CustomPlayWaitKeypress", true);
                // Numeric options are stored as strings and parsed here, and a value that is not a
                // number throws NumberFormatException. With nothing saved, the defaults give speed
                // 1.0, note time 200, hand 200 and transposition 0.
                double songSpeed = Double.parseDouble(settings.getString("CustomPlaySongSpeed", "1"));
                long noteTime = Long.parseLong(settings.getString("CustomPlayNoteTime", "200"));
                int playHand = Integer.parseInt(settings.getString("CustomPlayPlayHand", "200"));
                int transposition = Integer.parseInt(settings.getString("CustomPlayTransposition", "0"));
                boolean playAccompainment = settings.getBoolean("CustomPlayPlayAccompainment", true);

                Intent i = new Intent(CustomPlayActivity.this, GameActivity.class);
                i.putExtra("it.b77.pianomasterfree.song_id", songId);
                i.putExtra("it.b77.pianomasterfree.wait_key_press", waitKeyPress);
                i.putExtra("it.b77.pianomasterfree.song_speed", songSpeed);
                i.putExtra("it.b77.pianomasterfree.note_time", noteTime);
                i.putExtra("it.b77.pianomasterfree.play_hand", playHand);
                i.putExtra("it.b77.pianomasterfree.transposition", transposition);
                i.putExtra("it.b77.pianomasterfree.play_accompainment", playAccompainment);
                i.putExtra("it.b77.pianomasterfree.play_level", PianoMasterActivity.PLAY_LEVEL_CUSTOM);

                // Info on the song
                i.putExtra("it.b77.pianomasterfree.special_package", getIntent().getExtras().getInt("it.b77.pianomasterfree.special_package"));
                // The song details are copied straight from this activity's own intent, so they
                // reach the game unchanged.
                i.putExtra("it.b77.pianomasterfree.song_name", getIntent().getExtras().getString("it.b77.pianomasterfree.song_name"));
                i.putExtra("it.b77.pianomasterfree.song_author", getIntent().getExtras().getString("it.b77.pianomasterfree.song_author"));
                i.putExtra("it.b77.pianomasterfree.song_difficulty", getIntent().getExtras().getString("it.b77.pianomasterfree.song_difficulty"));

                CustomPlayActivity.this.startActivity(i);

                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        Tracker mTracker = AnalyticsTrackers.getInstance(getApplicationContext()).get(AnalyticsTrackers.Target.APP);
        mTracker.enableAdvertisingIdCollection(true);

        // Set screen name.
        mTracker.setScreenName("CustomPlay Screen");

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with AdColony.resume in onResume, so AdColony is paused whenever this screen is
        // not in the foreground.
        AdColony.pause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        AdColony.resume(this);
    }

}
