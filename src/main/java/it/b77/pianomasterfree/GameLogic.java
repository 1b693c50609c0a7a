package it.b77.pianomasterfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import javax.microedition.khronos.opengles.GL10;

public class GameLogic {

	// combo level increases when current combo count reaches this value
	private static final long[] COMBO_LEVEL = { 5, 15, 30 };
	// combo multiplier
	private static final double[] COMBO_MULT = { 1.0, 1.0, 1.0, 1.0 };
	// stars number for hit feedback
	private static final int[] COMBO_STARS = {1, 2, 3, 4};
	
	// building blocks of score
	private static final long POINTS_PERFECT = 130;
	private static final long POINTS_GREAT = 115;
	private static final long POINTS_GOOD = 100;
	private static final long POINTS_MISS = 0;
	private static final long POINTS_WRONG = 0;

	
	private SoundManager mSoundManager;
	private Context mContext;
	private GameActivity mGameActivity;
	// pressed keys tracker
	private PianoKeyboard mKeyboard;
	// song notes
	private SongArea mSongArea;
	// stars and text feedback
	private ParticleManager mParticleManager;
	// view sizes
	private float mViewWidth, mViewHeight;
	// variables for new frame computation
	private long mCurrentTime, mPreviousTime, mSongTime, mWaitTime;
	// when song time passes this value the game is over and the score screen is shown
	private long mGameOverTime;
	// flags
	private boolean mGameOver, mGamePaused, mShowStars, mShowHit, mShowCombo, mShowWrong, mShowTime,mShowNoteNames;
	// the channel played by the hand for the challenge
	private int mPlayChannel, mAutoplayChannel;
	// if game is waitKeyPress
	private boolean mWaitKeyPress;
	// current score
	private long mScore;
	// current continuous hits
	private int mComboCount, mMaxCombo;
	
	private static final String KEY_SONG_TIME = "songTime", 
			KEY_SCORE = "score", KEY_MAX_COMBO="maxCombo";
	
	public GameLogic (Bundle gameOptions ,Bundle savedInstanceState, Context context, GameActivity gameActivity) {
		mContext = context;
		mGameActivity = gameActivity;
		mCurrentTime = System.currentTimeMillis();
		mScore = 0;
		mComboCount = 0;
		mMaxCombo = 0;
		mWaitTime = 0;
		mWaitKeyPress = gameOptions.getBoolean("it.b77.pianomasterfree.wait_key_press");
		mPlayChannel = gameOptions.getInt("it.b77.pianomasterfree.play_hand",0);
		if (gameOptions.getInt("it.b77.pianomasterfree.play_level")==PianoMasterActivity.PLAY_LEVEL_LISTEN) {
			// Level 3: nothing is left for the user, misses are never checked, and the user's own
			// notes are pressed visually by the autoplay.
			mAutoplayChannel = -1;
		} else {
			if (gameOptions.getBoolean("it.b77.pianomasterfree.play_accompainment",true)) {
				// With accompaniment the other hand (0 or 1) is autoplayed. Channel 2 turns
				// autoplay off, since the autoplay check below needs a channel under 2.
				mAutoplayChannel = (mPlayChannel + 1) % 2;
			} else {
				mAutoplayChannel = 2;
			}
		}		
		mGameOver = false;
		mGamePaused = false;
		// Restores time, score and max combo. The running combo always restarts at 0.
		if (savedInstanceState!=null) {
			mMaxCombo = savedInstanceState.getInt(KEY_MAX_COMBO);
			mScore = savedInstanceState.getLong(KEY_SCORE);
			mSongTime = savedInstanceState.getLong(KEY_SONG_TIME);
		}
		
		// get feedback options
		SharedPreferences prefs = context.getSharedPreferences(
				"PMPrefs", Context.MODE_PRIVATE);
		mShowStars = prefs.getBoolean("ShowStars",true);
		mShowHit = prefs.getBoolean("ShowHit",true);
		mShowCombo = prefs.getBoolean("ShowCombo",true);
		mShowWrong = prefs.getBoolean("ShowWrong",true);
		mShowTime = prefs.getBoolean("ShowTime",true);
		mShowNoteNames = prefs.getBoolean("ShowNoteNames",true);
		
		mSongArea = new SongArea(context, gameOptions.getInt("it.b77.pianomasterfree.song_id"), gameOptions.getDouble("it.b77.pianomasterfree.song_speed",1),
				gameOptions.getLong("it.b77.pianomasterfree.note_time",200), 
				gameOptions.getInt("it.b77.pianomasterfree.transposition",0),
				mPlayChannel, savedInstanceState);
		mGameOverTime = mSongArea.getGameOverTime(); 
		mKeyboard = new PianoKeyboard(context,mSongArea.getKeyBoardOffset());
		mParticleManager = new ParticleManager(context);
		mSoundManager = SoundManager.getInstance();
	}
	
