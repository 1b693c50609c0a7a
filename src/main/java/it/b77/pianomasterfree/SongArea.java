/*
 * Runs the falling-note lane of a piano game. It loads a song from a raw text resource into an
 * array of SongNote, draws the upcoming notes of one channel above a hit bar, judges key presses
 * and misses against a timing window, hands out due notes for playback, and scrolls the keyboard
 * sideways so upcoming notes stay on screen. The constructor loads the song. setSize must run
 * before any drawing, hit test or scrolling, because it stores the key table and builds every
 * vertex buffer, and initGl must run before draw to load the textures. All queries take the song
 * clock in milliseconds and share the notes' pressed flags plus three forward-only cursors (draw,
 * play, miss), which onSaveInstanceState and the constructor carry across a restart. The early
 * exits in every scan assume the notes are stored in ascending time order.
 */
package it.b77.pianomasterfree;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A note's pressed flag means the lane is done with it, whether it was hit, missed or handed out
 * for playback; nothing here ever clears it, so only a new instance brings a note back.
 */
class SongArea
{
	private Context mContext;
	
	// parameters
	private PianoKey[] mKeys;
	/**
	 * Widths are in the same horizontal units as PianoKey x offsets; a key's right edge is its x
	 * offset plus the width matching its color, where color 0 takes the white width and any other
	 * color the black one.
	 */
	private float mWhiteNoteWidth;
	private float mBlackNoteWidth;
	/**
	 * Height of the lane that maps mAreaTime milliseconds, so one millisecond spans mAreaHeight /
	 * mAreaTime units vertically.
	 */
	private float mAreaHeight;
	/**
	 * Derived in setSize as mNoteTime * mAreaHeight / mAreaTime; with a note time of 200, a height
	 * of 1000 and an area time of 2000 it is 100 units.
	 */
	private float mNoteHeight;
	/**
	 * Y where a note sits at the exact moment it is due; the background and the hit bar both start
	 * here.
	 */
	private float mAreaOriginY;
	private float mScreenWidth;
	/**
	 * Fixed at SONG_INITIAL_DELAY, so at song time 0 the earliest possible note (raw time 0,
	 * stored as 2000) sits exactly at the top of the lane.
	 */
	private long mAreaTime; // total time visible
	/**
	 * Also the half-width of the hit window: a note counts as hittable while its time is within
	 * mNoteTime of the song time.
	 */
	private long mNoteTime; // time notes highlighted before and after
	/**
	 * Only notes on this channel are drawn, hit-tested, reported as missed, counted or used for
	 * scrolling.
	 */
	private int mPlayChannel;
	
	// graphics
	private FloatBuffer mVerticesNoteWhite;
	private ShortBuffer mIndicesNoteWhite;
	private FloatBuffer mTexCoordsNoteWhite;
	/**
	 * Texture names returned by Utils.loadTexture; they are valid only after initGl.
	 */
	private int mTextureNoteWhite;
	/**
	 * Index counts given to glDrawElements; they must match the arrays built in setSize, which is
	 * 18 for a note (six triangles) and 6 for a quad.
	 */
	private int mIndicesNoteWhiteCount;
	private FloatBuffer mVerticesNoteBlack;
	private ShortBuffer mIndicesNoteBlack;
	private FloatBuffer mTexCoordsNoteBlack;
	private int mTextureNoteBlack;
	private int mIndicesNoteBlackCount;
	private FloatBuffer mVerticesHitBar;
	private ShortBuffer mIndicesHitBar;
	private int mIndicesHitBarCount;
	private FloatBuffer mVerticesBackground;
	private ShortBuffer mIndicesBackground;
	private FloatBuffer mTexCoordsBackground;
	private int mIndicesBackgroundCount;
	private int mTextureBackground;
	
	// song data
	private SongNote[] mNotes;
	/**
	 * Index of the first play-channel note whose window has not closed; draw, testHit,
	 * moveKeyboard and getSongStopTime start their scans here, and it only moves forward.
	 */
	private int mLastDrawIndex;
	/**
	 * Cursor for getNoteToBePlayed; it only moves forward, to the last note handed out.
	 */
	private int mLastPlayIndex;
	/**
	 * Cursor for getMissed; it moves to the last note reported as missed.
	 */
	private int mLastMissIndex;
	
	/**
	 * Horizontal scroll subtracted from every key x offset when drawing; it stays 0 unless
	 * restored or moved by the keyboard methods.
	 */
	private float mKeyboardOffset;
	
	/**
	 * Milliseconds from the last note until getGameOverTime.
	 */
	private static final long SONG_FINAL_DELAY = 3000;
	/**
	 * Added to every note time in loadSong and also used as mAreaTime, so the song always starts
	 * with one full screen of empty lane.
	 */
	private static final long SONG_INITIAL_DELAY = 2000;
	/**
	 * Lower bound on scroll speed in units per millisecond; at a 16 ms frame the keyboard moves at
	 * least 0.64 units.
	 */
	private static final float MIN_SCROLL_SPEED = 0.04f;
	
	/**
	 * Bundle keys; onSaveInstanceState and the constructor must use the same ones.
	 */
	private final static String KEY_LAST_DRAW_INDEX = "lastDrawIndex";
	private final static String KEY_LAST_PLAY_INDEX = "lastPlayIndex";
	private final static String KEY_LAST_MISS_INDEX = "lastMissIndex";
	private final static String KEY_KEYBOARD_OFFSET = "keyboardOffset";
	
	// getters
	float getKeyBoardOffset()
	{
		return mKeyboardOffset;
	}
	
	/* public functions */
	
	SongArea(Context context, int songResourceId, double speed, long noteTime, int transpose, int playChannel, Bundle savedInstanceState)
	{
		mContext = context;
		mPlayChannel = playChannel;
		mAreaTime = SONG_INITIAL_DELAY;
		mNoteTime = noteTime;
		mLastDrawIndex = 0;
		mLastPlayIndex = 0;
		mLastMissIndex = 0;
		// Cursors and offset are restored before loadSong runs, because loadSong reads
		// mLastDrawIndex and mLastPlayIndex to mark the notes that were already passed.
		if (savedInstanceState != null)
		{
			mLastDrawIndex = savedInstanceState.getInt(KEY_LAST_DRAW_INDEX);
			mLastPlayIndex = savedInstanceState.getInt(KEY_LAST_PLAY_INDEX);
			mLastMissIndex = savedInstanceState.getInt(KEY_LAST_MISS_INDEX);
			mKeyboardOffset = savedInstanceState.getFloat(KEY_KEYBOARD_OFFSET);
		}
		
		// Runs last so the restored cursors are in place; a failed load still leaves one note, so
		// mNotes is never empty afterwards.
		loadSong(songResourceId, speed, transpose);
	}
	
