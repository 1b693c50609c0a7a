/*
 * Robolectric tests of the level choice and of custom play, checked through the saved scores they
 * show and the intents their Play actions start. Scores are written with DbAdapter before the
 * screen opens or while it is paused. open() gives each test the same song 5 of package 2.
 */
package it.b77.pianomasterfree;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayLevelSelectionTest {
	private static final String P = "it.b77.pianomasterfree.";
	private final Context app = RuntimeEnvironment.getApplication();

	private ActivityController<PlayLevelSelectionActivity> open() {
		Intent intent = new Intent(app, PlayLevelSelectionActivity.class).putExtra(P + "song_id", 5)
				.putExtra(P + "song_name", "Minuet in G").putExtra(P + "song_author", "Bach").putExtra(P + "special_package", 2);
		return Robolectric.buildActivity(PlayLevelSelectionActivity.class, intent).setup();
	}

	/**
	 * Points, max combo and rating of the selected level, joined by spaces; a level with no saved
	 * score shows "- - -".
	 */
	private static String score(PlayLevelSelectionActivity a) {
		return ((TextView) a.findViewById(R.id.txtCurrentPoints)).getText() + " " + ((TextView) a.findViewById(R.id.txtCurrentMaxCombo)).getText()
				+ " " + ((TextView) a.findViewById(R.id.txtCurrentRating)).getText();
	}

	// Job: the saved score of the selected level is shown, and refreshed after playing.
	@Test
	public void selectedLevelShowsItsSavedScore() {
		DbAdapter db = new DbAdapter(app).open();
		// The last updateScore argument is the play level and the fourth is shown as max combo,
		// e.g. 1234 points with combo 17 at level 0.
		db.updateScore(5, 1234, 5, 17, 0);
		db.updateScore(5, 99, 2, 3, 2);
		db.close();
		ActivityController<PlayLevelSelectionActivity> c = open();
		PlayLevelSelectionActivity a = c.get();
		assertEquals("Minuet in G", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
		// Level 0 is selected on opening, so its score shows.
		assertEquals("1234 17 Great", score(a));
		// Button ids are not level numbers: btn_play_level_0 selects level 2, so the 99-point row
		// shows, and btn_play_level_2 is level 1, which has no score.
		a.findViewById(R.id.btn_play_level_0).performClick();
		assertEquals("99 3 Fair", score(a));
		a.findViewById(R.id.btn_play_level_2).performClick();
		assertEquals("- - -", score(a));
		a.findViewById(R.id.btn_play_level_auto).performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_ratings).getVisibility());

		a.findViewById(R.id.btn_play_level_1).performClick();
		a.findViewById(R.id.btn_select_play_level).performClick();
		db = new DbAdapter(app).open();
		db.updateScore(5, 2000, 6, 20, 0);
		db.close();
		// Pause and resume stand for returning from the game and make the screen read level 0's
		// score again: 2000 points, combo 20.
		c.pause().resume();
		assertEquals("2000 20 Excellent", score(a));
	}

	// Job: Play starts the game with each level's extras, custom opens custom play; the level is remembered.
	@Test
	public void playStartsGameWithEachLevelsExtras() {
		PlayLevelSelectionActivity a = open().get();
		// Indexed by play level, so buttons[level] starts that level: btn_play_level_1 is 0,
		// btn_play_level_2 is 1, btn_play_level_0 is 2 and auto is 3.
		int[] buttons = {R.id.btn_play_level_1, R.id.btn_play_level_2, R.id.btn_play_level_0, R.id.btn_play_level_auto};
		// Levels 0 and 2 wait for key presses; only level 2 plays at half speed with 300 ms notes.
		boolean[] wait = {true, false, true, false};
		double[] speed = {1, 1, 0.5, 1};
		long[] noteTime = {200, 200, 300, 200};
		for (int level = 0; level < 4; level++) {
			a.findViewById(buttons[level]).performClick();
			a.findViewById(R.id.btn_select_play_level).performClick();
			Intent game = shadowOf(a).getNextStartedActivity();
			assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
			assertEquals(level, game.getIntExtra(P + "play_level", -1));
			assertEquals(5, game.getIntExtra(P + "song_id", -1));
			// The default is the opposite of the expected value, so a missing extra fails.
			assertEquals(wait[level], game.getBooleanExtra(P + "wait_key_press", !wait[level]));
			assertEquals(speed[level], game.getDoubleExtra(P + "song_speed", -1), 0);
			assertEquals(noteTime[level], game.getLongExtra(P + "note_time", -1));
			assertEquals(2, game.getIntExtra(P + "special_package", -1));
			assertEquals("Minuet in G", game.getStringExtra(P + "song_name"));
		}
		a.findViewById(R.id.btn_play_level_custom).performClick();
		a.findViewById(R.id.btn_select_play_level).performClick();
		Intent custom = shadowOf(a).getNextStartedActivity();
		assertEquals(CustomPlayActivity.class.getName(), custom.getComponent().getClassName());
		assertEquals(5, custom.getIntExtra(P + "song_id", -1));
		// Custom play is level 4.
		assertEquals(4, custom.getIntExtra(P + "play_level", -1));
		assertEquals("Bach", custom.getStringExtra(P + "song_author"));
		// A newly opened screen has custom checked, so the last chosen level is kept between
		// openings.
		assertTrue(((ToggleButton) open().get().findViewById(R.id.btn_play_level_custom)).isChecked());
	}

	// Job: custom play's preferences reach the game's extras (an untouched hand is the screen's default, the right hand).
	@Test
	public void customPlayPreferencesReachTheGame() {
		// Speed, note time and transposition are stored as strings but reach the game as double,
		// long and int extras, so the screen parses them; no hand is stored.
		app.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE).edit().putBoolean("CustomPlayWaitKeypress", false)
				.putString("CustomPlaySongSpeed", "0.75").putString("CustomPlayNoteTime", "300")
				.putString("CustomPlayTransposition", "-2").putBoolean("CustomPlayPlayAccompainment", false).commit();
		Intent intent = new Intent(app, CustomPlayActivity.class).putExtra(P + "song_id", 5).putExtra(P + "play_level", 4)
				.putExtra(P + "special_package", 2).putExtra(P + "song_name", "Minuet in G").putExtra(P + "song_author", "Bach");
		CustomPlayActivity a = Robolectric.buildActivity(CustomPlayActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The start row is clicked through the list at its adapter position, found by identity, so
		// the start preference must be in the adapter.
		Preference start = a.findPreference("CustomPlayStart");
		ListAdapter items = a.getPreferenceScreen().getRootAdapter();
		int position = 0;
		while (items.getItem(position) != start) position++;
		a.getListView().performItemClick(null, position, 0);

		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(5, game.getIntExtra(P + "song_id", -1));
		assertEquals(4, game.getIntExtra(P + "play_level", -1));
		assertFalse(game.getBooleanExtra(P + "wait_key_press", true));
		assertEquals(0.75, game.getDoubleExtra(P + "song_speed", -1), 0);
		assertEquals(300L, game.getLongExtra(P + "note_time", -1));
		assertEquals(0, game.getIntExtra(P + "play_hand", -1));
		assertEquals(-2, game.getIntExtra(P + "transposition", 0));
		assertFalse(game.getBooleanExtra(P + "play_accompainment", true));
		assertEquals(2, game.getIntExtra(P + "special_package", -1));
		assertEquals("Minuet in G", game.getStringExtra(P + "song_name"));
	}
}