	public void initGl (GL10 gl) {
		mKeyboard.initGl(gl);
		mSongArea.initGl(gl);
		mParticleManager.initGl(gl, mWaitKeyPress);
	}

	public void updatePhisics() {
		if (mGamePaused) {
			// game paused
			// just update particles position in the activity paused state
			float relativeTime;
			if (mShowTime) {
				// Fraction of the song already played, for the time display. -1 tells the particle
				// manager to hide it.
				relativeTime = 1f*mSongTime/mGameOverTime;
			} else {
				relativeTime=-1;
			}
			// While paused, song time is frozen and particles are moved with a zero delta.
			mParticleManager.moveParticles(0,relativeTime);
		} else {
			mPreviousTime = mCurrentTime;
			mCurrentTime = System.currentTimeMillis();
			// Wall-clock delta. resumeGame and setScreenSize reset both timestamps so paused or
			// loading time is not added.
			long deltaTime = mCurrentTime - mPreviousTime;
			mSongTime += deltaTime;
			// mGameOver makes onGameOver fire only once, although frames keep being computed
			// afterwards.
			if (mSongTime>mGameOverTime && !mGameOver) {
				// game over
				mGameOver = true;
				double maxScore=0;
				long prevLevel=0;
				for (int i=0;i<COMBO_LEVEL.length;i++) {
					// Best possible score, with every note perfect and the multiplier of each
					// combo band applied. With every multiplier at 1.0, 100 notes give 5*130 +
					// 10*130 + 15*130 + 70*130 = 13000.
					maxScore += (COMBO_LEVEL[i]-prevLevel)*POINTS_PERFECT*COMBO_MULT[i];
					prevLevel = COMBO_LEVEL[i];
				}				
				maxScore += (mSongArea.getNoteCount()-prevLevel)*POINTS_PERFECT*COMBO_MULT[COMBO_LEVEL.length];
				mGameActivity.onGameOver(mScore,Math.round(maxScore),mMaxCombo);
			}
			if (mWaitKeyPress) {
				// update song time to top level note time
				// if the user did not press it
				long newSongTime = mSongArea.getSongStopTime(mSongTime);
				// In wait mode the song is held at the next unplayed note. mWaitTime adds up how
				// long it has been held and drops to 0 once the song runs freely again.
				if (newSongTime < mSongTime) {
					mWaitTime += (mSongTime - newSongTime);
				} else {
					mWaitTime = 0;
				}
				mSongTime = newSongTime;
			}
			// update keyboard offset for the given song time
			float keyboardOffset = mSongArea.moveKeyboard(mSongTime, deltaTime);
			mKeyboard.setKeyboardOffset(keyboardOffset);
			// update particles offset for the given song time
			mParticleManager.setKeyboardOffset(keyboardOffset);
			float relativeTime;
			if (mShowTime) {
				relativeTime = 1f*mSongTime/mGameOverTime;
			} else {
				relativeTime=-1;
			}
			mParticleManager.moveParticles(deltaTime,relativeTime);
			// Misses and autoplay are only processed while the song is not being held.
			if (mWaitTime==0) {
				if (mAutoplayChannel>=0) {
					// check if any notes were missed
					float[] pos = new float[2];
					float missDistance = mSongArea.getMissed(mSongTime, pos);
					// getMissed reports one missed note per call, so it is called until it returns
					// a negative value. Each miss resets the combo.
					while (missDistance>=0) {
						// if yes then we draw "miss" text and
						// update score (if the user missed the note it must receive no points)
						if (mShowHit) {
							mParticleManager.setString(ParticleManager.STRING_MISS);
						}
						mScore += POINTS_MISS;
						mComboCount = 0;
						missDistance = mSongArea.getMissed(mSongTime, pos);
					}
				}
				if (mAutoplayChannel < 2) {
					// check if the auto play has to play any notes
					SongNote note = mSongArea.getNoteToBePlayed(mSongTime,mAutoplayChannel);
					if (mAutoplayChannel<0 && note!=null) {
						// if autoplayer has no channel and must play a note, 
						// then all keys should be up
						mKeyboard.allKeysUp();
					}
					while (note!=null) {
						// the auto play has to play a note
						mSoundManager.playSound(note.getMidiNumber() - mKeyboard.getNoteFirstKey());
						if (mAutoplayChannel<0 && note.getChannel()==mPlayChannel) {
							// if autoplayer has no channel and the note is for the user,
							// then its pressed key should show up
							mKeyboard.keyDown(note.getMidiNumber() - mKeyboard.getNoteFirstKey());
						}
						note = mSongArea.getNoteToBePlayed(mSongTime, mAutoplayChannel);
					}
				}
			}

		}
	}
	
	public void draw(GL10 gl) {
		// draw background
		mSongArea.drawBackground(gl);
		mParticleManager.drawParticlesBottom(gl,mShowTime);
		// draw song notes
		mSongArea.draw(gl, mSongTime);
		// draw keyboard
		mKeyboard.draw(gl,mShowNoteNames);
		// draw star particles
		mParticleManager.drawParticlesTop(gl);
	}

