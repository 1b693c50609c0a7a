/*
 * Animates and draws OpenGL ES 1.x overlay effects on a keyboard screen: star sprites that rise
 * and fall, rising "wrong" marks, a rating message, a combo label with up to four digits, and a
 * segmented time bar. The constructor marks every slot idle, initGl loads the textures on the GL
 * thread, and setSize builds all quads in screen coordinates; both must run before drawing. Game
 * code spawns effects with addStars, addWrong, setString and setCombo, moveParticles advances them
 * by an elapsed time, and the two draw methods render them. These calls share the particle arrays,
 * ages and time-bar buffers under the instance lock.
 */
package it.b77.pianomasterfree;

import android.content.Context;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class ParticleManager {
	
	/**
	 * Horizontal scroll of the keyboard; it is added to particle x at spawn and subtracted at
	 * draw, so a particle moves on screen by the change in offset since it spawned.
	 */
	private float mKeyboardOffset;
	
	/**
	 * A value of -1 marks a free star or wrong-mark slot and an inactive message or combo, which
	 * move and draw skip.
	 */
	ParticleManager(Context context) {
		mContext = context;
		Arrays.fill(mStarColor, -1);
		Arrays.fill(mWrongAge, -1);
		mStringAge = -1;
		mComboAge = -1;
	}
	
	synchronized void setKeyboardOffset(float offset) {
		mKeyboardOffset = offset;
	}
		
	/**
	 * Must run with a current GL context before drawing; the three star textures are ordered to
	 * match STAR_GOLD, STAR_SILVER and STAR_BRONZE, since a star's type indexes mTextureStar
	 * directly, and string2 chooses between two message sheets.
	 */
	void initGl(GL10 gl, boolean string2) {
		mTextureStar = new int[3];
		mTextureStar[0] = Utils.loadTexture(gl, mContext, R.drawable.star_gold);
		mTextureStar[1] = Utils.loadTexture(gl, mContext, R.drawable.star_silver);
		mTextureStar[2] = Utils.loadTexture(gl, mContext, R.drawable.star_bronze);
		mTextureWrong = Utils.loadTexture(gl, mContext, R.drawable.x);		
		mTextureString = string2 ? Utils.loadTexture(gl, mContext, R.drawable.strings2) : Utils.loadTexture(gl, mContext, R.drawable.strings);
		mTextureCombo = Utils.loadTexture(gl, mContext, R.drawable.combo);
		mTextureTime = Utils.loadTexture(gl, mContext, R.drawable.time);
	}
	
	/**
	 * Builds every quad as four corners in the order (left,bottom), (right,bottom), (right,top),
	 * (left,top), drawn as two triangles by the shared index list. Vertical layout is split into
	 * fractions of the space below topEmptySpace.
	 */
	void setSize(float width, float height, float topEmptySpace) {		
		
		float starSize = width / 25.0f;
		float wrongSize = width / 15.0f;
		
		// Speeds are stored as fractions of height per elapsed unit so motion scales with the
		// screen; with height 800, the initial star speed is 0.5, the variation about 0.133 and
		// the wrong-mark speed about 0.333.
		mStarInitialSpeed = height * STAR_INITAL_SPEED_NORM;
		mStarMaxSpeedVariation = height * STAR_MAX_SPEED_VARIATION_NORM;
		mStarGravity = height * STAR_GRAVITY_NORM;
		mWrongSpeed = height * WRONG_SPEED_NORM;
		
		// Star and wrong quads are centred on the origin so a single translation puts them at the
		// particle position.
		float starX = -starSize / 2.0f;
		float starW = starSize / 2.0f;
		
		float[] starVertices = { starX, starX, 0.0f, starW, starX, 0.0f, starW, starW, 0.0f, starX, starW, 0.0f };
		
		float wrongX = -wrongSize / 2.0f;
		float wrongW = wrongSize / 2.0f;
		
		float[] wrongVertices = { wrongX, wrongX, 0.0f, wrongW, wrongX, 0.0f, wrongW, wrongW, 0.0f, wrongX, wrongW, 0.0f };
		
		short[] indices = { 0, 1, 2, 2, 3, 0 };
		float[] texCoords = { 0, 0, 1, 0, 1, 1, 0, 1 };
		mVerticesStar = Utils.ArrayToBuffer(starVertices);
		mIndicesStar = Utils.ArrayToBuffer(indices);
		mTexCoordsStar = Utils.ArrayToBuffer(texCoords);
		mIndicesStarCount = indices.length;
		mVerticesWrong = Utils.ArrayToBuffer(wrongVertices);
		mIndicesWrong = Utils.ArrayToBuffer(indices);
		mTexCoordsWrong = Utils.ArrayToBuffer(texCoords);
		mIndicesWrongCount = indices.length;
		
		float[] stringVertices = new float[12];
		float[] stringTexCoords = new float[8];
		
		{
			float scale;
			float originX;
			float originY;

			// Message quad: scale tall and 4*scale wide, centred on mStringOriginX; its origin
			// sits half a quad below the 0.375 line.
			scale = (height - topEmptySpace) / 4;
			originX = width / 2;
			originY = topEmptySpace + (height - topEmptySpace) * 0.375f;
			
			mStringOriginY = originY + scale / 2;
			mStringOriginX = originX;
			
			stringVertices[0] = -scale * 2;
			stringVertices[1] = -scale / 2; 
			stringVertices[2] = 0.0f;
			
			stringVertices[3] = scale * 2;
			stringVertices[4] = -scale / 2; 
			stringVertices[5] = 0.0f;
			
			stringVertices[6] = scale * 2;
			stringVertices[7] = +scale / 2; 
			stringVertices[8] = 0.0f;
			
			stringVertices[9] = -scale * 2;
			stringVertices[10] = +scale / 2; 
			stringVertices[11] = 0.0f;
			
			// The message sheet holds four horizontal bands, each 0.25 high; this starts at the
			// top band, v 0.75 to 1.0.
			stringTexCoords[0] = 0.0f;
			stringTexCoords[1] = 0.75f;
			
			stringTexCoords[2] = 1.0f;
			stringTexCoords[3] = 0.75f;
			
			stringTexCoords[4] = 1.0f;
			stringTexCoords[5] = 1.0f;
			
			stringTexCoords[6] = 0.0f;
			stringTexCoords[7] = 1.0f;
			
		}
		
		mVerticesString = Utils.ArrayToBuffer(stringVertices);
		mIndicesString = Utils.ArrayToBuffer(indices);
		
		mTexCoordsString = new FloatBuffer[4];
		// Each message gets its own buffer, made from the current band before the v values move
		// down one band, so index 0 shows v 0.75 to 1.0 and index 3 shows v 0 to 0.25; setString
		// ids must stay in 0..3.
		for(int i = 0; i < 4; ++i) {
			mTexCoordsString[i] = Utils.ArrayToBuffer(stringTexCoords);
			for(int j = 1; j < 8; j+=2) {
				stringTexCoords[j] -= 0.25f;
			}
		}
		
		mIndicesStringCount = indices.length;
	
		{
			
			float scale;
			float originX;
			float originY;
			
			// Combo label: 4*scale wide and scale tall, centred horizontally then pushed
			// 0.75*scale left to leave room for the digits.
			scale = (height - topEmptySpace) / 8;
			
			originX = width / 2;
			originY = topEmptySpace + (height - topEmptySpace) * 0.625f;
			
			float startX = originX - (scale * 4) / 2;
			startX -= 0.75f * scale;
			float startY = originY;
			
			float endX = startX + 4 * scale;
			float endY = startY + scale;
							
			float[] vertices = { startX, startY, 0.0f,
								 endX, startY, 0.0f,
								 endX, endY, 0.0f,
								 startX, endY, 0.0f };
		
			mVerticesCombo = Utils.ArrayToBuffer(vertices);
			mIndicesCombo = Utils.ArrayToBuffer(indices);
		
			float[] texCoords2 = { 0.0f, 0.75f,
					               1.0f, 0.75f,
					               1.0f, 1.0f,
					               0.0f, 1.0f };
		
			mTexCoordsCombo = Utils.ArrayToBuffer(texCoords2);
			mIndicesComboCount = indices.length;
			
			// Digits start at the label's vertical middle and at 80% of its width.
			mComboNumberOriginY = startY + scale / 2.0f;
			mComboNumberOriginX = startX + scale * 4 * 0.8f;
			
		}
		
		{	// combo number		
			// Each digit quad is scale square, with its left edge at x 0 and centred on y 0, so
			// drawing translates it to the combo number origin.
			float scale = (height - topEmptySpace) / 8;
			
			float[] comboNumberVertices = new float[12];
			
			comboNumberVertices[0] = 0.0f; 
			comboNumberVertices[1] = -scale / 2.0f;
			comboNumberVertices[2] = 0.0f;
			comboNumberVertices[3] = scale;
			comboNumberVertices[4] = -scale / 2.0f;
			comboNumberVertices[5] = 0.0f;
			comboNumberVertices[6] = scale;
			comboNumberVertices[7] = scale / 2.0f;						
			comboNumberVertices[8] = 0.0f;			
			comboNumberVertices[9] = 0.0f;			
			comboNumberVertices[10] = scale / 2.0f;			
			comboNumberVertices[11] = 0.0f;
			
			float[] comboNumberTexCoords = new float[8];
			
			comboNumberTexCoords[0] = 0.0f; comboNumberTexCoords[1] = 0.5f;
			comboNumberTexCoords[2] = 0.25f; comboNumberTexCoords[3] = 0.5f;
			comboNumberTexCoords[4] = 0.25f; comboNumberTexCoords[5] = 0.75f;
			comboNumberTexCoords[6] = 0.0f; comboNumberTexCoords[7] = 0.75f;
			
			// Successive digit slots shift right by half a quad, so slot 2 spans scale to 2*scale.
			for(int i = 0; i < mVerticesComboNumber.length; ++i) {
			
				mVerticesComboNumber[i] = Utils.ArrayToBuffer(comboNumberVertices);
				
				for(int j = 0; j < 12; j+=3) {
					comboNumberVertices[j] += scale * 0.5f;
				}
								
			}		
		
			mIndicesComboNumber = Utils.ArrayToBuffer(indices);
					
			// Digit tiles are 0.25 by 0.25, four per row starting at v 0.5 to 0.75: digits 0 to 3
			// use that row, 4 to 7 the row below, and 8 and 9 the next, with the index check
			// stopping at ten tiles.
			for(int i = 0; i < 3; ++i) {
				for(int j = 0; j < 4; ++j) {
					if(4*i+j < mTexCoordsComboNumber.length) {
						mTexCoordsComboNumber[4*i+j] = Utils.ArrayToBuffer(comboNumberTexCoords);

						for(int k = 0; k < 8; k+=2) {
							comboNumberTexCoords[k] += 0.25f;
						}
					}
				}
				
				for(int j = 1; j < 8; j+=2) {
					comboNumberTexCoords[j] -= 0.25f;
				}
								
				// Resets u to the first column before the next row.
				comboNumberTexCoords[6] = comboNumberTexCoords[0] = 0.0f;
				comboNumberTexCoords[4] = comboNumberTexCoords[2] = 0.25f;
			}
						
			mIndicesComboNumberCount = indices.length;
			
		}
		
		{	// time (text)
			
			float scale;
			float originX;
			float originY;
			
			// Time label: 2*scale wide, placed at 0.4*scale from the left edge on the 0.875 line.
			scale = (height - topEmptySpace) / 8;
			
			originX = 0;
			originY = topEmptySpace + (height - topEmptySpace) * 0.875f;
			
			float startX = originX + scale * 2 * 0.2f;
			float startY = originY;
			
			float endX = startX + scale * 2;
			float endY = startY + scale;
							
			float[] vertices = { startX, startY, 0.0f,
								 endX, startY, 0.0f,
								 endX, endY, 0.0f,
								 startX, endY, 0.0f };
			
			mVerticesTimeText = Utils.ArrayToBuffer(vertices);
			mIndicesTimeText = Utils.ArrayToBuffer(indices);
		
			float[] texCoords3 = { 0.25f, 0.75f,
					               0.75f, 0.75f,
					               0.75f, 1.0f,
					               0.25f, 1.0f };
		
			mTexCoordsTimeText = Utils.ArrayToBuffer(texCoords3);
			mIndicesTimeTextCount = indices.length;

		}
		
		{	// time (bar)
			
			// Bar layout: boundary 0 sits 1.2 label widths past the label start, boundary 3 sits
			// 0.8*scale from the right edge, and boundaries 1 and 2 are one scale inward, forming
			// a left cap, a middle and a right cap.
			float scale = (height - topEmptySpace) / 8;
			float originY = topEmptySpace + (height - topEmptySpace) * 0.875f;
			float timeTextStartX = scale * 2 * 0.2f;
			
			mTimeBarOriginX[0] = timeTextStartX + 1.2f * (scale * 2);
						
			mTimeBarOriginX[3] = width - scale * 2 * 0.4f;
			mTimeBarOriginX[1] = mTimeBarOriginX[0] + scale;
			mTimeBarOriginX[2] = mTimeBarOriginX[3] - scale;
			
			float startX = mTimeBarOriginX[0];
			float startY = originY;
			
			float endX = mTimeBarOriginX[1];
			float endY = startY + scale;
			
			mTimeBarVertex = new float[4][12];
			// Segment 0 starts with zero width; moveParticles widens it when progress falls inside
			// the left cap.
			mTimeBarVertex[0] = new float[] { startX, startY, 0.0f,
											  startX, startY, 0.0f,
											  startX, endY, 0.0f,
											  startX, endY, 0.0f };
			mTimeBarVertex[1] = new float[] { startX, startY, 0.0f,
					endX, startY, 0.0f,
					endX, endY, 0.0f,
					startX, endY, 0.0f };
			mTimeBarVertex[2] = new float[] { endX, startY, 0.0f,
					mTimeBarOriginX[2], startY, 0.0f,
					mTimeBarOriginX[2], endY, 0.0f,
					endX, endY, 0.0f };
			mTimeBarVertex[3] = new float[] { mTimeBarOriginX[2], startY, 0.0f,
					mTimeBarOriginX[3], startY, 0.0f,
					mTimeBarOriginX[3], endY, 0.0f,
					mTimeBarOriginX[2], endY, 0.0f };
			
			mTimeBarTexCoords = new float[4][8];
			// Sheet columns: u 0 to 0.25 for the left cap, 0.25 to 0.75 for the middle and 0.75 to
			// 1.0 for the right cap, using the v 0.25 to 0.5 row at first.
			mTimeBarTexCoords[0] = new float[] { 0.0f, 0.25f,
				     0.0f, 0.25f,
				     0.0f, 0.5f,
				     0.0f, 0.5f };
			mTimeBarTexCoords[1] = new float[] { 0.0f, 0.25f,
										 0.25f, 0.25f,
										 0.25f, 0.5f,
								         0.0f, 0.5f };
			mTimeBarTexCoords[2] = new float[] { 0.25f, 0.25f,
										 0.75f, 0.25f,
										 0.75f, 0.5f,
										 0.25f, 0.5f };
			mTimeBarTexCoords[3] = new float[] { 0.75f, 0.25f,
					     1.0f, 0.25f,
					     1.0f, 0.5f, 
					     0.75f, 0.5f };
			
			// These buffers are rewritten in place by moveParticles, so they must exist before it
			// is called with normTimeElapsed above zero.
			for(int i = 0; i < 4; ++i) {
				mVerticesTimeBar[i] = Utils.ArrayToBuffer(mTimeBarVertex[i]);
				mIndicesTimeBar = Utils.ArrayToBuffer(indices);
				mTexCoordsTimeBar[i] = Utils.ArrayToBuffer(mTimeBarTexCoords[i]);
				mIndicesTimeBarCount = indices.length;
			}
			
		}				
			
	}

	/**
	 * Fills the first free slots in index order; when fewer than count are free, the rest are
	 * dropped, and a count of zero or less still adds one star, since count is checked only after
	 * a slot is filled. type must be 0 to 2, because it picks a texture.
	 */
	synchronized void addStars(float x, float y, int type, int count) {
		
		for(int i = 0; i < STAR_COUNT; ++i) {
			if(mStarColor[i] < 0) {
				mStarColor[i] = type;
								
				mStarPosVel[0][i] = x + mKeyboardOffset;
				mStarPosVel[1][i] = y;
				
				// Horizontal velocity is uniform in (-variation, +variation], because Math.random
				// gives [0, 1).
				mStarPosVel[2][i] = mStarMaxSpeedVariation - (float)Math.random() * mStarMaxSpeedVariation * 2.0f;
				// Vertical velocity lies in (initial - variation, initial + variation]; with the
				// fixed ratios it always starts positive before gravity turns it round.
				mStarPosVel[3][i] = mStarInitialSpeed + mStarMaxSpeedVariation - 2.0f * mStarMaxSpeedVariation * (float)Math.random();
				
				--count;
				
				if(count <= 0) {
					break;
				}
			}
		}
	}
	
	/**
	 * Takes only the first free slot of the twenty; if none is free the mark is dropped.
	 */
	synchronized void addWrong(float x, float y) {
		
		for(int i = 0; i < WRONG_COUNT; ++i) {
			if(mWrongAge[i] < 0) {
			
				mWrongAge[i] = 0;
	
				mWrongPos[0][i] = x + mKeyboardOffset;
				mWrongPos[1][i] = y;
				
				break;
			}
		}
			
	}
			
	/**
	 * Restarts the message fade even when the same id is shown again.
	 */
	public synchronized void setString(int stringId) {
		mStringAge = 0;
		mStringMessage = stringId;
	}
	
	/**
	 * Splits the number into decimal digits, with -1 for unused slots: 127 gives 1, 2, 7, -1. Only
	 * the first four characters are kept, and a leading minus sign becomes a negative value that
	 * drawing skips.
	 */
	public synchronized void setCombo(int combo) {
		mComboAge = 0;
		
		String digits = Integer.toString(combo);
		
		for(int i = 0; i < mComboNumber.length; ++i) {
			if(i < digits.length()) {
				mComboNumber[i] = digits.charAt(i) - '0';
			}
			else {
				mComboNumber[i] = -1;
			}
		}
	}
	
	/**
	 * elapsed must use the same unit as the MAX_AGE constants and the normalized speeds.
	 * normTimeElapsed is progress from 0 to 1 for the time bar; at zero or below the bar is left
	 * unchanged.
	 */
	synchronized void moveParticles(long elapsed, float normTimeElapsed) {
		
		for(int i = 0; i < STAR_COUNT; ++i) {
			if(mStarColor[i] >= 0) {
				// Explicit Euler step: position moves with the old velocity, then gravity lowers
				// vertical velocity, so stars rise, slow and fall back.
				mStarPosVel[0][i] += mStarPosVel[2][i] * elapsed;
				mStarPosVel[1][i] += mStarPosVel[3][i] * elapsed;
				
				mStarPosVel[3][i] -= mStarGravity * elapsed;
				
				// A star is freed once it drops below y 0.
				if(mStarPosVel[1][i] < 0.0f) {
					mStarColor[i] = -1;
				}
			}
		}
		
		for(int i = 0; i < WRONG_COUNT; ++i) {
			if(mWrongAge[i] >= 0) {
				mWrongAge[i] += elapsed;
				// Wrong marks drift at a constant speed and are freed after WRONG_MAX_AGE.
				mWrongPos[1][i] += mWrongSpeed * elapsed;
			
				if(mWrongAge[i] > WRONG_MAX_AGE) {
					mWrongAge[i] = -1;
				}
			}
			
		}
		
		if(mStringAge >= 0) {
			mStringAge += elapsed;
			if(mStringAge > STRING_MAX_AGE) {
				mStringAge = -1;
			}
		}
		
		if(mComboAge >= 0) {
			mComboAge += elapsed;
			if(mComboAge > COMBO_MAX_AGE) {
				mComboAge = -1;
			}
		}
		
		if(normTimeElapsed > 0.0f) {
			// generate the new coordinates for the bar corresponding to current time elapsed
			float xStart = mTimeBarOriginX[0];
			float xEnd = mTimeBarOriginX[1];
			float xMax = mTimeBarOriginX[3];
			float xMin = mTimeBarOriginX[2];
						
			// The caps are each scale wide, and an eighth of each is kept as margin: progress
			// starts at boundary 0 plus scale/8 and, at 1.0, reaches boundary 3 minus scale/8.
			// With boundaries at 0, 10, 90 and 100, maxTime is 97.5 and progress 0.5 gives newXEnd
			// 50.
			float timeWidth = xEnd - xStart;
			
			float minWidth = timeWidth / 8.0f;
			float maxWidth = (xMax - xMin) / 8.0f;			
			
			float maxTime = xMax - xStart - minWidth - maxWidth;
			
			float realTimeWidth = (maxTime * normTimeElapsed);
			
			float newXStart = xStart + timeWidth / 8.0f;
			
			float newXEnd = newXStart + realTimeWidth;
			
			// The segment holding newXEnd is split in two. The part left of it takes the v 0.5 to
			// 0.75 row, the part right of it the v 0.25 to 0.5 row, and textureShift is the
			// matching u, so the sheet's art stays aligned.
			if(newXEnd <= mTimeBarOriginX[1]) {	
				// Maps newXEnd across the left cap onto u 0 to 0.25; segment 0 grows from boundary
				// 0 to newXEnd.
				float textureShift = ((newXEnd - mTimeBarOriginX[0]) / (mTimeBarOriginX[1] - mTimeBarOriginX[0])) * 0.25f;
				
				mTimeBarVertex[0][0] = mTimeBarVertex[0][3] = mTimeBarVertex[0][9] = xStart;
				mTimeBarVertex[0][6] = mTimeBarVertex[0][3] = newXEnd;
				mTimeBarVertex[1][0] = mTimeBarVertex[1][9] = newXEnd;
				mTimeBarVertex[1][6] = mTimeBarVertex[1][3] = mTimeBarOriginX[1];
				mTimeBarVertex[2][0] = mTimeBarVertex[2][9] = mTimeBarOriginX[1];
				mTimeBarVertex[2][6] = mTimeBarVertex[2][3] = mTimeBarOriginX[2];
				mTimeBarVertex[3][0] = mTimeBarVertex[3][9] = mTimeBarOriginX[2];
				mTimeBarVertex[3][6] = mTimeBarVertex[3][3] = mTimeBarOriginX[3];
								
				mTimeBarTexCoords[0][0] = mTimeBarTexCoords[0][6] = 0.0f;
				mTimeBarTexCoords[0][2] = mTimeBarTexCoords[0][4] = textureShift;
				
				mTimeBarTexCoords[1][0] = mTimeBarTexCoords[1][6] = textureShift;
				mTimeBarTexCoords[1][2] = mTimeBarTexCoords[1][4] = 0.25f;					
				
				mTimeBarTexCoords[2][0] = mTimeBarTexCoords[2][6] = 0.25f;
				mTimeBarTexCoords[2][2] = mTimeBarTexCoords[2][4] = 0.75f;					
				
				mTimeBarTexCoords[3][0] = mTimeBarTexCoords[3][6] = 0.75f;
				mTimeBarTexCoords[3][2] = mTimeBarTexCoords[3][4] = 1.0f;		
								
				mTimeBarTexCoords[0][3] = mTimeBarTexCoords[0][1] = 0.5f;
				mTimeBarTexCoords[0][7] = mTimeBarTexCoords[0][5] = 0.75f;
				
				mTimeBarTexCoords[1][3] = mTimeBarTexCoords[1][1] = 0.25f;
				mTimeBarTexCoords[1][7] = mTimeBarTexCoords[1][5] = 0.5f;
				
				mTimeBarTexCoords[2][3] = mTimeBarTexCoords[2][1] = 0.25f;
				mTimeBarTexCoords[2][7] = mTimeBarTexCoords[2][5] = 0.5f;
				
				mTimeBarTexCoords[3][3] = mTimeBarTexCoords[3][1] = 0.25f;
				mTimeBarTexCoords[3][7] = mTimeBarTexCoords[3][5] = 0.5f;
				
			 }
			else if(newXEnd <= mTimeBarOriginX[2]) {
				// Middle case: with the example boundaries, newXEnd 50 gives 0.25 + (40/80)*0.5 =
				// 0.5. Segment 1 spans boundary 1 to newXEnd and segment 2 spans newXEnd to
				// boundary 2.
				float textureShift = 0.25f + ((newXEnd - mTimeBarOriginX[1]) / (mTimeBarOriginX[2] - mTimeBarOriginX[1])) * 0.5f;
				
				mTimeBarVertex[0][0] = mTimeBarVertex[0][3] = mTimeBarVertex[0][9] = xStart;
				mTimeBarVertex[0][6] = mTimeBarVertex[0][3] = mTimeBarOriginX[1];
				mTimeBarVertex[1][0] = mTimeBarVertex[1][9] = mTimeBarOriginX[1];
				mTimeBarVertex[1][6] = mTimeBarVertex[1][3] = newXEnd;
				mTimeBarVertex[2][0] = mTimeBarVertex[2][9] = newXEnd;
				mTimeBarVertex[2][6] = mTimeBarVertex[2][3] = mTimeBarOriginX[2];
				mTimeBarVertex[3][0] = mTimeBarVertex[3][9] = mTimeBarOriginX[2];
				mTimeBarVertex[3][6] = mTimeBarVertex[3][3] = mTimeBarOriginX[3];
				
				mTimeBarTexCoords[0][0] = mTimeBarTexCoords[0][6] = 0.0f;
				mTimeBarTexCoords[0][2] = mTimeBarTexCoords[0][4] = 0.25f;
								
				mTimeBarTexCoords[1][0] = mTimeBarTexCoords[1][6] = 0.25f;
				mTimeBarTexCoords[1][2] = mTimeBarTexCoords[1][4] = textureShift;					

				mTimeBarTexCoords[2][0] = mTimeBarTexCoords[2][6] = textureShift;
				mTimeBarTexCoords[2][2] = mTimeBarTexCoords[2][4] = 0.75f;					
				
				mTimeBarTexCoords[3][0] = mTimeBarTexCoords[3][6] = 0.75f;
				mTimeBarTexCoords[3][2] = mTimeBarTexCoords[3][4] = 1.0f;		
								
				mTimeBarTexCoords[0][3] = mTimeBarTexCoords[0][1] = 0.5f;
				mTimeBarTexCoords[0][7] = mTimeBarTexCoords[0][5] = 0.75f;
				
				mTimeBarTexCoords[1][3] = mTimeBarTexCoords[1][1] = 0.5f;
				mTimeBarTexCoords[1][7] = mTimeBarTexCoords[1][5] = 0.75f;
				
				mTimeBarTexCoords[2][3] = mTimeBarTexCoords[2][1] = 0.25f;
				mTimeBarTexCoords[2][7] = mTimeBarTexCoords[2][5] = 0.5f;
				
				mTimeBarTexCoords[3][3] = mTimeBarTexCoords[3][1] = 0.25f;
				mTimeBarTexCoords[3][7] = mTimeBarTexCoords[3][5] = 0.5f;				

			}
			else {
				// Right-cap case: segments 0 and 1 fully take the upper row, and segment 2 ends at
				// newXEnd with u from 0.75 to textureShift.
				float textureShift = 0.75f + ((newXEnd - mTimeBarOriginX[2]) / (mTimeBarOriginX[3] - mTimeBarOriginX[2])) * 0.25f;
				
				mTimeBarVertex[0][0] = mTimeBarVertex[0][3] = mTimeBarVertex[0][9] = xStart;
				mTimeBarVertex[0][6] = mTimeBarVertex[0][3] = mTimeBarOriginX[1];
				mTimeBarVertex[1][0] = mTimeBarVertex[1][9] = mTimeBarOriginX[1];
				mTimeBarVertex[1][6] = mTimeBarVertex[1][3] = mTimeBarOriginX[2];
				mTimeBarVertex[2][0] = mTimeBarVertex[2][9] = mTimeBarOriginX[2];
				mTimeBarVertex[2][6] = mTimeBarVertex[2][3] = newXEnd;
				mTimeBarVertex[3][0] = mTimeBarVertex[3][9] = newXEnd;
				mTimeBarVertex[3][6] = mTimeBarVertex[3][3] = mTimeBarOriginX[3];
								
				mTimeBarTexCoords[0][0] = mTimeBarTexCoords[0][6] = 0.0f;
				mTimeBarTexCoords[0][2] = mTimeBarTexCoords[0][4] = 0.25f;
								
				mTimeBarTexCoords[1][0] = mTimeBarTexCoords[1][6] = 0.25f;
				mTimeBarTexCoords[1][2] = mTimeBarTexCoords[1][4] = 0.75f;					

				mTimeBarTexCoords[2][0] = mTimeBarTexCoords[2][6] = 0.75f;
				mTimeBarTexCoords[2][2] = mTimeBarTexCoords[2][4] = textureShift;					
				
				mTimeBarTexCoords[3][0] = mTimeBarTexCoords[3][6] = textureShift;
				mTimeBarTexCoords[3][2] = mTimeBarTexCoords[3][4] = 1.0f;		
								
				mTimeBarTexCoords[0][3] = mTimeBarTexCoords[0][1] = 0.5f;
				mTimeBarTexCoords[0][7] = mTimeBarTexCoords[0][5] = 0.75f;
				
				mTimeBarTexCoords[1][3] = mTimeBarTexCoords[1][1] = 0.5f;
				mTimeBarTexCoords[1][7] = mTimeBarTexCoords[1][5] = 0.75f;
				
				mTimeBarTexCoords[2][3] = mTimeBarTexCoords[2][1] = 0.5f;
				mTimeBarTexCoords[2][7] = mTimeBarTexCoords[2][5] = 0.75f;
				
				mTimeBarTexCoords[3][3] = mTimeBarTexCoords[3][1] = 0.25f;
				mTimeBarTexCoords[3][7] = mTimeBarTexCoords[3][5] = 0.5f;
			}
			
			
			// Copies the arrays into the existing buffers, rewinding before the put so it writes
			// from element 0 and after it so GL reads from the start; the Buffer cast keeps the
			// call bound to Buffer.position.
			for(int i = 0; i < 4; ++i) {
			
				((Buffer)mVerticesTimeBar[i]).position(0);
				mVerticesTimeBar[i].put(mTimeBarVertex[i]);
				((Buffer)mVerticesTimeBar[i]).position(0);
				
				((Buffer)mTexCoordsTimeBar[i]).position(0);
				mTexCoordsTimeBar[i].put(mTimeBarTexCoords[i]);
				((Buffer)mTexCoordsTimeBar[i]).position(0);
				
			}
			
		}
				
	}
	
	/**
	 * Draws the time label and its four bar segments only when displayTime is set; the vertices
	 * are already in screen space, so each draw starts from an identity matrix.
	 */
	synchronized void drawParticlesBottom(GL10 gl, boolean displayTime) {		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		if(displayTime) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesTimeText);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsTimeText);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureTime);
			
			gl.glLoadIdentity();
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesTimeTextCount, GL10.GL_UNSIGNED_SHORT, mIndicesTimeText);
			
			for(int i = 0; i < 4; ++i) {
			
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesTimeBar[i]);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsTimeBar[i]);
			
				gl.glLoadIdentity();
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesTimeBarCount, GL10.GL_UNSIGNED_SHORT, mIndicesTimeBar);
			
			}
		}
	}
	
	/**
	 * Draws stars, wrong marks, the message and the combo, and relies on setSize having built
	 * every buffer.
	 */
	synchronized void drawParticlesTop(GL10 gl) {		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesStar);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsStar);
		
		// Stars share one quad, and the texture is rebound only when a star's colour differs from
		// the last star drawn.
		int lastTexture = -1;
		for(int i = 0; i < STAR_COUNT; ++i) {
			
			if(mStarColor[i] >= 0) {
				
				if(mStarColor[i] != lastTexture) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureStar[mStarColor[i]]);
					lastTexture = mStarColor[i];
				}
				
				gl.glLoadIdentity();
				gl.glTranslatef(mStarPosVel[0][i] - mKeyboardOffset, mStarPosVel[1][i], 0.0f);				
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesStarCount, GL10.GL_UNSIGNED_SHORT, mIndicesStar);
			
			}
			
		}
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesWrong);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsWrong);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureWrong);
		
		for(int i = 0; i < WRONG_COUNT; ++i) {

			if(mWrongAge[i] >= 0) {
				// Opaque for the first half of life, then alpha falls linearly to 0: at age 750 it
				// is 2*(1000-750)/1000 = 0.5.
				if(mWrongAge[i] > WRONG_MAX_AGE / 2) {
					gl.glColor4f(1.0f, 1.0f, 1.0f, 2.0f * (WRONG_MAX_AGE - mWrongAge[i]) / WRONG_MAX_AGE);					
				}
				else {
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);					
				}
				
				gl.glLoadIdentity();
				gl.glTranslatef(mWrongPos[0][i] - mKeyboardOffset, mWrongPos[1][i], 0.0f);
				
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesWrongCount, GL10.GL_UNSIGNED_SHORT, mIndicesWrong);
				
			}
		}
		
		// Vertex and texture pointers are set even when no message is active; mStringMessage must
		// be a valid band index.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesString);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsString[mStringMessage]);
				
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureString);
		
		if(mStringAge >= 0) {
			if(mStringAge > STRING_MAX_AGE / 2) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 2.0f * (STRING_MAX_AGE - mStringAge) / STRING_MAX_AGE);
			}
			else {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			}
			
			gl.glLoadIdentity();		
			gl.glTranslatef(mStringOriginX, mStringOriginY, 0.0f);
		
			// In the second half of life the message stretches and flattens: at age 250 the scale
			// is (1.0, 1.0), and at 500 it is (1.25, 0.5), scaling about the message centre.
			if(mStringAge > STRING_MAX_AGE / 2) {
				float scale;				
				scale = 0.75f + 0.5f * mStringAge / STRING_MAX_AGE;
				gl.glScalef(scale, 1.5f - 1.0f * mStringAge / STRING_MAX_AGE, 1.0f);
			}
			
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesStringCount, GL10.GL_UNSIGNED_SHORT, mIndicesString);
		}
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesCombo);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsCombo);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureCombo);
		
		if(mComboAge >= 0) {
		
			if(mComboAge > COMBO_MAX_AGE / 2) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 2.0f * (COMBO_MAX_AGE - mComboAge) / COMBO_MAX_AGE);			
			}
			else {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);			
			}

			gl.glLoadIdentity();			
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesComboCount, GL10.GL_UNSIGNED_SHORT, mIndicesCombo);
		
			for(int i = 0; i < mComboNumber.length; ++i) {
				if(mComboNumber[i] >= 0) {
										
					// Each slot has its own offset quad, and each digit value picks its tile.
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesComboNumber[i]);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsComboNumber[mComboNumber[i]]);
		
					gl.glLoadIdentity();		
					gl.glTranslatef(mComboNumberOriginX, mComboNumberOriginY, 0.0f);
					
					// During the first quarter of life (age under 500) digits start at double size
					// and shrink to normal: at age 250 the factor is 0.5, giving scale 1.5 about
					// the number origin.
					if(mComboAge < 0.25f * COMBO_MAX_AGE) {
						float factor = (0.25f * COMBO_MAX_AGE - mComboAge) / (0.25f * COMBO_MAX_AGE);
						gl.glScalef(1.0f + factor, 1.0f + factor, 1.0f);
					}
					
					gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesComboNumberCount, GL10.GL_UNSIGNED_SHORT, mIndicesComboNumber);
					
				}
			}
		}
		
		// Restores opaque white so later drawing is not tinted by a leftover fade alpha.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
	}

	private Context mContext;
	
	private float mStringOriginX;
	private float mStringOriginY;
		
	private float mComboNumberOriginX;
	private float mComboNumberOriginY;
	
	/**
	 * The four x boundaries of the time bar, from left to right, set by setSize.
	 */
	private float[] mTimeBarOriginX = new float[4];
	
	/**
	 * Fixed pool size; addStars drops any stars beyond the free slots.
	 */
	private final static int STAR_COUNT = 100;
	
	private final static float STAR_INITAL_SPEED_NORM    =  (1.0f/1600.0f);
	private final static float STAR_MAX_SPEED_VARIATION_NORM = (1.0f/6000.0f);
	private final static float STAR_GRAVITY_NORM         =  (1.0f/600000.0f);
	private final static float WRONG_SPEED_NORM          =  (1.0f/2400.0f);

	private float mStarInitialSpeed;
	private float mStarMaxSpeedVariation;
	private float mStarGravity;
	private float mWrongSpeed;
	
	private FloatBuffer mVerticesStar;
	private ShortBuffer mIndicesStar;
	private FloatBuffer mTexCoordsStar;
	private int mIndicesStarCount;
	
	private FloatBuffer mVerticesWrong;
	private ShortBuffer mIndicesWrong;
	private FloatBuffer mTexCoordsWrong;
	private int mIndicesWrongCount;
	
	private FloatBuffer mVerticesString;
	private ShortBuffer mIndicesString;
	private FloatBuffer[] mTexCoordsString;
	private int mIndicesStringCount;
	
	private FloatBuffer mVerticesCombo;
	private ShortBuffer mIndicesCombo;
	private FloatBuffer mTexCoordsCombo;
	private int mIndicesComboCount;
	
	private FloatBuffer[] mVerticesComboNumber = new FloatBuffer[4];
	private ShortBuffer mIndicesComboNumber;
	private FloatBuffer[] mTexCoordsComboNumber = new FloatBuffer[10];	
	private int mIndicesComboNumberCount;
	
	private FloatBuffer[] mVerticesTimeBar = new FloatBuffer[4];
	private ShortBuffer mIndicesTimeBar;
	private FloatBuffer[] mTexCoordsTimeBar = new FloatBuffer[10];		
	private int mIndicesTimeBarCount;
	
	/**
	 * CPU copies of the bar geometry, edited each frame and copied into the bar buffers.
	 */
	private float[][] mTimeBarVertex;
	private float[][] mTimeBarTexCoords;
	
	private FloatBuffer mVerticesTimeText;
	private ShortBuffer mIndicesTimeText;
	private FloatBuffer mTexCoordsTimeText;
	private int mIndicesTimeTextCount;
	
	/**
	 * Rows are x (offset included), y, x velocity and y velocity, indexed by slot.
	 */
	private float[][] mStarPosVel = new float [4][STAR_COUNT];
	/**
	 * Star type per slot, used as a texture index, or -1 when the slot is free.
	 */
	private int[] mStarColor = new int[STAR_COUNT];
	
	private final static int WRONG_COUNT = 20;
	
	private float[][] mWrongPos = new float [2][WRONG_COUNT];
	/**
	 * Age per wrong mark, or -1 when the slot is free.
	 */
	private long[] mWrongAge = new long[WRONG_COUNT];
	
	private final static long WRONG_MAX_AGE  = 1000;
	private final static long STRING_MAX_AGE = 500;
	private final static long COMBO_MAX_AGE  = 2000;
	private long mStringAge;
	private long mComboAge;
	
	private int mStringMessage;
	/**
	 * Decimal digits of the current combo, with -1 for an unused slot.
	 */
	private int[] mComboNumber = new int[4];
	
	private int[] mTextureStar;
	private int mTextureWrong;
	private int mTextureString;
	private int mTextureCombo;
	private int mTextureTime;
	
	final static int STAR_GOLD = 0;
	final static int STAR_SILVER = 1;
	final static int STAR_BRONZE = 2;
		
	final static int STRING_MISS = 0;
	final static int STRING_GOOD = 1;
	final static int STRING_GREAT = 2;
	final static int STRING_PERFECT = 3;
	
}
