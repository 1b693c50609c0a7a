/*
 * Builds, draws and hit-tests a scrollable 88-key piano keyboard using OpenGL ES 1.x
 * fixed-function calls. initGl loads the key and label textures. setKeyBoardSize lays out the keys
 * from the view size and a stored key count, builds the vertex and texture-coordinate buffers, and
 * picks the textures that match the key shapes. draw renders the visible keys and optional note
 * labels, shifted by the scroll offset. pointerDown and pointerUp press and release keys per
 * pointer id. The drawing, layout, offset and touch methods synchronize on the instance, so
 * geometry and offset are not replaced partway through a draw or a hit test.
 */
package it.b77.pianomasterfree;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

class PianoKeyboard {
    
    /**
     * Nine RGB tints, one per octave number. draw computes the row as midi / 12 - 1. The keys span
     * MIDI 21 to 108, giving rows 0 to 8, so every row is reachable and none is out of range.
     */
    private static final float OCTAVE_COLOR[][] =
            {{1.0f, 0.0f, 0.0f}, {1.0f, 0.667f, 0.0f}, {0.667f, 1.0f, 0.0f},
                    {0.0f, 1.0f, 0.0f}, {0.0f, 1.0f, 0.667f}, {0.0f, 0.667f, 1.0f},
                    {0.0f, 0.0f, 1.0f}, {0.667f, 0.0f, 1.0f}, {1.0f, 0.0f, 0.667f}};
    
    private Context mContext;
    
    /**
     * The 88 keys in ascending pitch, rebuilt on every setKeyBoardSize call. It stays null until
     * then, and the touch handlers check for that.
     */
    private PianoKey mKeys[];
    private float mKeyboardHeight;
    private float mKeyboardWidth;
    /**
     * Horizontal scroll position in the same units as key offsets. draw subtracts it to place keys
     * on screen, and pointerDown adds it to a touch x to find the key.
     */
    private float mKeyboardOffset;
    private float mWhiteKeyWidth;
    private float mBlackKeyWidth;
    private float mBlackKeyHeight;
    
    /**
     * Each key texture comes in variants. The suffix is the fraction of texture width that the key
     * strip covers in the matching texture coordinates, and setKeyBoardSize picks the variant
     * closest to the key's aspect ratio.
     */
    private int mTextureKeyWhite_025;
    private int mTextureKeyWhite_0375;
    private int mTextureKeyWhite_05;
    private int mTextureKeyBlack_0375;
    private int mTextureKeyBlack_05;
    private int mTextureKeyBlack_0625;
    private int mTextureKeyWhitePressed_025;
    private int mTextureKeyWhitePressed_0375;
    private int mTextureKeyWhitePressed_05;
    private int mTextureKeyBlackPressed_0375;
    private int mTextureKeyBlackPressed_05;
    private int mTextureKeyBlackPressed_0625;
    private int mTextureNotesOctaves;
    
    /**
     * Textures that draw actually binds. initGl sets defaults, and setKeyBoardSize replaces them
     * with the aspect-ratio match.
     */
    private int mTextureKeyWhite;
    private int mTextureKeyBlack;
    private int mTextureKeyWhitePressed;
    private int mTextureKeyBlackPressed;
    
    /**
     * Every quad is four vertices indexed by six shorts forming two triangles. The counts sit
     * beside the buffers for glDrawElements.
     */
    private FloatBuffer mVerticesKeyWhite;
    private ShortBuffer mIndicesKeyWhite;
    private int mIndicesKeyWhiteCount;
    private FloatBuffer mTexCoordsKeyWhite;
    private FloatBuffer mVerticesKeyBlack;
    private ShortBuffer mIndicesKeyBlack;
    private int mIndicesKeyBlackCount;
    private FloatBuffer mTexCoordsKeyBlack;
    private FloatBuffer mVerticesNoteName;
    private ShortBuffer mIndicesNoteName;
    private int mIndicesNoteNameCount;
    /**
     * One texture-coordinate buffer per natural note C to B, indexed by the 0 to 6 value the
     * switch in draw produces.
     */
    private FloatBuffer[] mTexCoordsNoteName = new FloatBuffer[7];
    private FloatBuffer mVerticesOctaveNumer;
    private ShortBuffer mIndicesOctaveNumber;
    private int mIndicesOctaveNumberCount;
    /**
     * One buffer per octave number 0 to 8. Their cells follow the seven note-name cells in the
     * same 4x4 grid of the label texture.
     */
    private FloatBuffer[] mTexCoordsOctaveNumber = new FloatBuffer[9];
    
