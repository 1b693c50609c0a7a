/*
 * Robolectric tests of DbAdapter on the application's database. They cover score overwrites and
 * per-level ratings, package unlocks and the songs they unlock, and the upgrade of hand-built
 * version 1 and 2 databases on open().
 */
package it.b77.pianomasterfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	// updateScore overwrites the row of its song and level, getRatings gives one rating per level.
	@Test
	public void updateScoreKeepsOneRowPerSongAndLevel() {
		// open() returns the adapter itself, so it can be chained on construction.
		DbAdapter db = new DbAdapter(ctx).open();
		db.updateScore(5, 100, 3, 10, 0);
		// The same song and level as the line above, so this row replaces 100 points and combo 10
		// with 50 points and combo 4.
		db.updateScore(5, 50, 2, 4, 0);
		db.updateScore(5, 70, 6, 8, 3);
		// A row for another song, which must not show up in song 5's ratings.
		db.updateScore(6, 90, 7, 9, 1);
		assertEquals(50, db.getScore(5, 0).getPoints());
		assertEquals(4, db.getScore(5, 0).getMaxCombo());
		assertNull(db.getScore(5, 1));
		// One slot per level, -1 where no row exists. Song 5 has level 0 rated 2 after the
		// overwrite, level 3 rated 6, and levels 1, 2 and 4 at -1.
		assertArrayEquals(new int[]{2, -1, -1, 6, -1}, db.getRatings(5));
		db.close();
	}

	// unlockPackage records every id, 7 included, and unlocks only the songs of that package.
	@Test
	public void unlockPackageRecordsIdAndUnlocksItsSongs() {
		DbAdapter db = new DbAdapter(ctx).open();
		// Package 1 should unlock exactly the song ids listed in this resource array.
		int[] beethoven = ctx.getResources().getIntArray(R.array.song_ids_beethoven);
		int mozart = ctx.getResources().getIntArray(R.array.song_ids_mozart)[0];
		assertFalse(db.isSongUnlocked(beethoven[0]));
		db.unlockPackage(1);
		for (int song : beethoven) assertTrue(db.isSongUnlocked(song));
		assertFalse(db.isSongUnlocked(mozart));
		assertFalse(db.isPackageUnlocked(2));
		// Runs through 7 as well, the id the ad and billing code treat as the full version.
		for (int id = 0; id <= 7; id++) {
			db.unlockPackage(id);
			assertTrue(db.isPackageUnlocked(id));
		}
		db.close();
	}

	// A version 1 or 2 database keeps its scores on open() and takes package unlocks.
	@Test
	public void openUpgradesVersions1And2KeepingScores() {
		int song = ctx.getResources().getIntArray(R.array.song_ids_beethoven)[0];
		for (int version = 1; version <= 2; version++) {
			// Deleted at each round, so each version starts from a fresh file built only by this
			// test.
			ctx.deleteDatabase("data");
			File file = ctx.getDatabasePath("data");
			file.getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			// The old schema is written by hand. Version 2 adds the two position columns with
			// default -1, and version 1 has neither.
			old.execSQL("create table scores (song_id integer not null, play_level integer not null, points integer not null, "
					+ "rating integer not null, max_combo integer not null, score_date integer not null, "
					+ (version == 2 ? "global_position integer DEFAULT -1 NOT NULL, country_position integer DEFAULT -1 NOT NULL, " : "")
					+ "primary key (song_id, play_level))");
			old.execSQL("insert into scores (song_id, play_level, points, rating, max_combo, score_date) values (?, 2, 1234, 5, 40, 1)",
					new Object[]{song});
			// Sets the file's user version, so DbAdapter's open() sees an old database and
			// upgrades it.
			old.setVersion(version);
			old.close();

			DbAdapter db = new DbAdapter(ctx).open();
			SavedScore score = db.getScore(song, 2);
			assertEquals(1234, score.getPoints());
			// After either upgrade the old row reads a global position of -1, the column's
			// default.
			assertEquals(-1, score.getGlobalPosition());
			// Succeeds only if the upgrade has left the database able to record package unlocks.
			db.unlockPackage(1);
			assertTrue(db.isPackageUnlocked(1));
			assertTrue(db.isSongUnlocked(song));
			db.close();
		}
	}
}