	/**
	 * Issues GL calls through gl, so it has to run where that context is current, and again
	 * whenever textures need to be loaded into a new context.
	 */
	void initGl(GL10 gl)
	{
		mTextureNoteWhite = Utils.loadTexture(gl, mContext, R.drawable.note_white);
		mTextureNoteBlack = Utils.loadTexture(gl, mContext, R.drawable.note_black);
		
		// Math.random() * 9 truncates to 0 through 8; 0 falls through to background_01, giving
		// each of the nine backgrounds the same chance.
		int imageId = (int)(Math.random()*9);
		int imageResourceId = R.drawable.background_01;
		switch(imageId)
		{
		case 1: imageResourceId = R.drawable.background_02; break;
		case 2: imageResourceId = R.drawable.background_03; break;
		case 3: imageResourceId = R.drawable.background_04; break;
		case 4: imageResourceId = R.drawable.background_05; break;
		case 5: imageResourceId = R.drawable.background_06; break;
		case 6: imageResourceId = R.drawable.background_07; break;
		case 7: imageResourceId = R.drawable.background_08; break;
		case 8: imageResourceId = R.drawable.background_09; break;
		}
		mTextureBackground = Utils.loadTexture(gl, mContext, imageResourceId);
	}
	
	/**
	 * Draws the lane quad from setSize with identity transforms, so its vertices are absolute lane
	 * coordinates; it leaves texturing and both client arrays enabled.
	 */
	void drawBackground(GL10 gl)
	{
		// background
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesBackground);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsBackground);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureBackground);
		gl.glLoadIdentity();
		gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesBackgroundCount, GL10.GL_UNSIGNED_SHORT, mIndicesBackground);
	}
	
	/**
	 * Renders one frame at songTime in four passes: the hit bar, colored by whether an unpressed
	 * note is inside the window, then all white notes, then all black notes, so each mesh and
	 * texture is bound once; the last pass advances mLastDrawIndex.
	 */
	void draw(GL10 gl, long songTime)
	{
		// check hit bar visibility
		boolean hitBarHit = false;
		// The bar turns green if any unpressed play-channel note lies within mNoteTime of
		// songTime; with a note time of 200 at song time 5000, a note at 5150 qualifies, and the
		// first candidate past 5200 ends the scan.
		for(int i = mLastDrawIndex; i < mNotes.length; i++)
		{
			if ((mNotes[i].getChannel() == mPlayChannel) && (mNotes[i].getTime() > songTime - mNoteTime) && !mNotes[i].isPressed())
			{
				if (mNotes[i].getTime() < songTime + mNoteTime)
					hitBarHit = true;
				else
					break;
			}
			// Nothing beyond the top of the lane matters, so the scan stops there.
			if (mNotes[i].getTime() > songTime + mAreaTime)
				break;
		}
		
		// hit bar
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesHitBar);
		// Green for a hittable note, red otherwise, both drawn with alpha 0.75.
		if (hitBarHit)
			gl.glColor4f(0.0f, 1.0f, 0.0f, 0.75f);
		else
			gl.glColor4f(1.0f, 0.0f, 0.0f, 0.75f);
		gl.glLoadIdentity();
		// The bar is mNoteHeight tall at the lane origin, so a note that is exactly on time covers
		// it completely.
		gl.glTranslatef(0.0f, mAreaOriginY, 0.0f);
		gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesHitBarCount, GL10.GL_UNSIGNED_SHORT, mIndicesHitBar);
		// The color is reset to opaque white because the default texture mode (modulate) would
		// otherwise tint the textured notes that follow.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		// notes
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesNoteWhite);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsNoteWhite);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureNoteWhite);
		// white notes
		for(int i = mLastDrawIndex; i < mNotes.length; i++)
		{
			// Key index is the note's MIDI number minus that of the lowest key; for example, a
			// lowest key of 21 and a note of 60 give 39. loadSong's clamp to 21..108 keeps this
			// within the table when the keys cover that range.
			int k = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if ((mNotes[i].getChannel() == mPlayChannel) && (mNotes[i].getTime() > songTime - mNoteTime) && (mKeys[k].getColor() == 0) && !mNotes[i].isPressed())
			{
				gl.glLoadIdentity();
				// Distance above the origin is time ahead times mAreaHeight / mAreaTime; with a
				// height of 1000, 500 ms ahead is 250 units up. A note up to mNoteTime late is
				// drawn below the origin until its window closes.
				gl.glTranslatef(mKeys[k].getxOffset() - mKeyboardOffset, mAreaOriginY + (mNotes[i].getTime() - songTime) * mAreaHeight / mAreaTime, 0.0f);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesNoteWhiteCount, GL10.GL_UNSIGNED_SHORT, mIndicesNoteWhite);
			}
			// break at the end
			if (mNotes[i].getTime() > songTime + mAreaTime)
				break;
		}

		// Second pass over the same range with the black mesh and texture; only the color test
		// differs from the white pass.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesNoteBlack);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsNoteBlack);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureNoteBlack);
		// black notes
		for(int i = mLastDrawIndex; i < mNotes.length; i++)
		{
			int k = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if ((mNotes[i].getChannel() == mPlayChannel) && (mNotes[i].getTime() > songTime - mNoteTime) && (mKeys[k].getColor() == 1)  && !mNotes[i].isPressed())
			{
				gl.glLoadIdentity();
				gl.glTranslatef(mKeys[k].getxOffset() - mKeyboardOffset, mAreaOriginY + (mNotes[i].getTime() - songTime) * mAreaHeight / mAreaTime, 0.0f);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesNoteBlackCount, GL10.GL_UNSIGNED_SHORT, mIndicesNoteBlack);
			}
			// break at the end
			if (mNotes[i].getTime() > songTime + mAreaTime)
				break;
		}
		
		// search next set
		for(int i = mLastDrawIndex; i < mNotes.length; i++)
		{
			// Moves the cursor to the first play-channel note whose window is still open; pressed
			// notes are not skipped, and if no note qualifies the cursor stays put.
			if ((mNotes[i].getChannel() == mPlayChannel) && (mNotes[i].getTime() > songTime - mNoteTime))
			{
				mLastDrawIndex = i;
				break;
			}
		}
	}
	
	/**
	 * Stores the keyboard layout and lane size and rebuilds every vertex, index and
	 * texture-coordinate buffer; it can be called again whenever the layout changes.
	 */
	void setSize(PianoKey[] keys, float whiteNoteWidth, float blackNoteWidth, float areaHeight, float areaOriginY, float screenWidth)
	{
		// master parameters
		mKeys = keys;
		mWhiteNoteWidth = whiteNoteWidth;
		mBlackNoteWidth = blackNoteWidth;
		mAreaHeight = areaHeight;
		// Depends on mNoteTime and mAreaTime, which the constructor has already set.
		mNoteHeight = (float)mNoteTime * mAreaHeight / mAreaTime;
		mAreaOriginY = areaOriginY;
		mScreenWidth = screenWidth;
		
		// prepare drawings
		// background
		float[] verticesBackground = 
		{
				0.0f, mAreaOriginY, 0.0f,
				mScreenWidth, mAreaOriginY, 0.0f,
				mScreenWidth, mAreaOriginY + mAreaHeight, 0.0f,
				0.0f, mAreaOriginY + mAreaHeight, 0.0f,
		};
		short[] indicesBackground =
		{
			0, 1, 2,
			2, 3, 0,
		};
		// The image is sampled across its full width and a vertical band centered on its middle,
		// with half-height mAreaHeight / (2 * mScreenWidth); a width of 1000 and a height of 500
		// give v from 0.25 to 0.75, which keeps both axes at the same scale for a square texture.
		float[] texCoordsBackground = 
			{
				0.0f, 0.5f - mAreaHeight / (mScreenWidth * 2.0f),
				1.0f, 0.5f - mAreaHeight / (mScreenWidth * 2.0f),
				1.0f, 0.5f + mAreaHeight / (mScreenWidth * 2.0f),
				0.0f, 0.5f + mAreaHeight / (mScreenWidth * 2.0f),
			};
		// hit bar
		float[] verticesHitBar = 
		{
			0.0f, 0.0f, 0.0f,
			mScreenWidth, 0.0f, 0.0f,
			mScreenWidth, mNoteHeight, 0.0f,
			0.0f, mNoteHeight, 0.0f,
		};
		// Two triangles over the four corners, the same quad layout the background uses.
		short[] indicesHitBar =
		{
			0, 1, 2,
			2, 3, 0,
		};
		// notes
		float[] verticesNoteWhite = 
		{
				0.0f, 0.0f, 0.0f,
				0.333f * mNoteHeight, 0.0f, 0.0f,
				mWhiteNoteWidth - 0.333f * mNoteHeight, 0.0f, 0.0f,
				mWhiteNoteWidth, 0.0f, 0.0f,
				0.0f, mNoteHeight, 0.0f,
				0.333f * mNoteHeight, mNoteHeight, 0.0f,
				mWhiteNoteWidth - 0.333f * mNoteHeight, mNoteHeight, 0.0f,
				mWhiteNoteWidth, mNoteHeight, 0.0f
		};
		// Same eight-vertex layout as the white mesh: a bottom row at y 0 and a top row at
		// mNoteHeight, with the inner columns inset from each side by a third of the note height.
		float[] verticesNoteBlack = 
		{
				0.0f, 0.0f, 0.0f,
				0.333f * mNoteHeight, 0.0f, 0.0f,
				mBlackNoteWidth - 0.333f * mNoteHeight, 0.0f, 0.0f,
				mBlackNoteWidth, 0.0f, 0.0f,
				0.0f, mNoteHeight, 0.0f,
				0.333f * mNoteHeight, mNoteHeight, 0.0f,
				mBlackNoteWidth - 0.333f * mNoteHeight, mNoteHeight, 0.0f,
				mBlackNoteWidth, mNoteHeight, 0.0f,
		};
		// Three columns of two triangles each: left caps (0,1,5 and 5,4,0), middle (1,2,6 and
		// 6,5,1) and right caps (2,3,7 and 7,6,2), giving 18 indices.
		short[] indicesNote =
		{
			0, 1, 5,
			1, 2, 6,
			2, 3, 7,
			7, 6, 2,
			6, 5, 1,
			5, 4, 0,
		};
		// The inset columns map to the outer thirds of the texture, so the caps scale only with
		// note height, whatever the note width, and only the middle third stretches.
		float[] texCoordsNote =
		{
				0.0f, 0.0f,
				0.333f, 0.0f,
				0.667f, 0.0f,
				1.0f, 0.0f,
				0.0f, 1.0f,
				0.333f, 1.0f,
				0.667f, 1.0f,
				1.0f, 1.0f
		};
		
		// Each mesh gets its own buffer for the shared index and texture arrays.
		mVerticesNoteWhite = Utils.ArrayToBuffer(verticesNoteWhite);
		mIndicesNoteWhite = Utils.ArrayToBuffer(indicesNote);
		mTexCoordsNoteWhite = Utils.ArrayToBuffer(texCoordsNote);
		mIndicesNoteWhiteCount = 18;
		mVerticesNoteBlack = Utils.ArrayToBuffer(verticesNoteBlack);
		mIndicesNoteBlack = Utils.ArrayToBuffer(indicesNote);
		mTexCoordsNoteBlack = Utils.ArrayToBuffer(texCoordsNote);
		mIndicesNoteBlackCount = 18;
		mVerticesHitBar = Utils.ArrayToBuffer(verticesHitBar);
		mIndicesHitBar = Utils.ArrayToBuffer(indicesHitBar);
		mIndicesHitBarCount = 6;
		mVerticesBackground = Utils.ArrayToBuffer(verticesBackground);
		mIndicesBackground = Utils.ArrayToBuffer(indicesBackground);
		mTexCoordsBackground = Utils.ArrayToBuffer(texCoordsBackground);
		mIndicesBackgroundCount = 6;
	}
	
	/* private functions */
	
	private void loadSong(int id, double speed, int transpose)
	{
		// choose resource
		int songResourceId = R.raw.merry_c;
		// Any id not listed, such as 0, 308 or 500, keeps the default merry_c resource.
		switch (id)
		{
			case 1: songResourceId = R.raw.moonlight1; break;
			case 2: songResourceId = R.raw.elise; break;
			case 3: songResourceId = R.raw.moonlight2; break;
			case 4: songResourceId = R.raw.moonlight3; break;
			case 5: songResourceId = R.raw.minuet; break;
			case 6: songResourceId = R.raw.entertainer; break;
			case 7: songResourceId = R.raw.alabama; break;
			case 8: songResourceId = R.raw.greensleeves; break;
			case 9: songResourceId = R.raw.good_fellow; break;
			case 10: songResourceId = R.raw.happy_birthday; break;
			case 11: songResourceId = R.raw.flower_waltz; break;
			case 12: songResourceId = R.raw.canon_d; break;
			case 13: songResourceId = R.raw.nocturne; break;
			case 14: songResourceId = R.raw.cancan; break;
			case 15: songResourceId = R.raw.air_g; break;
			case 16: songResourceId = R.raw.mex_hat; break;
			case 17: songResourceId = R.raw.danube; break;
			case 18: songResourceId = R.raw.kalinka; break;
			case 19: songResourceId = R.raw.turca; break;
			case 20: songResourceId = R.raw.joy; break;
			case 21: songResourceId = R.raw.clair; break;
			case 22: songResourceId = R.raw.spring; break;
			case 23: songResourceId = R.raw.sugarplum; break;
			case 24: songResourceId = R.raw.carmen; break;
			case 25: songResourceId = R.raw.hava_nagila; break;
			case 26: songResourceId = R.raw.maple_leaf_rag; break;
			case 27: songResourceId = R.raw.wedding; break;
			case 28: songResourceId = R.raw.bumblebee; break;
			case 29: songResourceId = R.raw.ravel_bolero; break;
			case 30: songResourceId = R.raw.opus64; break;
			case 31: songResourceId = R.raw.podmoskov; break;
			case 32: songResourceId = R.raw.sakura; break;
			case 33: songResourceId = R.raw.arirang; break;
			case 34: songResourceId = R.raw.spanish; break;
			case 35: songResourceId = R.raw.alouette; break;
			case 36: songResourceId = R.raw.heartandsoul; break;
			case 37: songResourceId = R.raw.brahms_lullaby; break;
			case 38: songResourceId = R.raw.mozartsymp40; break;
			case 39: songResourceId = R.raw.beethoven5symp; break;
			case 40: songResourceId = R.raw.santalucia; break;
			case 41: songResourceId = R.raw.brahmshungdance; break;
			case 42: songResourceId = R.raw.straussradmarch; break;
			case 43: songResourceId = R.raw.verditriumpmarch; break;
			
			case 100: songResourceId = R.raw.opus10_1; break;
			case 101: songResourceId = R.raw.opus10_2; break;
			case 102: songResourceId = R.raw.opus10_3; break;
			case 103: songResourceId = R.raw.pathetique_1; break;
			case 104: songResourceId = R.raw.pathetique_2; break;
			case 105: songResourceId = R.raw.pathetique_3; break;
			case 106: songResourceId = R.raw.opus22_1; break;
			case 107: songResourceId = R.raw.opus22_2; break;
			case 108: songResourceId = R.raw.opus22_3; break;
			case 109: songResourceId = R.raw.opus22_4; break;
			case 110: songResourceId = R.raw.waldstein_1; break;
			case 111: songResourceId = R.raw.waldstein_2; break;
			case 112: songResourceId = R.raw.waldstein_3; break;
			case 113: songResourceId = R.raw.appass_1; break;
			case 114: songResourceId = R.raw.appass_2; break;
			case 115: songResourceId = R.raw.appass_3; break;
			case 116: songResourceId = R.raw.lesadieux_1; break;
			case 117: songResourceId = R.raw.lesadieux_2; break;
			case 118: songResourceId = R.raw.lesadieux_3; break;
			case 119: songResourceId = R.raw.hammerklavier_1; break;
			case 120: songResourceId = R.raw.hammerklavier_2; break;
			case 121: songResourceId = R.raw.hammerklavier_3; break;
			case 122: songResourceId = R.raw.hammerklavier_4; break;
			
			case 200: songResourceId = R.raw.chpn_op7_1; break;
			case 201: songResourceId = R.raw.chpn_op7_2; break;
			case 202: songResourceId = R.raw.chpn_op10_e01; break;
			case 203: songResourceId = R.raw.chpn_op10_e05; break;
			case 204: songResourceId = R.raw.chpn_op10_e12; break;
			case 205: songResourceId = R.raw.chp_op18; break;
			case 206: songResourceId = R.raw.chpn_op23; break;
			case 207: songResourceId = R.raw.chpn_op25_e1; break;
			case 208: songResourceId = R.raw.chpn_op25_e2; break;
			case 209: songResourceId = R.raw.chpn_op25_e3; break;
			case 210: songResourceId = R.raw.chpn_op25_e4; break;
			case 211: songResourceId = R.raw.chpn_op25_e11; break;
			case 212: songResourceId = R.raw.chpn_op25_e12; break;
			case 213: songResourceId = R.raw.chpn_op27_1; break;
			case 214: songResourceId = R.raw.chpn_op27_2; break;
			case 215: songResourceId = R.raw.chpn_p1; break;
			case 216: songResourceId = R.raw.chpn_p2; break;
			case 217: songResourceId = R.raw.chpn_p3; break;
			case 218: songResourceId = R.raw.chpn_p4; break;
			case 219: songResourceId = R.raw.chpn_p5; break;
			case 220: songResourceId = R.raw.chpn_p6; break;
			case 221: songResourceId = R.raw.chpn_p7; break;
			case 222: songResourceId = R.raw.chpn_p8; break;
			case 223: songResourceId = R.raw.chpn_p9; break;
			case 224: songResourceId = R.raw.chpn_p10; break;
			case 225: songResourceId = R.raw.chpn_p11; break;
			case 226: songResourceId = R.raw.chpn_p12; break;
			case 227: songResourceId = R.raw.chpn_p13; break;
			case 228: songResourceId = R.raw.chpn_p14; break;
			case 229: songResourceId = R.raw.chpn_p15; break;
			case 230: songResourceId = R.raw.chpn_p16; break;
			case 231: songResourceId = R.raw.chpn_p17; break;
			case 232: songResourceId = R.raw.chpn_p18; break;
			case 233: songResourceId = R.raw.chpn_p19; break;
			case 234: songResourceId = R.raw.chpn_p20; break;
			case 235: songResourceId = R.raw.chpn_p21; break;
			case 236: songResourceId = R.raw.chpn_p22; break;
			case 237: songResourceId = R.raw.chpn_p23; break;
			case 238: songResourceId = R.raw.chpn_p24; break;
			case 239: songResourceId = R.raw.chp_op31; break;
			case 240: songResourceId = R.raw.chpn_op33_2; break;
			case 241: songResourceId = R.raw.chpn_op33_4; break;
			case 242: songResourceId = R.raw.chpn_op35_1; break;
			case 243: songResourceId = R.raw.chpn_op35_2; break;
			case 244: songResourceId = R.raw.chpn_op35_3; break;
			case 245: songResourceId = R.raw.chpn_op35_4; break;
			case 246: songResourceId = R.raw.chpn_op53; break;
			case 247: songResourceId = R.raw.chpn_op66; break;
			
			case 300: songResourceId = R.raw.mz_311_1; break;
			case 301: songResourceId = R.raw.mz_311_2; break;
			case 302: songResourceId = R.raw.mz_311_3; break;
			case 303: songResourceId = R.raw.mz_330_1; break;
			case 304: songResourceId = R.raw.mz_330_2; break;
			case 305: songResourceId = R.raw.mz_330_3; break;
			case 306: songResourceId = R.raw.mz_331_1; break;
			case 307: songResourceId = R.raw.mz_331_2; break;
			case 309: songResourceId = R.raw.mz_332_1; break;
			case 310: songResourceId = R.raw.mz_332_2; break;
			case 311: songResourceId = R.raw.mz_332_3; break;
			case 312: songResourceId = R.raw.mz_333_1; break;
			case 313: songResourceId = R.raw.mz_333_2; break;
			case 314: songResourceId = R.raw.mz_333_3; break;
			case 315: songResourceId = R.raw.mz_545_1; break;
			case 316: songResourceId = R.raw.mz_545_2; break;
			case 317: songResourceId = R.raw.mz_545_3; break;
			case 318: songResourceId = R.raw.mz_570_1; break;
			case 319: songResourceId = R.raw.mz_570_2; break;
			case 320: songResourceId = R.raw.mz_570_3; break;
			
			case 400: songResourceId = R.raw.italy; break;
			case 401: songResourceId = R.raw.usa2; break;
			case 402: songResourceId = R.raw.francia2; break;
			case 403: songResourceId = R.raw.uk; break;
			case 404: songResourceId = R.raw.spain; break;
			case 405: songResourceId = R.raw.germania; break;
			case 406: songResourceId = R.raw.japan; break;
			case 407: songResourceId = R.raw.canada; break;
			case 408: songResourceId = R.raw.hungary; break;
			case 409: songResourceId = R.raw.korea; break;
			case 410: songResourceId = R.raw.brazil; break;
			case 411: songResourceId = R.raw.argentina; break;
			case 412: songResourceId = R.raw.russia; break;
			case 413: songResourceId = R.raw.belgium; break;
			case 414: songResourceId = R.raw.ireland; break;
			case 415: songResourceId = R.raw.ucraina; break;
			case 416: songResourceId = R.raw.sweden; break;
			case 417: songResourceId = R.raw.portugal; break;
			case 418: songResourceId = R.raw.greece; break;
			case 419: songResourceId = R.raw.switzerland; break;
			case 420: songResourceId = R.raw.netherlands; break;
			case 421: songResourceId = R.raw.austria; break;
			case 422: songResourceId = R.raw.denmark; break;
			case 423: songResourceId = R.raw.norway; break;
			case 424: songResourceId = R.raw.finland; break;
			case 425: songResourceId = R.raw.mexico; break;
			case 426: songResourceId = R.raw.israel; break;
			case 427: songResourceId = R.raw.australia; break;
			case 428: songResourceId = R.raw.india; break;
			case 429: songResourceId = R.raw.china; break;
			case 430: songResourceId = R.raw.turkey; break;
			case 431: songResourceId = R.raw.pakistan; break;
			
			case 501: songResourceId = R.raw.carol_of_the_bells; break;
			case 502: songResourceId = R.raw.ding_dong; break;
			case 503: songResourceId = R.raw.jinglebells; break;
			case 504: songResourceId = R.raw.deckthehalls; break;
			case 505: songResourceId = R.raw.ochristmastree; break;
			case 506: songResourceId = R.raw.joytotheworld; break;
			case 507: songResourceId = R.raw.awayinamanger; break;
			case 508: songResourceId = R.raw.greensleeves_2; break;
			case 509: songResourceId = R.raw.silentnight; break;
			case 510: songResourceId = R.raw.inthebleakmidwinter; break;
			case 511: songResourceId = R.raw.gabrielsmessage; break;
			case 512: songResourceId = R.raw.huroncarol; break;
			case 513: songResourceId = R.raw.auldlangsyne; break;
			case 514: songResourceId = R.raw.allmyheart; break;
			case 515: songResourceId = R.raw.angelswehaveheard; break;
			case 516: songResourceId = R.raw.ocomeemmanuel; break;
			case 517: songResourceId = R.raw.hark; break;
			case 518: songResourceId = R.raw.goodking; break;
			case 519: songResourceId = R.raw.thefirstnowell; break;
			case 520: songResourceId = R.raw.godrestyou; break;
			case 521: songResourceId = R.raw.ocomeallye; break;
			case 522: songResourceId = R.raw.wethreekings; break;
			case 523: songResourceId = R.raw.ohlittletown; break;
			case 524: songResourceId = R.raw.ringthebells; break;
			case 525: songResourceId = R.raw.isawthreeshps; break;
			case 526: songResourceId = R.raw.onceinroyal; break;
			case 527: songResourceId = R.raw.theholly; break;
			
			case 600: songResourceId = R.raw.film_ateam; break;
			case 601: songResourceId = R.raw.film_starwars; break;
			case 602: songResourceId = R.raw.film_muppets; break;
			case 603: songResourceId = R.raw.film_bestyoucan; break;
			case 604: songResourceId = R.raw.film_chitty; break;
			case 605: songResourceId = R.raw.film_forrest; break;
			case 606: songResourceId = R.raw.film_pirate; break;
			case 607: songResourceId = R.raw.film_pirateeasy; break;
			case 608: songResourceId = R.raw.film_friends; break;
			case 609: songResourceId = R.raw.film_mission; break;
			case 610: songResourceId = R.raw.film_titanic; break;
			case 611: songResourceId = R.raw.film_singin; break;
			case 612: songResourceId = R.raw.film_rainbow; break;
			case 613: songResourceId = R.raw.film_jamesbond; break;
			case 614: songResourceId = R.raw.film_ghost; break;
			case 615: songResourceId = R.raw.film_addams; break;
			case 616: songResourceId = R.raw.film_flashdance; break;
			case 617: songResourceId = R.raw.film_montypythons; break;
			case 618: songResourceId = R.raw.film_xfiles; break;
			case 619: songResourceId = R.raw.film_supercali; break;
			case 620: songResourceId = R.raw.film_twinpeaks; break;
			case 621: songResourceId = R.raw.film_indianajones; break;
			case 622: songResourceId = R.raw.film_godfather; break;
			case 623: songResourceId = R.raw.film_terminator; break;
			case 624: songResourceId = R.raw.film_buonobruttocattivo; break;
			case 625: songResourceId = R.raw.film_unavoltaamerica; break;
			case 626: songResourceId = R.raw.film_laputa; break;
			case 627: songResourceId = R.raw.film_totoro; break;
			case 628: songResourceId = R.raw.film_twilight; break;
			case 629: songResourceId = R.raw.film_walkingdead; break;
			case 630: songResourceId = R.raw.film_titan; break;
			case 631: songResourceId = R.raw.film_hedwigs; break;
			case 632: songResourceId = R.raw.film_vitabella; break;
			case 633: songResourceId = R.raw.film_jurassic; break;
			case 634: songResourceId = R.raw.film_interstellar; break;
			case 635: songResourceId = R.raw.film_feelthelove; break;
			case 636: songResourceId = R.raw.film_mermaid; break;
			case 637: songResourceId = R.raw.film_finalfantasyvi; break;
			case 638: songResourceId = R.raw.film_supermario; break;
		}
		
		// read song
		InputStream is;
		// Declared outside the try so that finally can close whichever reader is open.
		BufferedReader br = null;
		String line;
		try
		{
			is = mContext.getResources().openRawResource(songResourceId);
			br = new BufferedReader(new InputStreamReader(is));
			// count entries
			int count = 0;
			// The first pass only counts lines so the array can be sized exactly; blank lines
			// count too.
			while(br.readLine() != null)
			{
				count++;
			}
			br.close();
			mNotes = new SongNote[count];
			// read values
			count = 0;
			is = mContext.getResources().openRawResource(songResourceId);
			br = new BufferedReader(new InputStreamReader(is));
			while((line = br.readLine()) != null)
			{
				String[] s;
				
				// Each line is "time,channel,midi"; extra fields are ignored, and a short or
				// non-numeric line throws and drops into the catch.
				s = line.split(",");
				// Transposition is applied before clamping, so 105 with a transpose of +5 becomes
				// 108, and 22 with -3 becomes 21.
				int n = Integer.parseInt(s[2]) + transpose;
				if (n < 21)
					n = 21;
				if (n > 108)
					n = 108;
				// Raw time is divided by speed, rounded and delayed; raw 1000 at speed 0.5 becomes
				// 2000 + 2000 = 4000 ms, and at speed 2 it becomes 2500.
				mNotes[count] = new SongNote(SONG_INITIAL_DELAY + Math.round(Long.parseLong(s[0])/speed), Integer.parseInt(s[1]), n);
				// On restore, every note before either saved cursor is marked done, so it is not
				// drawn, hit or played again.
				if ((count < mLastDrawIndex) || (count < mLastPlayIndex))
					mNotes[count].setPressed(true);
				count++;
			}
		}
		// in case of error, create a dummy note that starts immediately so the game can exit
		catch (Exception e)
		{
			// The single fallback note is at 2000 ms, on channel 0, with MIDI number 30, so
			// getGameOverTime returns 5000.
			mNotes = new SongNote[1];
			mNotes[0] = new SongNote(SONG_INITIAL_DELAY, 0, 30);
		}
		finally
		{
			// Closes the reader from the second pass (the first was closed explicitly); a failure
			// to close is ignored.
			try
			{
				if (br != null)
					br.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Judges a press of key index k. The first unpressed play-channel note on that key inside the
	 * window is marked pressed, its center is written to hitPos[0] and hitPos[1], and the timing
	 * error divided by mNoteTime is returned; it returns -1 when no note matches, and each call
	 * consumes at most one note.
	 */
	float testHit(int k, long songTime, long hitTime, float[] hitPos)
	{
		for(int i = mLastDrawIndex; i < mNotes.length; i++)
		{
			int key = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			// Notes beyond the window cannot be hit yet, and later notes are later still.
			if (mNotes[i].getTime() > songTime + mNoteTime)
				break;
			if ((mNotes[i].getChannel() == mPlayChannel) && (!mNotes[i].isPressed()) && (mNotes[i].getTime() > songTime - mNoteTime) && (mNotes[i].getTime() < songTime + mNoteTime))
			{
				if (key == k)
				{
					mNotes[i].setPressed(true);
					// hitTime is added to songTime before comparing; with a note at 5000, song
					// time 4950, hit time 0 and a note time of 200, the result is 50 / 200 = 0.25,
					// where 0 is perfect.
					float offset = (float)Math.abs(hitTime + songTime - mNotes[i].getTime()) / mNoteTime;
					hitPos[0] = mKeys[key].getxOffset() - mKeyboardOffset + ((mKeys[key].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth) / 2.0f;
					// Same y formula as draw plus half a note, so the result marks the note's
					// center as it appears on screen.
					hitPos[1] = mAreaOriginY + (mNotes[i].getTime() - songTime) * mAreaHeight / mAreaTime + mNoteHeight / 2.0f;	
					return offset;
				}
			}
		}
		return -1.0f;
	}
	
	/**
	 * Reports at most one expired, unpressed play-channel note per call. It marks that note
	 * pressed, writes its center to missPos and returns its lateness over mNoteTime, which exceeds
	 * 1; it returns -1 once it reaches a note whose window is still open.
	 */
	float getMissed(long songTime, float[] missPos)
	{
		for(int i = mLastMissIndex; i < mNotes.length; i++)
		{
			int key = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if (mNotes[i].getTime() < songTime - mNoteTime)
			{
				if ((mNotes[i].getChannel() == mPlayChannel) && (!mNotes[i].isPressed()))
				{
					mNotes[i].setPressed(true);
					// For example, at song time 5300 a note at 5000 with a note time of 200 gives
					// 1.5.
					float offset = (float)Math.abs(songTime - mNotes[i].getTime()) / mNoteTime;
					missPos[0] = mKeys[key].getxOffset() - mKeyboardOffset + ((mKeys[key].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth) / 2.0f;
					missPos[1] = mAreaOriginY + (mNotes[i].getTime() - songTime) * mAreaHeight / mAreaTime + mNoteHeight / 2.0f;
					// The cursor moves only when a miss is reported, so later calls resume from
					// this note.
					mLastMissIndex = i;
					return offset;
				}
			}
			else
				break;
		}
		return -1.0f;
	}
	
	/**
	 * Hands out the next unpressed note that is already due (time earlier than songTime) on
	 * channel, or on any channel if channel is negative, marks it pressed and advances
	 * mLastPlayIndex; it returns null if none is due. Call it repeatedly to drain several due
	 * notes.
	 */
	SongNote getNoteToBePlayed(long songTime, int channel)
	{
		// search
		int i;
		for(i = mLastPlayIndex; i < mNotes.length; i++)
		{
			// The first note not yet due ends the search, even if a matching note was never found
			// before it.
			if (mNotes[i].getTime() >= songTime)
				return null;
			if ((channel < 0 || mNotes[i].getChannel() == channel) && (!mNotes[i].isPressed()))
				break;
		}
		if (i >= mNotes.length)
			return null;
		
		mNotes[i].setPressed(true);
		mLastPlayIndex = i;
		return mNotes[i];
	}
	  
	/**
	 * Sets the starting scroll before the first note. It gathers the lowest and highest
	 * play-channel notes from the opening part of the song until their span no longer fits on
	 * screen, then aligns to whichever of those two notes comes first. With no play-channel note
	 * the offset is left unchanged.
	 */
	private float initialMoveKeyboard()
	{
		int leftNote = -1;
		int rightNote = -1;
		for(int i = 0; i < mNotes.length; i++)
		{
			// With mAreaTime at 2000, this looks at notes up to 4 * 2000 + 2000 = 10000 ms.
			if (mNotes[i].getTime() > 4 * mAreaTime + SONG_INITIAL_DELAY)
				break;
			if (mNotes[i].getChannel() == mPlayChannel)
			{
				if ((leftNote < 0) || (mNotes[i].getMidiNumber() < mNotes[leftNote].getMidiNumber()))
					leftNote = i;
				if ((rightNote < 0) || (mNotes[i].getMidiNumber() > mNotes[rightNote].getMidiNumber()))
					rightNote = i;
				// rightXOffset is the offset that puts the highest note's right edge at the
				// screen's right; leftXOffset puts the lowest note's left edge at the left. Once
				// the first is at least the second, the range is wider than the screen.
				int rightKey = mNotes[rightNote].getMidiNumber() - mKeys[0].getMidiNumber();
				float rightXOffset = mKeys[rightKey].getxOffset() + ((mKeys[rightKey].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;
				int leftKey = mNotes[leftNote].getMidiNumber() - mKeys[0].getMidiNumber();
				float leftXOffset = mKeys[leftKey].getxOffset();
				// stop when the notes no longer fit on the screen
				if (rightXOffset >= leftXOffset)
					break;
			}
		}
		
		if (leftNote >= 0)
		{
			// A smaller rightNote index means the highest note comes first, so the offset aligns
			// its right edge to the screen; otherwise it aligns the lowest note's left edge.
			if ((rightNote >= 0) && (rightNote < leftNote))
			{
				int key = mNotes[rightNote].getMidiNumber() - mKeys[0].getMidiNumber();
				mKeyboardOffset = mKeys[key].getxOffset() + ((mKeys[key].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;
			}
			else
			{
				int key = mNotes[leftNote].getMidiNumber() - mKeys[0].getMidiNumber();
				mKeyboardOffset = mKeys[key].getxOffset();
			}
		}
		
		return mKeyboardOffset;
	}
	   
	/**
	 * Looks 8000 ms ahead for the unpressed note that needs the fastest scroll, whichever
	 * direction it lies. Speeds are offset units per ms: negative moves left, positive
	 * moves right. Notes already due but off screen make the keyboard jump straight to them.
	 */
	float moveKeyboard(long songTime, long deltaT)
	{
		// if the song did not start yet
		if (songTime < mNotes[0].getTime())
			return initialMoveKeyboard();
		
		// find the notes that require to move the keyboard left or right
		int targetNote = -1;
		// bottomNote and topNote collect the lowest and highest pending notes seen before any
		// target is chosen; later they stop the scroll from pushing those notes off screen.
		int bottomNote = -1;
		int topNote = -1;
		// Signed units per millisecond; it stays 0 until a target is found.
		float targetSpeed = 0.0f;
		for(int i = mLastDrawIndex; i < mNotes.length; i++)
		{
			// scan ahead until not visible
			int key = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			// Four lane lengths ahead, which is 8000 ms with mAreaTime at 2000.
			if (mNotes[i].getTime() > songTime + 4 * mAreaTime)
				break;
			// exclude the pressed ones
			if ((mNotes[i].getChannel() == mPlayChannel) && (!mNotes[i].isPressed()))
			{
				// Notes whose window has already closed are left to getMissed and do not steer the
				// keyboard.
				if (mNotes[i].getTime() > songTime - mNoteTime)
				{
					// find the note that requires to move the keyboard the fastest 
					float noteLeft = mKeys[key].getxOffset();
					// The note starts left of the visible area, so the keyboard must move left.
					if (noteLeft < mKeyboardOffset)
					{
						if (mNotes[i].getTime() - songTime > 0)
						{
							// Negative speed equals distance over time; a note 50 units left of
							// the offset and 1000 ms away gives -0.05.
							float speedLeft = (noteLeft - mKeyboardOffset) / (mNotes[i].getTime() - songTime);
							// A positive targetNote whose key starts right of the offset was
							// picked for a rightward move; a note needing the opposite direction
							// ends the whole scan, so the earlier target wins.
							if (targetNote > 0)
							{
								// if we already have a note to the right, give up on this
								if (mKeys[mNotes[targetNote].getMidiNumber() - mKeys[0].getMidiNumber()].getxOffset() > mKeyboardOffset)
									break;
								// The more negative speed is the more urgent left move.
								if (speedLeft < targetSpeed)
								{
									targetSpeed = speedLeft;
									targetNote = i;
								}
							}
							else
							{
								targetSpeed = speedLeft;
								targetNote = i;
							}
						}
						else
						{
							// infinite speed, move straight to this note
							targetNote = i;
							break;
						}
					}
					// find the note that requires to move the keyboard the fastest 
					float noteRight = mKeys[key].getxOffset() + ((mKeys[key].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth);
					// The note's right edge lies beyond the screen's right, so the keyboard must
					// move right.
					if (noteRight > mKeyboardOffset + mScreenWidth)
					{
						if (mNotes[i].getTime() - songTime > 0)
						{
							// For example, a right edge 1080 with offset 0 and width 1000 gives 80
							// units; over 400 ms that is 0.2.
							float speedRight = (noteRight - mScreenWidth - mKeyboardOffset) / (mNotes[i].getTime() - songTime);
							if (targetNote > 0)
							{
								// if we already have a note to the left, give up on this
								if (mKeys[mNotes[targetNote].getMidiNumber() - mKeys[0].getMidiNumber()].getxOffset() < mKeyboardOffset)
									break;
								// The larger positive speed is the more urgent right move.
								if (speedRight > targetSpeed)
								{
									targetSpeed = speedRight;
									targetNote = i;
								}
							}
							else
							{
								targetSpeed = speedRight;
								targetNote = i;
							}
						}
						else
						{
							// infinite speed, move straight to this note
							targetNote = i;
							break;
						}
					}
					// Notes seen before any target count as waiting on screen; ties with <= and >=
					// keep the later note.
					if (targetNote < 0)
					{
						if ((bottomNote < 0) || (mNotes[i].getMidiNumber() <= mNotes[bottomNote].getMidiNumber()))
							bottomNote = i;
						if((topNote < 0) || (mNotes[i].getMidiNumber() >= mNotes[topNote].getMidiNumber()))
							topNote = i;
					}
				}
			}
		}
		// set new offset
		if (targetNote < 0)
			return mKeyboardOffset;
		// A left target moves to the key's left edge; a right target moves to the offset that puts
		// the key's right edge at the screen's right.
		int key = mNotes[targetNote].getMidiNumber() - mKeys[0].getMidiNumber();
		float newOffset = mKeys[key].getxOffset();
		if (newOffset > mKeyboardOffset)
			newOffset += ((mKeys[key].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;
		// keep speed to a minimum but do not overshoot the target
		if (mNotes[targetNote].getTime() - songTime > 0)
		{
			// if there are no notes waiting also speed additionally
			if (bottomNote < 0)
				targetSpeed *= 2;
			// After the optional doubling (for example -0.03 becomes -0.06 when no note is
			// waiting), speeds below MIN_SCROLL_SPEED in size are raised to it, keeping their
			// sign.
			if ((targetSpeed > 0.0f) && (targetSpeed < MIN_SCROLL_SPEED))
				targetSpeed = MIN_SCROLL_SPEED;
			if ((targetSpeed < 0.0f) && (targetSpeed > -MIN_SCROLL_SPEED))
				targetSpeed = -MIN_SCROLL_SPEED;
			// One frame of motion; with offset 100, speed 0.2 and deltaT 16, mid is 103.2.
			float mid = mKeyboardOffset + targetSpeed * deltaT;
			// mid is used unless it passes the target; with a target of 102, 103.2 would
			// overshoot, so the offset lands exactly on 102. A target already due skips this block
			// and jumps straight there.
			if (!(newOffset > mKeyboardOffset && mid > newOffset) && !(newOffset < mKeyboardOffset && mid < newOffset))
				newOffset = mid;
		}
		// The offset never moves right of the lowest waiting note's left edge, so that note stays
		// visible.
		if (bottomNote >= 0)
		{
			key = mNotes[bottomNote].getMidiNumber() - mKeys[0].getMidiNumber();
			if (mKeys[key].getxOffset() < newOffset)
				newOffset = mKeys[key].getxOffset();
		}
		// Applied last, so when both limits conflict the highest waiting note's right edge staying
		// on screen wins.
		if (topNote >= 0)
		{
			key = mNotes[topNote].getMidiNumber() - mKeys[0].getMidiNumber();
			if (mKeys[key].getxOffset() + ((mKeys[key].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth > newOffset)
				newOffset = mKeys[key].getxOffset() + ((mKeys[key].getColor() == 0) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;
		}
		mKeyboardOffset = newOffset;
		return newOffset;
	}
	
	/**
	 * Returns the time of the first unpressed play-channel note that is already past songTime, so
	 * a caller can hold the clock there; otherwise it returns songTime unchanged.
	 */
	long getSongStopTime(long songTime)
	{
		// stop at the first unplayed note before songTime, if any
		for(int i = mLastDrawIndex; i < mNotes.length; i++)
		{
			// Reaching a note at or after songTime means nothing earlier is still waiting.
			if (mNotes[i].getTime() >= songTime)
				return songTime;
			if ((mNotes[i].getChannel() == mPlayChannel) && (!mNotes[i].isPressed()))
				return mNotes[i].getTime();
		}
		return songTime;
	}
	
	long getGameOverTime()
	{
		// Takes the last array entry as the final note, relying on the time order; a 60000 ms
		// final note ends the game at 63000.
		return mNotes[mNotes.length - 1].getTime() + SONG_FINAL_DELAY;
	}
	
	int getNoteCount()
	{
		// Counts every play-channel note, pressed or not, so the total stays fixed for the whole
		// song.
		int result = 0;
		for(SongNote n : mNotes)
			if (n.getChannel() == mPlayChannel)
				result += 1;
		return result;
	}
	
	/**
	 * Saves only the cursors and the offset; pressed flags are rebuilt from the draw and play
	 * cursors when the constructor reloads the song.
	 */
	void onSaveInstanceState(Bundle b)
	{
		b.putInt(KEY_LAST_DRAW_INDEX, mLastDrawIndex);
		b.putInt(KEY_LAST_MISS_INDEX, mLastMissIndex);
		b.putInt(KEY_LAST_PLAY_INDEX, mLastPlayIndex);
		b.putFloat(KEY_KEYBOARD_OFFSET, mKeyboardOffset);
	}
}
