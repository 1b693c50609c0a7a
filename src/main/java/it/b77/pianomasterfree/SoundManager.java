/*
 * Keeps one shared SoundPool loaded with 29 piano samples and plays keys by index, pitch-shifting
 * each sample so that it covers three adjacent semitones. Callers take the single instance from
 * getInstance, then load with Init directly or with initAsync on a background thread, which
 * reports progress to an optional activity listener. playSound ignores every call until Init has
 * set mInitialized. On listed devices the highest key of each group of three comes from the next
 * sample instead.
 */
package it.b77.pianomasterfree;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.Arrays;

public final class SoundManager {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static SoundManager _instance = null;
	private boolean mInitialized = false;
	/**
	 * Volatile so that other threads see the value the loader thread writes.
	 */
	private volatile boolean mLoading = false;
	private Context mContext = null;
	private SoundPool mSoundPool;
	/**
	 * Sound IDs returned by SoundPool.load, indexed by sample number 0 to 28, which is what play
	 * takes.
	 */
	private int[] mSoundPoolMap;
	/**
	 * Build.DEVICE values for which playSound never raises a sample's pitch.
	 */
	private static final String XPERIA_BUG_DEVICES[] = { "C6602", "C6603", "C6606", "C6616", "L36h", "SO-02E", "C6802", "C6806",
			"C6833", "C6843", "SGP412", "SOL24", "XL39h", "C6902", "C6903", "C6906", "C6916", "C6943", "L39h", "L39t", "L39u",
			"SO-01F", "SOL23", "D5503", "M51w", "SO-02F", "D6502", "D6503", "D6543", "SO-03F", "SGP511", "SGP512", "SGP521",
			"SGP551", "SGP561", "SO-05F", "SOT21", "D6563", "401SO", "D6603", "D6616", "D6643", "D6646", "D6653", "SO-01G",
			"SOL26", "leo", "D5803", "D5833", "SO-02G", "D6633", "D6683", "SGP611", "SGP612", "SGP621", "SGP641", "E6553", "E6533",
			"D6708", "402SO", "SO-03G", "SOV31", "SGP771", "SO-05G", "SOT31", "SGP712", "E6508", "501SO", "E6603", "E6653", "SO-01H",
			"SOV32", "E5803", "E5823", "SO-02H", "E6853", "SO-03H", "E6833", "E6883", "E6633", "E6683", "C6502", "C6503", "C6506",
			"L35h", "SOL25", "C5306", "C5502", "C5503"};
	/**
	 * Rates are 2^(-1/12) (one semitone down), unity, 2^(1/12) (one semitone up) and 2^(-2/12)
	 * (two semitones down). Only the device workaround uses index 3.
	 */
	private static final float[] RATE = { 0.9438743f, 1f, 1.0594631f, 0.8908987f };
	private boolean mXperiaBug;

	private SoundManager() {

	}

