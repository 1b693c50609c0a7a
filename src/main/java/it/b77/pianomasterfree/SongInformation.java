package it.b77.pianomasterfree;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one song's display data. Instances are created only through getSongsInformationList.
 */
class SongInformation {

	String songName;
	int songId;
	String songAuthor;
	int songDifficulty;
	int songDuration;
	/**
	 * True only when the song is not free and no unlock applies to it.
	 */
	boolean songLocked;
	/**
	 * True for any nonzero entry in the song_new arrays, not just 1.
	 */
	boolean songNew;
	int[] songRatings;

	private SongInformation(String songName, int songId, String songAuthor, int songDifficulty, int songDuration, boolean songLocked, boolean songNew, int[] songRatings) {
		this.songName = songName;
		this.songId = songId;
		this.songAuthor = songAuthor;
		this.songDifficulty = songDifficulty;
		this.songDuration = songDuration;
		this.songLocked = songLocked;
		this.songNew = songNew;
		this.songRatings = songRatings;
	}

	/**
	 * packageId 1 to 6 each select their own set of resource arrays, and any other value uses the
	 * unsuffixed arrays. The seven arrays are parallel: index i in each describes the same song.
	 * The loop is bounded by names.length, so every other array must be at least that long. An
	 * empty names array gives an empty list.
	 */
	static List<SongInformation> getSongsInformationList(int packageId, Context context) {
		List<SongInformation> result = new ArrayList<>();
		String[] names;
		int[] ids;
		String[] authors;
		int[] durations;
		int[] difficulties;
		int[] locks;
		int[] news;
		switch (packageId) {
			case PianoMasterActivity.PACKAGE_BEETHOVEN:
				names = context.getResources().getStringArray(R.array.song_names_beethoven);
				ids = context.getResources().getIntArray(R.array.song_ids_beethoven);
				authors = context.getResources().getStringArray(R.array.song_authors_beethoven);
				difficulties = context.getResources().getIntArray(R.array.song_difficulty_beethoven);
				durations = context.getResources().getIntArray(R.array.song_duration_beethoven);
				// In the song_free arrays a nonzero entry marks a free song. Only a 0 here lets a
				// song be locked.
				locks = context.getResources().getIntArray(R.array.song_free_beethoven);
				news = context.getResources().getIntArray(R.array.song_new_beethoven);
				break;
			case PianoMasterActivity.PACKAGE_MOZART:
				names = context.getResources().getStringArray(R.array.song_names_mozart);
				ids = context.getResources().getIntArray(R.array.song_ids_mozart);
				authors = context.getResources().getStringArray(R.array.song_authors_mozart);
				difficulties = context.getResources().getIntArray(R.array.song_difficulty_mozart);
				durations = context.getResources().getIntArray(R.array.song_duration_mozart);
				locks = context.getResources().getIntArray(R.array.song_free_mozart);
				news = context.getResources().getIntArray(R.array.song_new_mozart);
				break;
			case PianoMasterActivity.PACKAGE_CHOPIN:
				names = context.getResources().getStringArray(R.array.song_names_chopin);
				ids = context.getResources().getIntArray(R.array.song_ids_chopin);
				authors = context.getResources().getStringArray(R.array.song_authors_chopin);
				difficulties = context.getResources().getIntArray(R.array.song_difficulty_chopin);
				durations = context.getResources().getIntArray(R.array.song_duration_chopin);
				locks = context.getResources().getIntArray(R.array.song_free_chopin);
				news = context.getResources().getIntArray(R.array.song_new_chopin);
				break;
			case PianoMasterActivity.PACKAGE_WORLD:
				names = context.getResources().getStringArray(R.array.song_names_world);
				ids = context.getResources().getIntArray(R.array.song_ids_world);
				authors = context.getResources().getStringArray(R.array.song_authors_world);
				difficulties = context.getResources().getIntArray(R.array.song_difficulty_world);
				durations = context.getResources().getIntArray(R.array.song_duration_world);
				locks = context.getResources().getIntArray(R.array.song_free_world);
				news = context.getResources().getIntArray(R.array.song_new_world);
				break;
			case PianoMasterActivity.PACKAGE_CHRISTMAS:
				names = context.getResources().getStringArray(R.array.song_names_christmas);
				ids = context.getResources().getIntArray(R.array.song_ids_christmas);
				authors = context.getResources().getStringArray(R.array.song_authors_christmas);
				difficulties = context.getResources().getIntArray(R.array.song_difficulty_christmas);
				durations = context.getResources().getIntArray(R.array.song_duration_christmas);
				locks = context.getResources().getIntArray(R.array.song_free_christmas);
				news = context.getResources().getIntArray(R.array.song_new_christmas);
				break;
			case PianoMasterActivity.PACKAGE_FILM:
				names = context.getResources().getStringArray(R.array.song_names_film);
				ids = context.getResources().getIntArray(R.array.song_ids_film);
				authors = context.getResources().getStringArray(R.array.song_authors_film);
				difficulties = context.getResources().getIntArray(R.array.song_difficulty_film);
				durations = context.getResources().getIntArray(R.array.song_duration_film);
				locks = context.getResources().getIntArray(R.array.song_free_film);
				news = context.getResources().getIntArray(R.array.song_new_film);
				break;
			// Unknown ids still pass their own value to isPackageUnlocked below, not a fixed one.
			default:
				names = context.getResources().getStringArray(R.array.song_names);
				ids = context.getResources().getIntArray(R.array.song_ids);
				authors = context.getResources().getStringArray(R.array.song_authors);
				difficulties = context.getResources().getIntArray(R.array.song_difficulty);
				durations = context.getResources().getIntArray(R.array.song_duration);
				locks = context.getResources().getIntArray(R.array.song_free);
				news = context.getResources().getIntArray(R.array.song_new);
				break;
		}
		// One adapter is opened for all unlock and rating lookups and closed after the loop,
		// rather than once per song.
		DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.open();
		for (int i = 0; i < names.length; i++) {
			int id = ids[i];
			// A song is locked unless it is free, or it, its package or the all-songs package (7) was unlocked
			SongInformation songInformation = new SongInformation(names[i], id, authors[i], difficulties[i], durations[i], (locks[i] == 0 && !dbAdapter.isSongUnlocked(id) && !dbAdapter.isPackageUnlocked(packageId) && !dbAdapter.isPackageUnlocked(7)), news[i] != 0, dbAdapter.getRatings(ids[i]));
			result.add(songInformation);
		}
		dbAdapter.close();
		return result;
	}
}
