package it.b77.pianomasterfree;

/**
 * One key of the keyboard: its colour (0 white, 1 black), midi number, x offset from the keyboard's
 * left edge, and whether a pointer (with that id) holds it down. Nothing reads the name.
 */
class PianoKey {
	private final int mColor;
	private final int mMidiNumber;
	private final float mxOffset;
	private boolean mPressed;
	private int mPointerId;

	PianoKey(int color, int midiNumber, String name, float xOffset) {
		mColor = color;
		mMidiNumber = midiNumber;
		mxOffset = xOffset;
	}

	int getColor() {
		return mColor;
	}

	int getMidiNumber() {
		return mMidiNumber;
	}

	float getxOffset() {
		return mxOffset;
	}

	boolean isPressed() {
		return mPressed;
	}

	void setPressed(boolean pressed) {
		mPressed = pressed;
	}

	int getPointerId() {
		return mPointerId;
	}

	void setPointerId(int pointerId) {
		mPointerId = pointerId;
	}
}
