package it.b77.pianomasterfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings tab: key count and game feedback switches, stored in "PMPrefs".
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The same file the game reads its settings from.
        getPreferenceManager().setSharedPreferencesName("PMPrefs");
        addPreferencesFromResource(R.xml.settings);
    }

}