	public void setScreenSize(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
		// The keyboard takes the bottom 35% of the height and the song area the top 65%.
		mKeyboard.setKeyBoardSize(width, height * .35f);
		mSongArea.setSize(mKeyboard.getPianoKeys(), mKeyboard.getWhiteKeyWidth(), 
				mKeyboard.getBlackKeyWidth(), height * .65f, height*.35f, width);
		mParticleManager.setSize(width, height, height*.35f);
		mCurrentTime = System.currentTimeMillis();
		mPreviousTime = mCurrentTime; 
	}

	public void pauseGame() {
		mGamePaused = true;	
	}

	public void resumeGame() {
		// reset time to avoid time leak due to paused state
		mPreviousTime = System.currentTimeMillis();
		mCurrentTime = mPreviousTime; 
		mGamePaused = false;
	}

	/** called from renderer thread */
	public void pointerDown(int pointerId, float x, float y) {
		// The y value is flipped so the keyboard and particles get a bottom-up coordinate.
		int note = mKeyboard.pointerDown(pointerId, x, mViewHeight - y);
		float[] pos = new float[2];
		if (note>=0) {
			// user pressed a valid key
			mSoundManager.playSound(note);
			// The level comes from the combo before this hit. A count of 4 gives level 0, so it
			// stays at 1 star until the fifth hit in a row has been counted.
			int comboLevel = COMBO_LEVEL.length;
			for (int i=0;i<COMBO_LEVEL.length;i++) {
				// search the multiplier level according to current combo
				if (mComboCount<COMBO_LEVEL[i]) {
					comboLevel=i;
					break;
				}
			}
			// check if the keystroke was correct
			// if yes, then an estimated key position is returned by input array 
			// used to place the stars
			float hitDistance = mSongArea.testHit(note, mSongTime, mWaitTime, pos);
			// A negative distance means a key that matches no note: it scores nothing and ends the
			// combo.
			if (hitDistance<0) {
				if (mShowWrong) {
					mParticleManager.addWrong(x, mViewHeight-y);
				}
				mScore += POINTS_WRONG;
				mComboCount = 0;
			} else {
				// Timing bands: 0.3 or less is perfect, 0.6 or less great, 1 or less good, and
				// more than 1 counts as a miss.
				if (hitDistance<=0.3) {
					if (mShowStars) {
						mParticleManager.addStars(pos[0], pos[1], ParticleManager.STAR_GOLD, COMBO_STARS[comboLevel]);
					}
					if (mShowHit) {
						mParticleManager.setString(ParticleManager.STRING_PERFECT);
					}
					// The compound assignment casts the double product back to long, dropping any
					// fraction.
					mScore += POINTS_PERFECT*COMBO_MULT[comboLevel];
					mComboCount++;
					// The combo counter only shows from level 1, that is once at least 5 hits in a
					// row came before this one.
					if (comboLevel>0 && mShowCombo) {
						mParticleManager.setCombo(mComboCount);
					}
				} else if (hitDistance<=0.6) {
					if (mShowStars) {
						mParticleManager.addStars(pos[0], pos[1], ParticleManager.STAR_SILVER, COMBO_STARS[comboLevel]);
					}
					if (mShowHit) {
						mParticleManager.setString(ParticleManager.STRING_GREAT);
					}
					mScore += POINTS_GREAT*COMBO_MULT[comboLevel];
					mComboCount++;
					if (comboLevel>0 && mShowCombo) {
						mParticleManager.setCombo(mComboCount);
					}
				} else if (hitDistance<=1) {
					if (mShowStars) {
						mParticleManager.addStars(pos[0], pos[1], ParticleManager.STAR_BRONZE, COMBO_STARS[comboLevel]);
					}
					if (mShowHit) {
						mParticleManager.setString(ParticleManager.STRING_GOOD);
					}
					mScore += POINTS_GOOD*COMBO_MULT[comboLevel];
					mComboCount++;
					if (comboLevel>0 && mShowCombo) {
						mParticleManager.setCombo(mComboCount);
					}
				} else {
					if (mShowHit) {
						mParticleManager.setString(ParticleManager.STRING_MISS);
					}
					mScore += POINTS_MISS;
					mComboCount = 0;
				}
			}
			if (mComboCount>mMaxCombo) {
				mMaxCombo = mComboCount;
			}
		}
	}

	/** called from renderer thread */
	public void pointerUp(int pointerId) {
		mKeyboard.pointerUp(pointerId);
	}

	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones the constructor reads when restoring.
		outState.putLong(KEY_SONG_TIME, mSongTime);
		outState.putLong(KEY_SCORE, mScore);
		outState.putInt(KEY_MAX_COMBO, mMaxCombo);
		if (mSongArea!=null) mSongArea.onSaveInstanceState(outState);
	}

}
