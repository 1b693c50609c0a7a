/*
 * Holds one stored result for a song: points, rating, best combo, date, play level and two ranking
 * positions. It is built once through the constructor and read through getters only, so it never
 * changes after creation. DbAdapter.getScore returns one of these.
 */
package it.b77.pianomasterfree;

public class SavedScore {
	private long mPoints;
	private int mRating;
	private int mMaxCombo;
	private long mScoreDate;
	private int mPlayLevel;
	private long mGlobalPosition;
	private long mCountryPosition;
	private int mSongID;
	
	public int getSongID() {
		return mSongID;
	}
	public long getPoints() {
		return mPoints;
	}
	public int getRating() {
		return mRating;
	}
	public int getMaxCombo() {
		return mMaxCombo;
	}
	public long getScoreDate() {
		return mScoreDate;
	}
	public int getPlayLevel() {
		return mPlayLevel;
	}
	public long getGlobalPosition() {
		return mGlobalPosition;
	}
	public long getCountryPosition() {
		return mCountryPosition;
	}
	
	/**
	 * The parameters arrive in a different order from the field declarations, with songID first
	 * and play_level sixth. Callers must follow this signature, because several adjacent int and
	 * long parameters would be swapped silently.
	 */
	public SavedScore(int songID, long points, int rating, int max_combo, long score_date, int play_level, long global_position, long country_position) {
		mSongID = songID;
		mPoints = points;
		mRating = rating;
		mMaxCombo = max_combo;
		mScoreDate = score_date;
		mPlayLevel = play_level;
		mGlobalPosition = global_position;
		mCountryPosition = country_position;
	}
}
