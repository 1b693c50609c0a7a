/*
 * Stores per-song scores, per-song unlock flags and unlocked package ids in a local SQLite
 * database with three tables. open must be called before any other method, because it creates the
 * helper and the writable database that every query and write uses; close releases them. Writes
 * use an update-then-insert pattern, so each (song, play level) pair has at most one score row and
 * each song has one unlock row. unlockPackage records the package, then unlocks every song in that
 * package's resource array through unlockSong.
 */
package it.b77.pianomasterfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbAdapter {

    public static final String KEY_SONG_ID = "song_id";
    public static final String KEY_DATE = "score_date";
    public static final String KEY_MAX_COMBO = "max_combo";
    public static final String KEY_POINTS = "points";
    public static final String KEY_RATING = "rating";
    public static final String KEY_PLAY_LEVEL = "play_level";
    public static final String KEY_GLOBAL_POSITION = "global_position";
    public static final String KEY_COUNTRY_POSITION = "country_position";

    public static final String KEY_UNLOCKED = "unlocked";
    public static final String KEY_PACKAGE_ID = "package_id";

    private static final String TAG = "PianoMasterDBAdapter";
    /**
     * Both are null until open() runs.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_TABLE_SCORES = "scores";
    /**
     * The composite primary key allows one score row per song and play level. The two position
     * columns default to -1 and are never written by updateScore.
     */
    private static final String CREATE_TABLE_SCORES =
            "create table " + DATABASE_TABLE_SCORES + " (" +
                    KEY_SONG_ID + " integer not null, " +
                    KEY_PLAY_LEVEL + " integer not null, " +
                    KEY_POINTS + " integer not null, " +
                    KEY_RATING + " integer not null, " +
                    KEY_MAX_COMBO + " integer not null, " +
                    KEY_DATE + " integer not null, " +
                    KEY_GLOBAL_POSITION + " integer DEFAULT -1 NOT NULL, " +
                    KEY_COUNTRY_POSITION + " integer DEFAULT -1 NOT NULL, " +

                    "primary key (" + KEY_SONG_ID + ", " + KEY_PLAY_LEVEL + ")" +
                    ")";

    private static final String DATABASE_TABLE_SONG_INFO = "song_info";
    private static final String CREATE_TABLE_SONG_INFO =
            "CREATE TABLE " + DATABASE_TABLE_SONG_INFO + " (" +
                    KEY_SONG_ID + " integer not null, " +
                    KEY_UNLOCKED + " integer not null, " +
                    "primary key (" + KEY_SONG_ID + ")" +
                    ")";

    private static final String DATABASE_TABLE_PACKAGE_INFO = "package_info";
    /**
     * One row per package unlocked through unlockPackage, 7 (the full version) included.
     */
    private static final String CREATE_TABLE_PACKAGE_INFO =
            "CREATE TABLE " + DATABASE_TABLE_PACKAGE_INFO + " (" +
                    KEY_PACKAGE_ID + " integer not null, " +
                    "primary key (" + KEY_PACKAGE_ID + ")" +
                    ")";

    private static final String DATABASE_NAME = "data";

    private final Context mCtx;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the version found on the device.
     */
    private static final int DATABASE_VERSION = 4;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the current schema for a fresh install. The default branch of onUpgrade also
            // calls this after dropping the tables.
            db.execSQL(CREATE_TABLE_SCORES);
            db.execSQL(CREATE_TABLE_SONG_INFO);
            db.execSQL(CREATE_TABLE_PACKAGE_INFO);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // There is no break until case 3, so an old database runs every step from its own
            // version onward. Version 1 gets the position columns, song_info and package_info;
            // version 2 gets song_info and package_info; version 3 gets only package_info.
            switch (oldVersion) {
                case 1:
                    // Add the global/country position columns
                    db.execSQL("ALTER TABLE scores ADD COLUMN global_position integer DEFAULT -1 NOT NULL");
                    db.execSQL("ALTER TABLE scores ADD COLUMN country_position integer DEFAULT -1 NOT NULL");
                case 2:
                    // This literal SQL matches CREATE_TABLE_SONG_INFO.
                    db.execSQL("CREATE TABLE song_info (song_id integer not null, unlocked integer not null, primary key (song_id))");
                case 3:
                    // Versions 1 and 2 fall through to here too, so every old database gets it.
                    db.execSQL(CREATE_TABLE_PACKAGE_INFO);
                    break;
                // Any other old version loses all stored scores and unlocks, because the tables
                // are dropped and recreated empty.
                default:
                    db.execSQL("DROP TABLE IF EXISTS scores");
                    db.execSQL("DROP TABLE IF EXISTS song_info");
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PACKAGE_INFO);
                    onCreate(db);
                    break;
            }
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbAdapter open() throws SQLException {
        // getWritableDatabase creates the file and runs onCreate or onUpgrade as needed. It throws
        // an SQLException subclass if the database cannot be opened.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     *
     * @param id Song ID
     * @param playLevel Play level (PianoMasterActivity.PLAY_LEVEL_*)
     * @return SavedScore or NULL if nothing is found
     */
    public SavedScore getScore(int id, int playLevel) {
        // The projection order fixes the indices read below: 0 date, 1 max combo, 2 points, 3
        // rating, 4 global position, 5 country position.
        Cursor c = mDb.query(DATABASE_TABLE_SCORES,
                new String[]{KEY_DATE, KEY_MAX_COMBO, KEY_POINTS, KEY_RATING, KEY_GLOBAL_POSITION, KEY_COUNTRY_POSITION},
                KEY_SONG_ID + "=? AND " + KEY_PLAY_LEVEL + "=?",
                new String[]{String.valueOf(id), String.valueOf(playLevel)}, null, null, null);

        SavedScore s;
        // The primary key allows at most one matching row, so only the first row is read.
        if (c.getCount() == 0) {
            c.close();
            return null;
        } else {
            c.moveToFirst();
            s = new SavedScore(id, c.getLong(2), c.getInt(3), c.getInt(1),
                    c.getLong(0), playLevel, c.getLong(4), c.getLong(5));
            c.close();
            return s;
        }
    }

    /**
     *
     * @param id Song ID
     * @return int[] with rating for each play level
     */
    public int[] getRatings(int id) {
        // The index is the play level and the value is the rating; levels with no stored row stay
        // -1. Play levels are used directly as indices, so they must lie in 0 to 4. For example,
        // rows for levels 0 and 2 with ratings 3 and 5 give {3, -1, 5, -1, -1}.
        int[] ratings = {-1, -1, -1, -1, -1};
        Cursor c = mDb.query(DATABASE_TABLE_SCORES,
                new String[]{KEY_PLAY_LEVEL, KEY_RATING},
                KEY_SONG_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);

        while (c.moveToNext()) {
            ratings[c.getInt(0)] = c.getInt(1);
        }

        c.close();
        return ratings;
    }

    public void updateScore(int song_id, long points, int rating, int maxCombo, int playLevel) {
        ContentValues content = new ContentValues();
        // The date is the save time in milliseconds since the epoch and is replaced on every save.
        content.put(KEY_DATE, System.currentTimeMillis());
        content.put(KEY_MAX_COMBO, maxCombo);
        content.put(KEY_POINTS, points);
        content.put(KEY_RATING, rating);

        // Try an UPDATE
        int result = mDb.update(DATABASE_TABLE_SCORES, content, KEY_SONG_ID + "=? AND " + KEY_PLAY_LEVEL + "=?",
                new String[]{String.valueOf(song_id), String.valueOf(playLevel)});
        // UPDATE not successful but we have to INSERT
        if (result == 0) {
            // The key columns are added only for the insert, and the new row gets -1 for both
            // positions from the column defaults. insertOrThrow throws SQLException if the insert
            // fails.
            content.put(KEY_SONG_ID, song_id);
            content.put(KEY_PLAY_LEVEL, playLevel);
            mDb.insertOrThrow(DATABASE_TABLE_SCORES, null, content);
        }
    }

    public void unlockSong(int song_id) {
        ContentValues content = new ContentValues();
        content.put(KEY_UNLOCKED, 1);

        // Try an UPDATE
        int result = mDb.update(DATABASE_TABLE_SONG_INFO, content, KEY_SONG_ID + "=?",
                new String[]{String.valueOf(song_id)});
        // UPDATE not successful but we have to INSERT
        if (result == 0) {
            content.put(KEY_SONG_ID, song_id);
            mDb.insertOrThrow(DATABASE_TABLE_SONG_INFO, null, content);
        }
    }

    public boolean isSongUnlocked(int song_id) {
        // Only rows with unlocked equal to 1 count, so a song with no row is locked.
        Cursor c = mDb.query(DATABASE_TABLE_SONG_INFO,
                new String[]{KEY_SONG_ID},
                KEY_SONG_ID + "=? AND " + KEY_UNLOCKED + "=1",
                new String[]{String.valueOf(song_id)}, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return false;
        } else {
            c.close();
            return true;
        }
    }

    public boolean isPackageUnlocked(int packageId) {
        Cursor c = mDb.query(DATABASE_TABLE_PACKAGE_INFO,
                new String[]{KEY_PACKAGE_ID},
                KEY_PACKAGE_ID + "=?",
                new String[]{String.valueOf(packageId)}, null, null, null);
        // Any row for the id means the package is unlocked; the table has no flag column.
        boolean unlocked = c.getCount() > 0;
        c.close();
        return unlocked;
    }

    public void unlockPackage(int idPackage) {
        // The package itself is recorded for every id, 7 (the full version) included.
        ContentValues record = new ContentValues();
        record.put(KEY_PACKAGE_ID, idPackage);
        // CONFLICT_IGNORE makes repeating the call harmless, because the primary key keeps a
        // single row and the duplicate insert is skipped.
        mDb.insertWithOnConflict(DATABASE_TABLE_PACKAGE_INFO, null, record, SQLiteDatabase.CONFLICT_IGNORE);

        int[] songIds;
        // Package ids 0 to 6 map to their song id arrays; any other id unlocks no songs.
        switch (idPackage) {
            case PianoMasterActivity.PACKAGE_FULL:
                songIds = mCtx.getResources().getIntArray(R.array.song_ids);
                break;
            case PianoMasterActivity.PACKAGE_BEETHOVEN:
                songIds = mCtx.getResources().getIntArray(R.array.song_ids_beethoven);
                break;
            case PianoMasterActivity.PACKAGE_MOZART:
                songIds = mCtx.getResources().getIntArray(R.array.song_ids_mozart);
                break;
            case PianoMasterActivity.PACKAGE_CHOPIN:
                songIds = mCtx.getResources().getIntArray(R.array.song_ids_chopin);
                break;
            case PianoMasterActivity.PACKAGE_WORLD:
                songIds = mCtx.getResources().getIntArray(R.array.song_ids_world);
                break;
            case PianoMasterActivity.PACKAGE_CHRISTMAS:
                songIds = mCtx.getResources().getIntArray(R.array.song_ids_christmas);
                break;
            case PianoMasterActivity.PACKAGE_FILM:
                songIds = mCtx.getResources().getIntArray(R.array.song_ids_film);
                break;
            // Returning here skips the loop, but the package row inserted above stays.
            default:
                return;
        }

        for (int i = 0; i < songIds.length; i++) {
            // Each song goes through unlockSong, so a song that is already unlocked is just
            // updated again.
            unlockSong(songIds[i]);
        }

    }

    public void close() {
        // Closes the database opened by open(). open must have been called first, since mDbHelper
        // is null before that.
        mDbHelper.close();
    }

}