    /**
     * Only stores the context and starting scroll. Keys, buffers and textures are created later by
     * initGl and setKeyBoardSize.
     */
    PianoKeyboard(Context context, float keyboardOffset) {
        this.mContext = context;
        this.mKeyboardOffset = keyboardOffset;
    }
    
    synchronized void setKeyboardOffset(float offset) {
        mKeyboardOffset = offset;
    }
    
    PianoKey[] getPianoKeys() {
        return mKeys;
    }
    
    float getWhiteKeyWidth() {
        return mWhiteKeyWidth;
    }
    
    float getBlackKeyWidth() {
        return mBlackKeyWidth;
    }
    
    /**
     * Needs a current GL context and must run before setKeyBoardSize, which copies the texture ids
     * loaded here. Before this runs, those fields still hold 0.
     */
    void initGl(GL10 gl) {
        // load textures
        mTextureKeyWhite_025 = Utils.loadTexture(gl, mContext, R.drawable.key_white_128);
        mTextureKeyWhite_0375 = Utils.loadTexture(gl, mContext, R.drawable.key_white_192);
        mTextureKeyWhite_05 = Utils.loadTexture(gl, mContext, R.drawable.key_white_256);
        mTextureKeyBlack_0375 = Utils.loadTexture(gl, mContext, R.drawable.key_black_192);
        mTextureKeyBlack_05 = Utils.loadTexture(gl, mContext, R.drawable.key_black_256);
        mTextureKeyBlack_0625 = Utils.loadTexture(gl, mContext, R.drawable.key_black_320);
        mTextureKeyWhitePressed_025 = Utils.loadTexture(gl, mContext, R.drawable.key_white_pressed_128);
        mTextureKeyWhitePressed_0375 = Utils.loadTexture(gl, mContext, R.drawable.key_white_pressed_192);
        mTextureKeyWhitePressed_05 = Utils.loadTexture(gl, mContext, R.drawable.key_white_pressed_256);
        mTextureKeyBlackPressed_0375 = Utils.loadTexture(gl, mContext, R.drawable.key_black_pressed_192);
        mTextureKeyBlackPressed_05 = Utils.loadTexture(gl, mContext, R.drawable.key_black_pressed_256);
        mTextureKeyBlackPressed_0625 = Utils.loadTexture(gl,mContext,R.drawable.key_black_pressed_320);
        // default
        mTextureKeyWhite = mTextureKeyWhite_0375;
        mTextureKeyBlack = mTextureKeyBlack_05;
        mTextureKeyWhitePressed = mTextureKeyWhitePressed_0375;
        mTextureKeyBlackPressed = mTextureKeyBlackPressed_05;
        
        // notes and octaves names
        mTextureNotesOctaves = Utils.loadTexture(gl, mContext, R.drawable.note_names);
    }
    
