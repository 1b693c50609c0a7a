/*
 * Robolectric tests of game rules, using song 224 and a 1000 by 1000 screen. GameLogic is driven
 * by advancing time with GameTest.idle and calling updatePhisics every 50 ms, pressing keys at
 * their x positions and counting stars by reflection. SongArea, PianoKeyboard and GameActivity's
 * private rating method are tested directly with fixed times and coordinates.
 */
package it.b77.pianomasterfree;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import static it.b77.pianomasterfree.GameTest.P;
import static it.b77.pianomasterfree.GameTest.field;
import static it.b77.pianomasterfree.GameTest.idle;
import static it.b77.pianomasterfree.GameTest.keyX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.b77.pianomasterfree")
public class GameRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the onGameOver callback with score, max score and max combo, in that order.
	 */
	private long[] over;

	private GameLogic logic(boolean wait, int hand) {
		Bundle o = new Bundle();
		o.putInt(P + "song_id", 224);
		o.putBoolean(P + "wait_key_press", wait);
		o.putInt(P + "play_hand", hand);
		GameLogic g = new GameLogic(o, null, app, new GameActivity() {
			@Override
			public void onGameOver(long score, long maxScore, int maxCombo) {
				over = new long[] { score, maxScore, maxCombo };
			}
		});
		// Set before any frame so the keyboard and song area have a layout to hit-test against.
		g.setScreenSize(1000, 1000);
		return g;
	}

	private static void run(GameLogic g, long ms) {
		// For example, run(g, 2000) makes 40 updates, each 50 ms after the last.
		for (long t = 0; t < ms; t += 50) {
			idle(50);
			g.updatePhisics();
		}
	}

	private static int press(GameLogic g, int midi) throws Exception {
		int before = stars(g);
		// A tap at y 700 on the 1000-high screen, released at once. The result is the number of
		// stars the hit added.
		g.pointerDown(0, keyX(g, midi), 700);
		g.pointerUp(0);
		return stars(g) - before;
	}

	private static int stars(GameLogic g) throws Exception {
		int n = 0;
		// A slot counts as a live star when its colour is 0 or more.
		for (int c : (int[]) field(field(g, "mParticleManager"), "mStarColor"))
			if (c >= 0) n++;
		return n;
	}

	private SongArea area(Context c, int transpose) {
		PianoKeyboard kb = new PianoKeyboard(app, 0);
		kb.setKeyBoardSize(1000, 350);
		SongArea s = new SongArea(c, 224, 1, 200, transpose, 0, null);
		s.setSize(kb.getPianoKeys(), 100, 75, 650, 350, 1000);
		return s;
	}

	// GameActivity.getRating's bands, a zero best score counting as the top rating
	@Test
	public void ratingBands() throws Exception {
		Method m = GameActivity.class.getDeclaredMethod("getRating", long.class, long.class);
		m.setAccessible(true);
		// Read in pairs with the bands on the next line, as a percentage of a best score of 100.
		// For example, 59 gives band 2, 60 gives 3, and 95 or more gives 7.
		long[] ratios = { 19, 20, 39, 40, 59, 60, 69, 70, 79, 80, 89, 90, 94, 95, 100 };
		int[] bands = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };
		for (int i = 0; i < ratios.length; i++)
			assertEquals(bands[i], m.invoke(new GameActivity(), ratios[i], 100L));
		assertEquals(7, m.invoke(new GameActivity(), 0L, 0L));
	}

	// GameLogic: scoring bands (a press after a wait-mode hold scores nothing), stars per combo level, best combo, best score
	@Test
	public void scoringCombosAndBestScore() throws Exception {
		GameLogic g = logic(false, 0);
		run(g, 2000);
		// The first timely hit adds one star.
		assertEquals(1, press(g, 63));
		run(g, 400);
		press(g, 65);
		run(g, 350);
		press(g, 63);
		run(g, 150);
		press(g, 60);
		run(g, 300);
		assertEquals(1, press(g, 62));
		run(g, 300);
		// Later in the combo a hit adds two stars.
		assertEquals(2, press(g, 65));
		run(g, 6000);
		// Four presses score 130, 115, 100 and 130 three times, 735 in all. The song's maximum is
		// 15 × 130 = 1950, and the best combo is 6.
		assertArrayEquals(new long[] { 130 + 115 + 100 + 130 * 3, 15 * 130, 6 }, over);
		run(logic(false, 1), 10000);
		// The hand 1 game with no presses ends at 0 points, with a maximum of 5 × 130 and no
		// combo.
		assertArrayEquals(new long[] { 0, 5 * 130, 0 }, over);
		g = logic(true, 0);
		run(g, 2500);
		press(g, 63);
		run(g, 300);
		press(g, 65);
		Bundle b = new Bundle();
		g.onSaveInstanceState(b);
		// The score is read from the saved state under the key "score". It stays at 130, so only
		// the first press counted.
		assertEquals(130, b.getLong("score"));
	}

	// SongArea: hit window, one report per miss, wait-mode hold at an unplayed note
	@Test
	public void hitWindowMissesAndHold() {
		SongArea s = area(app, 0);
		float[] pos = new float[2];
		// -1 means no hit. These are a press too early and a press of the wrong note at the note's
		// time.
		assertEquals(-1, s.testHit(42, 1800, 0, pos), 0);
		assertEquals(-1, s.testHit(44, 2000, 0, pos), 0);
		// 0.995 just before the note's time. Pressing the same note again returns -1 because it is
		// already taken.
		assertEquals(0.995, s.testHit(42, 2199, 0, pos), 1e-6);
		assertEquals(-1, s.testHit(42, 2199, 0, pos), 0);
		assertEquals(0.5, s.testHit(44, 2300, 100, pos), 1e-6);
		// At 2800 the miss is not yet reported. At 2801 it is reported once as 1.005, and the
		// repeat call returns -1.
		assertEquals(-1, s.getMissed(2800, pos), 0);
		assertEquals(1.005, s.getMissed(2801, pos), 1e-6);
		assertEquals(-1, s.getMissed(2801, pos), 0);
		s = area(app, 0);
		// Before the first note, the stop time is the time given. While the note at 2000 is
		// unplayed, time stops there. Once it is hit, the time passes through.
		assertEquals(1500, s.getSongStopTime(1500));
		assertEquals(2000, s.getSongStopTime(2250));
		s.testHit(42, 2000, 0, pos);
		assertEquals(2250, s.getSongStopTime(2250));
	}

	// SongArea: transposition is clamped to the keyboard; a malformed song file becomes one dummy note
	@Test
	public void transpositionAndMalformedSong() {
		// A transposition of 2 gives 65. A transposition of 50 or -50 is clamped to 108 or 21, the
		// ends of an 88-key keyboard.
		assertEquals(65, area(app, 2).getNoteToBePlayed(2001, 0).getMidiNumber());
		assertEquals(108, area(app, 50).getNoteToBePlayed(2001, 0).getMidiNumber());
		assertEquals(21, area(app, -50).getNoteToBePlayed(2001, 0).getMidiNumber());
		Context bad = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						// Every raw resource reads as one full line and one short line. The song
						// then has one note and a game over time of 5000.
						return new ByteArrayInputStream("0,0,60\n500,0\n".getBytes());
					}
				};
			}
		};
		SongArea s = area(bad, 0);
		assertEquals(5000, s.getGameOverTime());
		assertEquals(1, s.getNoteCount());
	}

	// PianoKeyboard: a black key wins over the white under it, a held key is not retriggered
	@Test
	public void keyboardHitTest() {
		PianoKeyboard kb = new PianoKeyboard(app, 0);
		kb.setKeyBoardSize(1000, 350);
		// At x 80, y 300 hits key 1 (black), while the lower y 100 falls on white key 0.
		assertEquals(1, kb.pointerDown(0, 80, 300));
		assertEquals(0, kb.pointerDown(1, 80, 100));
		// Key 1 is still held by pointer 0, so a second pointer on it gets -1. Lower down, the
		// white key 2 is hit.
		assertEquals(-1, kb.pointerDown(2, 120, 300));
		assertEquals(2, kb.pointerDown(3, 120, 100));
		// y 400 is above the 350-high keyboard, so no key is hit.
		assertEquals(-1, kb.pointerDown(4, 120, 400));
		kb.pointerUp(0);
		// Once pointer 0 lifts, key 1 can be taken by a new pointer.
		assertEquals(1, kb.pointerDown(5, 120, 300));
	}
}
