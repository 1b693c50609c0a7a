/*
 * Represents one timed note of a song by its time, channel and MIDI note number. Its only mutable
 * state is the pressed flag, which starts false and is changed through setPressed.
 */
package it.b77.pianomasterfree;

public class SongNote {
	private long time;
	private int channel;
	private int midiNumber;
	private boolean pressed;
	
	public SongNote(long time, int channel, int midiNumber) {
		this.time = time;
		this.channel = channel;
		this.midiNumber = midiNumber;
		this.pressed = false;
	}
	
	public boolean isPressed() {
		return pressed;
	}
	
	public void setPressed(boolean value) {
		pressed = value;
	}
	
	public long getTime() {
		return time;
	}

	public int getChannel() {
		return channel;
	}

	public int getMidiNumber() {
		return midiNumber;
	}

}