	public static SoundManager getInstance() {
		if (_instance == null) {
			_instance = new SoundManager();
		}
		return _instance;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * True from an initAsync call until its loading ends.
	 */
	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Loads the samples as Init does, on a new thread. A null listener gets no progress calls.
	 */
	public void initAsync(final Context context, final PianoMasterActivity progressListener) {
		// Set before the thread starts, so isLoading is already true when this method returns.
		mLoading = true;
		new Thread() {
			@Override
			public void run() {
				// The listener callbacks run on this background thread, not on the caller's.
				Init(context, progressListener);
				mLoading = false;
			}
		}.start();
	}

	/**
	 * Passes Init's progress on to the listener, if there is one.
	 */
	private static final class ProgressForwarder {
		private final PianoMasterActivity mListener;

		ProgressForwarder(PianoMasterActivity listener) {
			mListener = listener;
		}

		void onProgressUpdate(int progress) {
			if (mListener != null) mListener.onProgressUpdate(progress);
		}

		void onSoundInitComplete() {
			if (mListener != null) mListener.onSoundInitComplete();
		}
	}

	public void Init(Context context, PianoMasterActivity listener) {
		final ProgressForwarder progressListener = new ProgressForwarder(listener);
		mContext = context;

		// At most 16 streams can play at the same time.
		mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);

		// Holds 29 samples spaced three semitones apart, note_bb0 through note_bb7.
		mSoundPoolMap = new int[29];

		// Checked once here so that playSound needs no list lookup per note.
		mXperiaBug = Arrays.asList(XPERIA_BUG_DEVICES).contains(Build.DEVICE);

		// Progress is reported before each load, climbing about 3.4 per sample, and reaches 100
		// after the last one.
		progressListener.onProgressUpdate(3);
		mSoundPoolMap[0] = mSoundPool.load(context, R.raw.note_bb0, 1);
		progressListener.onProgressUpdate(6);
		mSoundPoolMap[1] = mSoundPool.load(context, R.raw.note_db1, 1);
		progressListener.onProgressUpdate(10);
		mSoundPoolMap[2] = mSoundPool.load(context, R.raw.note_e1, 1);
		progressListener.onProgressUpdate(13);
		mSoundPoolMap[3] = mSoundPool.load(context, R.raw.note_g1, 1);

		progressListener.onProgressUpdate(16);
		mSoundPoolMap[4] = mSoundPool.load(context, R.raw.note_bb1, 1);
		progressListener.onProgressUpdate(20);
		mSoundPoolMap[5] = mSoundPool.load(context, R.raw.note_db2, 1);
		progressListener.onProgressUpdate(23);
		mSoundPoolMap[6] = mSoundPool.load(context, R.raw.note_e2, 1);
		progressListener.onProgressUpdate(26);
		mSoundPoolMap[7] = mSoundPool.load(context, R.raw.note_g2, 1);

		progressListener.onProgressUpdate(30);
		mSoundPoolMap[8] = mSoundPool.load(context, R.raw.note_bb2, 1);
		progressListener.onProgressUpdate(33);
		mSoundPoolMap[9] = mSoundPool.load(context, R.raw.note_db3, 1);
		progressListener.onProgressUpdate(36);
		mSoundPoolMap[10] = mSoundPool.load(context, R.raw.note_e3, 1);
		progressListener.onProgressUpdate(40);
		mSoundPoolMap[11] = mSoundPool.load(context, R.raw.note_g3, 1);

		progressListener.onProgressUpdate(43);
		mSoundPoolMap[12] = mSoundPool.load(context, R.raw.note_bb3, 1);
		progressListener.onProgressUpdate(46);
		mSoundPoolMap[13] = mSoundPool.load(context, R.raw.note_db4, 1);
		progressListener.onProgressUpdate(50);
		mSoundPoolMap[14] = mSoundPool.load(context, R.raw.note_e4, 1);
		progressListener.onProgressUpdate(53);
		mSoundPoolMap[15] = mSoundPool.load(context, R.raw.note_g4, 1);

		progressListener.onProgressUpdate(56);
		mSoundPoolMap[16] = mSoundPool.load(context, R.raw.note_bb4, 1);
		progressListener.onProgressUpdate(60);
		mSoundPoolMap[17] = mSoundPool.load(context, R.raw.note_db5, 1);
		progressListener.onProgressUpdate(63);
		mSoundPoolMap[18] = mSoundPool.load(context, R.raw.note_e5, 1);
		progressListener.onProgressUpdate(66);
		mSoundPoolMap[19] = mSoundPool.load(context, R.raw.note_g5, 1);

		progressListener.onProgressUpdate(70);
		mSoundPoolMap[20] = mSoundPool.load(context, R.raw.note_bb5, 1);
		progressListener.onProgressUpdate(73);
		mSoundPoolMap[21] = mSoundPool.load(context, R.raw.note_db6, 1);
		progressListener.onProgressUpdate(76);
		mSoundPoolMap[22] = mSoundPool.load(context, R.raw.note_e6, 1);
		progressListener.onProgressUpdate(80);
		mSoundPoolMap[23] = mSoundPool.load(context, R.raw.note_g6, 1);

		progressListener.onProgressUpdate(83);
		mSoundPoolMap[24] = mSoundPool.load(context, R.raw.note_bb6, 1);
		progressListener.onProgressUpdate(86);
		mSoundPoolMap[25] = mSoundPool.load(context, R.raw.note_db7, 1);
		progressListener.onProgressUpdate(90);
		mSoundPoolMap[26] = mSoundPool.load(context, R.raw.note_e7, 1);
		progressListener.onProgressUpdate(93);
		mSoundPoolMap[27] = mSoundPool.load(context, R.raw.note_g7, 1);

		progressListener.onProgressUpdate(96);
		mSoundPoolMap[28] = mSoundPool.load(context, R.raw.note_bb7, 1);
		progressListener.onProgressUpdate(100);

		// Set only after every load call has returned, which enables playSound.
		mInitialized = true;
		progressListener.onSoundInitComplete();
	}

	/**
	 * Synchronized so that concurrent calls reach the SoundPool one at a time.
	 */
	public synchronized void playSound(int index) {
		if (mInitialized) {
			// Rate 0 plays the sample a semitone low, 1 plays it as recorded and 2 plays it a
			// semitone high. For example, index 8 gives sample 2 (note_e1) at 1.0594631.
			int rate = index % 3;
			int sound = index / 3;

			if (mXperiaBug) {
				// sur ces appareils, on joue l'échantillon suivant
				// baissé de deux demi-tons au lieu de monter d'un demi-ton
				if (rate == 2) {
					// On a listed device, index 8 instead plays sample 3 (note_g1) at 0.8908987,
					// which gives the same pitch approached from above.
					rate = 3;
					sound++;
				}
			}

			// The top key, index 86, maps to sample 29 on listed devices and is then skipped, as
			// is any index of 87 or more.
			if (sound < mSoundPoolMap.length) {
				// Both channels play at volume 1 with priority 1 and no looping.
				mSoundPool.play(mSoundPoolMap[sound], 1, 1, 1, 0, RATE[rate]);
			}
		}
	}
}