    /**
     * Draws in three passes so that each pass sets its pointers once: white keys, black keys over
     * them, then optional labels over the white keys. Each quad is built at the origin, and
     * glLoadIdentity plus a translation by offset minus scroll places it. The method iterates
     * mKeys directly, so setKeyBoardSize must have run first.
     */
    synchronized void draw(GL10 gl, boolean drawNotesNames) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        // white keys
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesKeyWhite);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsKeyWhite);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyWhite);
        // Tracks which white texture is bound, so glBindTexture is called only when a key's
        // pressed state differs from the previous drawn key's.
        boolean whiteKeyPressed = false;
        for (PianoKey key : mKeys) {
            if (key.getColor() == 0) {
                // Culls keys outside the view. The lower bound keeps a key that is partly scrolled
                // off the left edge. Example: with offset 500 and white width 100, a key at 420 is
                // still drawn because it covers 420 to 520.
                if ((key.getxOffset() >= mKeyboardOffset - mWhiteKeyWidth)
                        && (key.getxOffset() <= mKeyboardOffset + mKeyboardWidth)) {
                    if (key.isPressed() && (whiteKeyPressed == false)) {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyWhitePressed);
                        whiteKeyPressed = true;
                    } else if ((key.isPressed() == false) && (whiteKeyPressed == true)) {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyWhite);
                        whiteKeyPressed = false;
                    }
                    gl.glLoadIdentity();
                    gl.glTranslatef(key.getxOffset() - mKeyboardOffset, 0, 0);
                    gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesKeyWhiteCount,
                            GL10.GL_UNSIGNED_SHORT, mIndicesKeyWhite);
                }
            }
        }
        
        // black keys
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesKeyBlack);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsKeyBlack);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyBlack);
        boolean blackKeyPressed = false;
        for (PianoKey key : mKeys) {
            if (key.getColor() == 1) {
                if ((key.getxOffset() >= mKeyboardOffset - mBlackKeyWidth)
                        && (key.getxOffset() <= mKeyboardOffset + mKeyboardWidth)) {
                    if (key.isPressed() && (blackKeyPressed == false)) {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyBlackPressed);
                        blackKeyPressed = true;
                    } else if ((key.isPressed() == false) && (blackKeyPressed == true)) {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyBlack);
                        blackKeyPressed = false;
                    }
                    gl.glLoadIdentity();
                    // Black quads are raised so their top meets the keyboard top. With height 300
                    // and black height 150, they span y 150 to 300, the same band pointerDown
                    // tests with y >= height - black height.
                    gl.glTranslatef(key.getxOffset() - mKeyboardOffset, mKeyboardHeight - mBlackKeyHeight, 0);
                    gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesKeyBlackCount,
                            GL10.GL_UNSIGNED_SHORT, mIndicesKeyBlack);
                }
            }
        }
        
        //notes and octaves names
        if (drawNotesNames) {            
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureNotesOctaves);
            for (PianoKey key : mKeys) {
                if (key.getColor() == 0) {
                    if ((key.getxOffset() >= mKeyboardOffset - mWhiteKeyWidth)
                            && (key.getxOffset() <= mKeyboardOffset + mKeyboardWidth)) {
                        int noteName;
                        // Maps a white key's pitch class (C=0, D=2, E=4, F=5, G=7, A=9, B=11) to
                        // note-name cell 0 to 6. Black pitch classes never get here, since only
                        // color 0 keys are labelled.
                        switch (key.getMidiNumber() % 12) {
                        case 0:
                            noteName = 0;
                            break;
                        case 2:
                            noteName = 1;
                            break;
                        case 4:
                            noteName = 2;
                            break;
                        case 5:
                            noteName = 3;
                            break;
                        case 7:
                            noteName = 4;
                            break;
                        case 9:
                            noteName = 5;
                            break;
                        case 11:
                            noteName = 6;
                            break;
                        default:
                            noteName = 0;
                            break;
                        }
                        // C0 is midi number 12 so the first octave is 0
                        int octaveNumber = (key.getMidiNumber() / 12) - 1;
                        // Tints both label quads by octave at alpha 0.25. Example: C4 is MIDI 60,
                        // and 60 / 12 - 1 = 4 selects row 4.
                        gl.glColor4f(OCTAVE_COLOR[octaveNumber][0], OCTAVE_COLOR[octaveNumber][1],
                                OCTAVE_COLOR[octaveNumber][2], 0.25f);
                        gl.glLoadIdentity();
                        gl.glTranslatef(key.getxOffset() - mKeyboardOffset, 0, 0); 
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesNoteName);
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsNoteName[noteName]);
                        gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesNoteNameCount, 
                                GL10.GL_UNSIGNED_SHORT, mIndicesNoteName);
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesOctaveNumer);
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsOctaveNumber[octaveNumber]);
                        gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesOctaveNumberCount, 
                                GL10.GL_UNSIGNED_SHORT, mIndicesOctaveNumber);
                     }
                }
            }
            // Restores opaque white so later drawing is not tinted by the last octave color.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }
    
    /**
     * Rebuilds all key geometry, so KeyNumber white keys fit across the given width. Example:
     * width 1000 and KeyNumber "10" give a white width of 100, a black width of 75, and a black
     * height of half the keyboard height. parseInt throws NumberFormatException if the stored
     * value is not an integer.
     */
    synchronized void setKeyBoardSize(float width, float height) {
        SharedPreferences prefs = mContext.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE);
        mWhiteKeyWidth = width / Integer.parseInt(prefs.getString("KeyNumber", "10"));
        mKeyboardHeight = height;
        mKeyboardWidth = width;
        mBlackKeyWidth = mWhiteKeyWidth * 0.75f;
        mBlackKeyHeight = mKeyboardHeight / 2;
        // generate keys (color 0 = white, 1 = black)
        mKeys = new PianoKey[88];
        // Indices 0 to 2 are A0, A#0 and B0. Each loop pass then adds one octave C to B (12 keys,
        // 7 white) starting at index 3, MIDI 24. The nth white key sits at n times the white
        // width, and each black key is centred on the edge between its white neighbours. Example,
        // first pass: C1 at 2w, C#1 at 3w - b/2, D1 at 3w.
        mKeys[0] = new PianoKey(0, 21, "A0", 0);
        mKeys[1] = new PianoKey(1, 22, "A#0", mWhiteKeyWidth - (mBlackKeyWidth/2));
        mKeys[2] = new PianoKey(0, 23, "B0", mWhiteKeyWidth);
        for (int i = 0; i < 7; i++) {
            mKeys[i * 12 + 3] = new PianoKey(0, i * 12 + 24, "C" + (i + 1), (i * 7 + 2) * mWhiteKeyWidth);
            mKeys[i * 12 + 4] = new PianoKey(1, i * 12 + 25, "C#" + (i + 1), ((i * 7 + 3) * mWhiteKeyWidth) - mBlackKeyWidth/2);
            mKeys[i * 12 + 5] = new PianoKey(0, i * 12 + 26, "D" + (i + 1), (i * 7 + 3) * mWhiteKeyWidth);
            mKeys[i * 12 + 6] = new PianoKey(1, i * 12 + 27, "D#" + (i + 1), ((i * 7 + 4) * mWhiteKeyWidth) - mBlackKeyWidth/2);
            mKeys[i * 12 + 7] = new PianoKey(0, i * 12 + 28, "E" + (i + 1), (i * 7 + 4) * mWhiteKeyWidth);
            mKeys[i * 12 + 8] = new PianoKey(0, i * 12 + 29, "F" + (i + 1), (i * 7 + 5) * mWhiteKeyWidth);
            mKeys[i * 12 + 9] = new PianoKey(1, i * 12 + 30, "F#" + (i + 1), ((i * 7 + 6) * mWhiteKeyWidth) - mBlackKeyWidth/2);
            mKeys[i * 12 + 10] = new PianoKey(0, i * 12 + 31, "G" + (i + 1), (i * 7 + 6) * mWhiteKeyWidth);
            mKeys[i * 12 + 11] = new PianoKey(1, i * 12 + 32, "G#" + (i + 1), ((i * 7 + 7) * mWhiteKeyWidth) - mBlackKeyWidth/2);
            mKeys[i * 12 + 12] = new PianoKey(0, i * 12 + 33, "A" + (i + 1), (i * 7 + 7) * mWhiteKeyWidth);
            mKeys[i * 12 + 13] = new PianoKey(1, i * 12 + 34, "A#" + (i + 1), ((i * 7 + 8) * mWhiteKeyWidth) - mBlackKeyWidth/2);
            mKeys[i * 12 + 14] = new PianoKey(0, i * 12 + 35, "B" + (i + 1), (i * 7 + 8) * mWhiteKeyWidth);
        }
        // C8 is white key 51 counting from 0, so the whole keyboard is 52 white widths long and
        // only part of it is visible at once.
        mKeys[87] = new PianoKey(0, 108, "C8", 51 * mWhiteKeyWidth);
        // create drawables
        // rectangles for white and black keys
        float[] vertices = {
                0.0f, 0.0f, 0.0f,
                mWhiteKeyWidth, 0.0f, 0.0f,
                mWhiteKeyWidth, mKeyboardHeight, 0.0f,
                0.0f, mKeyboardHeight, 0.0f };
        float[] verticesBlack = {
                0.0f, 0.0f, 0.0f,
                mBlackKeyWidth, 0.0f, 0.0f,
                mBlackKeyWidth, mBlackKeyHeight, 0.0f,
                0.0f, mBlackKeyHeight, 0.0f };
        // Triangles 0-1-2 and 2-3-0 cover the rectangle. Every quad in this class uses the same
        // pattern.
        short[] indices = {0, 1, 2, 2, 3, 0};
        mVerticesKeyWhite = Utils.ArrayToBuffer(vertices);
        mIndicesKeyWhite = Utils.ArrayToBuffer(indices);
        mIndicesKeyWhiteCount = 6;
        mVerticesKeyBlack = Utils.ArrayToBuffer(verticesBlack);
        mIndicesKeyBlack = Utils.ArrayToBuffer(indices);
        mIndicesKeyBlackCount = 6;
        
        // uv coords for white key
        float[] texCoordsKeyWhite025 = {
                0.375f, 0f,
                0.625f, 0f,
                0.625f, 1f,
                0.375f, 1f};
        float[] texCoordsKeyWhite0375 = {
                0.3125f, 0f,
                0.6875f, 0f,
                0.6875f, 1f,
                0.3125f, 1f};
        float[] texCoordsKeyWhite05 = {
                0.25f, 0f,
                0.75f, 0f,
                0.75f, 1f,
                0.25f, 1f};
        float[] texCoordsKeyBlack0625 = {
                0.1875f, 0,
                0.8125f, 0,
                0.8125f, 1,
                0.1875f, 1};
        // The thresholds are midpoints between the strip widths 0.25, 0.375 and 0.5, so the strip
        // nearest the key's width/height ratio wins. Example: width 100 and height 300 give 0.333,
        // which falls in the middle band and selects the 0.375 set.
        if ((mWhiteKeyWidth / mKeyboardHeight) < 0.3125) {
            mTextureKeyWhite = mTextureKeyWhite_025;
            mTextureKeyWhitePressed = mTextureKeyWhitePressed_025;
            mTexCoordsKeyWhite = Utils.ArrayToBuffer(texCoordsKeyWhite025);
        } else if ((mWhiteKeyWidth / mKeyboardHeight) < 0.4375) {
            mTextureKeyWhite = mTextureKeyWhite_0375;
            mTextureKeyWhitePressed = mTextureKeyWhitePressed_0375;
            mTexCoordsKeyWhite = Utils.ArrayToBuffer(texCoordsKeyWhite0375);
        } else {
            mTextureKeyWhite = mTextureKeyWhite_05;
            mTextureKeyWhitePressed = mTextureKeyWhitePressed_05;
            mTexCoordsKeyWhite = Utils.ArrayToBuffer(texCoordsKeyWhite05);
        }
        // pick the black key texture matching the key's aspect ratio
        if ((mBlackKeyWidth / mBlackKeyHeight) < 0.4375) {
            mTextureKeyBlack = mTextureKeyBlack_0375;
            mTextureKeyBlackPressed = mTextureKeyBlackPressed_0375;
            mTexCoordsKeyBlack = Utils.ArrayToBuffer(texCoordsKeyWhite0375);
        } else if ((mBlackKeyWidth / mBlackKeyHeight) < 0.5625) {
            mTextureKeyBlack = mTextureKeyBlack_05;
            mTextureKeyBlackPressed = mTextureKeyBlackPressed_05;
            mTexCoordsKeyBlack = Utils.ArrayToBuffer(texCoordsKeyWhite05);
        } else {
            mTextureKeyBlack = mTextureKeyBlack_0625;
            mTextureKeyBlackPressed = mTextureKeyBlackPressed_0625;
            mTexCoordsKeyBlack = Utils.ArrayToBuffer(texCoordsKeyBlack0625);
        }
        
        // notes names and octaves
        float noteNameInset = 0.1f * mWhiteKeyWidth;
        float noteNameMargin = 0.1f * mWhiteKeyWidth;
        float oneOctaveSize = 0.2f * mWhiteKeyWidth;
        // This simplifies to half a white key: (w - 0.2w + 0.2w) / 2. Example with w = 100: the
        // note-name square spans x 10 to 60 and y 10 to 60.
        float noteNameWidth = (mWhiteKeyWidth - (2.0f * noteNameInset) + oneOctaveSize) / 2.0f;
        float verticesNoteName[] = {
                noteNameInset, noteNameMargin, 0.0f,
                noteNameWidth + noteNameInset, noteNameMargin, 0.0f,
                noteNameWidth + noteNameInset, noteNameWidth + noteNameMargin, 0.0f,
                noteNameInset, noteNameWidth + noteNameMargin, 0.0f};
        mVerticesNoteName = Utils.ArrayToBuffer(verticesNoteName);
        short indicesNoteNames[] = {0, 1, 2, 2, 3, 0};
        mIndicesNoteName = Utils.ArrayToBuffer(indicesNoteNames);
        // texture coords
        float noteNamesCoords[] = {
                0.0f,   0.75f,    
                0.25f,  0.75f,    
                0.25f,  1.0f,    
                0.0f,   1.0f};
        // Walks a 4x4 grid of 0.25 cells. It starts at v 0.75 to 1.0, moves right one cell per
        // buffer, then drops one row and returns to the first column. Each buffer is made from the
        // array's current cell before the array shifts. The length check stops after seven
        // buffers, so names fill row one and the first three cells of row two.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if ((i * 4) + j >= mTexCoordsNoteName.length)
                    break;
                mTexCoordsNoteName[(i * 4) + j] = Utils.ArrayToBuffer(noteNamesCoords);
                for (int k = 0; k < 8; k = k + 2)
                    noteNamesCoords[k] += 0.25f;
            }
            // move v coords to the next row
            for (int k = 1; k < 8; k = k + 2)
                noteNamesCoords[k] -= 0.25f;
            // back to the first column
            noteNamesCoords[0] = 0.0f;
            noteNamesCoords[2] = 0.25f;
            noteNamesCoords[4] = 0.25f;
            noteNamesCoords[6] = 0.0f;
        }
        mIndicesNoteNameCount = 6;
        
        // octave numbers, placed right of the note name
        float octaveNumberLeft = noteNameWidth + noteNameInset - oneOctaveSize;
        float octaveNumberRight = noteNameWidth + octaveNumberLeft;
        float verticesOctaveNumber[] = {
                octaveNumberLeft, noteNameMargin, 0.0f,
                octaveNumberRight, noteNameMargin, 0.0f,
                octaveNumberRight, noteNameWidth + noteNameMargin, 0.0f,
                octaveNumberLeft, noteNameWidth + noteNameMargin, 0.0f};
        mVerticesOctaveNumer = Utils.ArrayToBuffer(verticesOctaveNumber);
        mIndicesOctaveNumber = Utils.ArrayToBuffer(new short[]{0, 1, 2, 2, 3, 0});
        // texture coords, starting right after the note names cells
        float octavesCoords[] = {
                0.75f,  0.5f,    
                1.0f,   0.5f,    
                1.0f,   0.75f,    
                0.75f,  0.75f};
        // Grid cell i*4+j minus the seven note-name cells gives the octave index: i=1, j=3 gives
        // 0, row three gives 1 to 4, and row four gives 5 to 8. Starting j at 3 only on row two
        // skips the cells already used by names.
        for (int i = 1; i < 4; i++) {
            for (int j = (i == 1 ? 3 : 0); j < 4; j++) {
                if ((i * 4) + j  - mTexCoordsNoteName.length >= mTexCoordsOctaveNumber.length)
                    break;
                mTexCoordsOctaveNumber[(i * 4) + j - mTexCoordsNoteName.length] = Utils.ArrayToBuffer(octavesCoords);
                for (int k = 0; k < 8; k = k + 2)
                    octavesCoords[k] += 0.25f;
            }
            // move v coords to the next row
            for (int k = 1; k < 8; k = k + 2)
                octavesCoords[k] -= 0.25f;
            // back to the first column
            octavesCoords[0] = 0.0f;
            octavesCoords[2] = 0.25f;
            octavesCoords[4] = 0.25f;
            octavesCoords[6] = 0.0f;
        }
        mIndicesOctaveNumberCount = 6;
    }
    
    /**
     * Returns the mKeys index of a newly pressed key and records the pointer on it. It returns -1
     * when keys are not built, the touch is below the keyboard, no key is hit, or the hit key is
     * already pressed, so a second pointer on a held key is ignored.
     */
    synchronized int pointerDown(int pointerId, float x, float y) {
        if (mKeys == null)
            return -1;
        if (y > mKeyboardHeight)
            return -1; // no black or white key below keyboard
        int result = -1;
        for (int i = 0; i < mKeys.length; i++) {
            // The first white key containing x is kept, but the scan continues because a black key
            // overlapping the same spot takes precedence.
            if (mKeys[i].getColor() == 0) {
                if (result < 0) {
                    if (((mKeyboardOffset + x) >= mKeys[i].getxOffset()) 
                            && ((mKeyboardOffset + x) < (mKeys[i].getxOffset() + mWhiteKeyWidth))) {
                        result = i;
                    }
                }
            } else {
                // A black hit also needs y inside the upper band where black quads are drawn. It
                // wins over any white match and ends the scan.
                if (((mKeyboardOffset + x) >= mKeys[i].getxOffset()) 
                        && ((mKeyboardOffset + x) < (mKeys[i].getxOffset() + mBlackKeyWidth))
                        && (y >= (mKeyboardHeight - mBlackKeyHeight))) {
                    result = i;
                    break;
                }
            }
        }
        if ((result >= 0) && (mKeys[result].isPressed() == false)) {
            mKeys[result].setPressed(true);
            mKeys[result].setPointerId(pointerId);
            return result;
        } else
            return -1;
    }
    
    /**
     * Releases only the first pressed key held by this pointer. If no key matches, nothing
     * changes.
     */
    synchronized void pointerUp(int pointerId) {
        if (mKeys == null)
            return;
        for (PianoKey key : mKeys) {
            if (key.isPressed() && key.getPointerId() == pointerId) {  
                key.setPressed(false);
                break;
            }
        }
    }
    
    /**
     * Releases every key whatever pointer holds it. It iterates mKeys directly, so setKeyBoardSize
     * must have run.
     */
    void allKeysUp() {
        for (PianoKey key : mKeys)
            key.setPressed(false);
    }
    
    /**
     * id is an index into mKeys, as pointerDown returns, not a MIDI number. The key's pointer id
     * is left unchanged.
     */
    void keyDown(int id) {
        mKeys[id].setPressed(true);
    }
    
    /**
     * The MIDI number at index 0, which the layout in setKeyBoardSize sets to 21 (A0).
     */
    int getNoteFirstKey() {
        return mKeys[0].getMidiNumber();
    }
}
