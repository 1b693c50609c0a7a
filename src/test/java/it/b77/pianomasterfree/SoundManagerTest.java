/*
 * Robolectric tests of the SoundManager singleton: which sample and playback rate a note index
 * plays, read back from the shadow SoundPool's record of playbacks. reset clears the static
 * _instance before each test, so every test starts from a new manager.
 */
package it.b77.pianomasterfree;

import android.content.Context;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		ReflectionHelpers.setStaticField(SoundManager.class, "_instance", null);
	}

	// initAsync without a listener loads the samples; playSound(i) plays sample i/3 at rate RATE[i%3].
	@Test
	public void initAsyncLoadsAndPlaySoundPicksSampleAndRate() throws Exception {
		SoundManager sm = SoundManager.getInstance();
		sm.initAsync(ctx, null);
		assertTrue(sm.isLoading());
		// Polls for up to 500 × 10 ms while loading runs in the background.
		for (int i = 0; i < 500 && sm.isLoading(); i++) Thread.sleep(10);
		assertFalse(sm.isLoading());
		assertTrue(sm.isInitialized());
		for (int index : new int[]{6, 7, 8, 86}) sm.playSound(index);
		// Indexes 6, 7 and 8 all use sample 2, note_e1, at rates 2^(−1/12), 1 and 2^(1/12): one
		// semitone down, unchanged and up. Index 86 is sample 28, note_bb7, raised.
		assertEquals(Arrays.asList(0.9438743f, 1f, 1.0594631f), rates(sm, R.raw.note_e1));
		assertEquals(Arrays.asList(1.0594631f), rates(sm, R.raw.note_bb7));
	}

	// On a listed Xperia a raised note plays the next sample two semitones lower, past the last one nothing.
	@Test
	public void xperiaPlaysNextSampleLowered() {
		ShadowBuild.setDevice("C6603");
		SoundManager sm = SoundManager.getInstance();
		sm.Init(ctx, null);
		for (int index : new int[]{7, 8, 85, 86}) sm.playSound(index);
		// Index 8 now plays note_g1 at 2^(−2/12) instead of note_e1 raised; 86 plays nothing, so
		// note_bb7 has only index 85's plain playback.
		assertEquals(Arrays.asList(1f), rates(sm, R.raw.note_e1));
		assertEquals(Arrays.asList(0.8908987f), rates(sm, R.raw.note_g1));
		assertEquals(Arrays.asList(1f), rates(sm, R.raw.note_bb7));
	}

	private static List<Float> rates(SoundManager sm, int res) {
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sm, "mSoundPool"));
		List<Float> rates = new ArrayList<>();
		for (ShadowSoundPool.Playback playback : pool.getResourcePlaybacks(res)) rates.add(playback.rate);
		return rates;
	}
}
