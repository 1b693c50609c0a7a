/*
 * Robolectric tests that play GameActivity with no GL thread. Each test builds the activity from
 * an intent of song extras, takes its renderer by reflection and calls the surface callbacks
 * itself. It then moves the main looper and the renderer forward together in 20 ms frames. Touches
 * go to the content view at key centres computed from the keyboard's own offsets. Results are read
 * from saved-state bundles and the next started intent. The field c holds the current controller
 * and is used by view(), saved() and the touch helpers, so a start call must come first.
 */
package it.b77.pianomasterfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.b77.pianomasterfree")
public class GameTest {
	static final String P = "it.b77.pianomasterfree.";
	/**
	 * Answers each GL10 call with the zero value of a primitive return type, read from a fresh
	 * one-element array (int gives 0, boolean false), and null for void or object returns, so the
	 * renderer runs without a real OpenGL context.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class },
			(p, m, a) -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Screen x of a key's centre. The key array starts at MIDI note 21, so note 63 is index 42.
	 * The result is the key's offset minus the keyboard's scroll offset, plus half a white key
	 * width when the colour is 0 or half a black key width otherwise.
	 */
	static float keyX(GameLogic g, int midi) throws Exception {
		PianoKeyboard kb = (PianoKeyboard) field(g, "mKeyboard");
		PianoKey k = kb.getPianoKeys()[midi - 21];
		return k.getxOffset() - (Float) field(kb, "mKeyboardOffset") + (k.getColor() == 0 ? kb.getWhiteKeyWidth() : kb.getBlackKeyWidth()) / 2;
	}

	/**
	 * Moves the looper clock forward by ms and runs every task that comes due, so posted timers
	 * fire as if that time had passed.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ActivityController<GameActivity> c;

	/**
	 * The surface size comes from the laid-out view, so this runs after setup; after a recreate it
	 * is called again with the new controller.
	 */
	private GameRenderer start(ActivityController<GameActivity> controller) throws Exception {
		c = controller;
		GameRenderer r = (GameRenderer) field(c.get(), "mGameRenderer");
		r.onSurfaceCreated(GL, null);
		r.onSurfaceChanged(GL, view().getWidth(), view().getHeight());
		return r;
	}

	private GameRenderer start(int level) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		i.putExtra(P + "song_id", 224);
		i.putExtra(P + "wait_key_press", false);
		i.putExtra(P + "song_speed", 1.0);
		i.putExtra(P + "note_time", 200L);
		i.putExtra(P + "play_level", level);
		i.putExtra(P + "special_package", 0);
		i.putExtra(P + "song_name", "Prelude");
		return start(Robolectric.buildActivity(GameActivity.class, i).setup());
	}

	private View view() {
		return ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * One frame per 20 ms of looper time, idling before each draw; ms rounds up to a multiple of
	 * 20, so 300 gives 15 frames.
	 */
	private void play(GameRenderer r, long ms) {
		for (long t = 0; t < ms; t += 20) {
			idle(20);
			r.onDrawFrame(GL);
		}
	}

	private void touch(float x, float y) {
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Touches at 70% of the view's height, where the tests expect the keyboard.
	 */
	private void key(GameRenderer r, int midi) throws Exception {
		touch(keyX((GameLogic) field(r, "mGameLogic"), midi), view().getHeight() * 0.7f);
	}

	private Bundle saved() {
		Bundle b = new Bundle();
		c.saveInstanceState(b);
		return b;
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(0);
	}

	// The game: a hit scores, a wrong key scores nothing and ends the combo, the song end opens the score screen
	@Test
	public void hitWrongKeyAndSongEnd() throws Exception {
		GameRenderer r = start(1);
		play(r, 2000);
		key(r, 63);
		play(r, 300);
		key(r, 64);
		key(r, 65);
		play(r, 7000);
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ViewHighScoresActivity.class.getName(), next.getComponent().getClassName());
		// 260 is twice the 130 that key 63 alone earns in rotationKeepsStateAndPauses, and
		// max_combo 1 means no two hits were counted in a row.
		assertEquals(260, next.getLongExtra(P + "scores", -1));
		assertEquals(1, next.getIntExtra(P + "max_combo", -1));
		assertEquals(0, next.getIntExtra(P + "rating", -1));
		assertEquals(224, next.getIntExtra(P + "song_id", -1));
	}

	// Auto (level 3) plays the song's notes itself and closes at the end
	@Test
	public void autoPlaysAndCloses() throws Exception {
		SoundManager.getInstance().Init(RuntimeEnvironment.getApplication(), null);
		GameRenderer r = start(3);
		play(r, 10000);
		SoundPool pool = (SoundPool) field(SoundManager.getInstance(), "mSoundPool");
		assertFalse(shadowOf(pool).getResourcePlaybacks(R.raw.note_e4).isEmpty());
		assertTrue(c.get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	// A touch in the top part pauses; Resume, Retry and Exit do what the dialog says
	@Test
	public void pauseDialog() throws Exception {
		GameRenderer r = start(1);
		play(r, 1000);
		touch(100, 10);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		play(r, 1000);
		// Frames kept being drawn while the dialog showed, yet songTime stayed at 1000.
		assertEquals(1000, saved().getLong("songTime"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		play(r, 500);
		assertEquals(1500, saved().getLong("songTime"), 50);
		touch(100, 10);
		// Neutral is Retry: the activity finishes and starts GameActivity again with the same play
		// level.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(c.get().isFinishing());
		Intent retry = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), retry.getComponent().getClassName());
		assertEquals(1, retry.getIntExtra(P + "play_level", -1));
		start(1);
		touch(100, 10);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	// Rotating keeps score and song time and comes back paused
	@Test
	public void rotationKeepsStateAndPauses() throws Exception {
		GameRenderer r = start(1);
		play(r, 2000);
		key(r, 63);
		play(r, 500);
		// recreate saves and restores state into a new activity, whose renderer needs its own
		// surface callbacks.
		r = start(c.recreate());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		play(r, 500);
		// Exactly 2000 + 500, since the recreated game stayed paused through the last 500 ms.
		assertEquals(2500, saved().getLong("songTime"));
		assertEquals(130, saved().getLong("score"));
		click(DialogInterface.BUTTON_POSITIVE);
		play(r, 500);
		assertEquals(3000, saved().getLong("songTime"), 50);
	}
}
