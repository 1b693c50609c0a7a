/*
 * Robolectric tests of the score screen. show() starts ViewHighScoresActivity for song 224 at play
 * level 1, passing points, rating and max combo as extras, and stored() reads back the saved
 * record for that song and level. The first test plays three games on the same database, so each
 * step depends on the records left by the one before; the second test checks the intents the
 * buttons start.
 */
package it.b77.pianomasterfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewHighScoresTest {
	/**
	 * Every extra key is this package name plus a suffix.
	 */
	private static final String P = "it.b77.pianomasterfree.";

	private Activity show(long points, int rating, int combo) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewHighScoresActivity.class);
		i.putExtra(P + "song_id", 224);
		i.putExtra(P + "play_level", 1);
		i.putExtra(P + "special_package", 0);
		i.putExtra(P + "song_name", "Prelude");
		i.putExtra(P + "scores", points);
		i.putExtra(P + "rating", rating);
		i.putExtra(P + "max_combo", combo);
		Activity a = Robolectric.buildActivity(ViewHighScoresActivity.class, i).setup().get();
		// Drains the main looper so work the activity posts while starting has run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the record for song 224 at level 1 through a DbAdapter that is opened and closed for
	 * this one call.
	 */
	private static SavedScore stored() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		SavedScore s = db.getScore(224, 1);
		db.close();
		return s;
	}

	// The score screen saves a new record only when higher and shows the previous one
	@Test
	public void recordSavedOnlyWhenHigher() {
		// No earlier record: the previous points show as "-" and 500 is saved.
		Activity a = show(500, 3, 7);
		assertEquals("-", text(a, R.id.txtPreviousPoints));
		assertEquals(500, stored().getPoints());
		// 400 is lower, so the stored 500 and its combo of 7 are kept even though this game's
		// combo of 9 is higher.
		a = show(400, 2, 9);
		assertEquals("500", text(a, R.id.txtPreviousPoints));
		assertEquals("Your score", text(a, R.id.txtCurrentScore));
		assertEquals(500, stored().getPoints());
		assertEquals(7, stored().getMaxCombo());
		// 600 beats 500: the old record still shows, with its rating 3 as Good, and the new points
		// and rating 4 are saved.
		a = show(600, 4, 8);
		assertEquals("500", text(a, R.id.txtPreviousPoints));
		assertEquals("Good", text(a, R.id.txtPreviousRating));
		assertEquals("New record!", text(a, R.id.txtCurrentScore));
		assertEquals(600, stored().getPoints());
		assertEquals(4, stored().getRating());
	}

	// Try again restarts the game, Back to menu opens the song list, Share sends the score text
	@Test
	public void buttons() {
		// Each getNextStartedActivity call removes the intent it returns, so the checks follow the
		// order of the clicks.
		Activity a = show(600, 4, 8);
		a.findViewById(R.id.btnTryAgain).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(224, next.getIntExtra(P + "song_id", -1));
		assertEquals(1, next.getIntExtra(P + "play_level", -1));
		a.findViewById(R.id.btnBackToMenu).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(SongSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(224, next.getIntExtra(P + "song_id", -1));
		a.findViewById(R.id.btnShare).performClick();
		// Share starts a chooser, so the SEND intent is read from the chooser's EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Play level 1 is named Real time and rating 4 Very good.
		assertEquals("I played Prelude (Real time) on Piano Master: rating Very good, 600 points!", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
