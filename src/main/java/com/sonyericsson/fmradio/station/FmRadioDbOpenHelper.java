package com.sonyericsson.fmradio.station;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The FmRadioDbOpenHelper is a helper class to interact with the SQLite
 * database. This simplifies connecting to and querying the database by hiding
 * creation, connection specifics and upgrading schemas.
 */
public class FmRadioDbOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = FmRadioDbOpenHelper.class.getName();

    static final String DATABASE_NAME = "stations.db";

    /**
     * Raising this runs onUpgrade, which drops both tables. Every saved station and favorite is
     * lost.
     */
    private static final int DATABASE_VERSION = 2;

    static final String RADIO_STATION_TABLE = "radiostations";

    static final String FAVORITE_TABLE = "favorites";

    private static final String FIELD_ID = "_id";

    static final String FIELD_FREQUENCY = "frequency";

    static final String FIELD_NAME = "name";

    static final String FIELD_COLOR = "color";

    /**
     * The frequency has no unique constraint, so one frequency can appear in several rows. The
     * name is nullable TEXT.
     */
    private static final String CREATE_RADIO_STATIONS_TABLE = "CREATE TABLE " + RADIO_STATION_TABLE
            + " (" + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_FREQUENCY
            + " INTEGER NOT NULL, " + FIELD_NAME + " TEXT);";

    /**
     * The color is NOT NULL, so every favorite insert must supply one or the insert fails.
     */
    private static final String CREATE_FAVORITES_TABLE = "CREATE TABLE " + FAVORITE_TABLE + " ("
            + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_FREQUENCY
            + " INTEGER NOT NULL, " + FIELD_NAME + " TEXT, " + FIELD_COLOR + " INTEGER NOT NULL);";

    /**
     * A helper class that provides a convenient way to get values from a
     * {@link Cursor} without needing to know the column index through
     * {@link Cursor#getColumnIndex(String)} etc.
     */
    static final class CursorHelper extends CursorWrapper {

        /**
         * Private, so instances come only from getStationsCursor and getFavoritesCursor. The
         * caller must close the result.
         */
        private CursorHelper(Cursor cursor) {
            super(cursor);
        }

        /**
         * Gets the name of the element at the cursors current position.
         *
         * @return The name of the element at the current position in the Cursor
         * @throws IllegalArgumentException if the column does not exists in the
         *             table
         * @throws CursorIndexOutOfBoundsException if the cursor position is out
         *             of bounds
         */
        String getName() {
            // The name column is nullable, so this can return null.
            return getString(getColumnIndexOrThrow(FIELD_NAME));
        }

        /**
         * Gets the frequency of the element at the cursors current position.
         *
         * @return The frequency of the current cursor position in the element
         *         Cursor.
         * @throws IllegalArgumentException if the column does not exists in the
         *             table
         * @throws CursorIndexOutOfBoundsException if the cursor position is out
         *             of bounds
         */
        int getFrequency() {
            return getInt(getColumnIndexOrThrow(FIELD_FREQUENCY));
        }

        /**
         * Gets the color of the current cursor position in the item Cursor.
         *
         * @return The color of the current cursor position.
         * @throws IllegalArgumentException if the column does not exists in the
         *             table
         * @throws CursorIndexOutOfBoundsException if the cursor position is out
         *             of bounds
         */
        int getColor() {
            // Only the favorites table has a color column. On a stations cursor this throws
            // IllegalArgumentException.
            return getInt(getColumnIndexOrThrow(FIELD_COLOR));
        }
    }

    /**
     * Creates an instance of {@link FmRadioDbOpenHelper}.
     *
     * @param context The context.
     */
    public FmRadioDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RADIO_STATIONS_TABLE);
        db.execSQL(CREATE_FAVORITES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No per-version migration is done. Any version change rebuilds the schema from scratch.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", this will destroy all old data");
        // Both tables are dropped before onCreate, because CREATE TABLE fails if a table already
        // exists.
        db.execSQL("DROP TABLE IF EXISTS " + RADIO_STATION_TABLE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_TABLE + ";");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades use the same drop-and-recreate path instead of failing. The 0 only shows up
        // in the log message.
        onUpgrade(db, 0, newVersion);
    }

    /**
     * Removes all radio stations from the radio station table. Note that
     * commit/rollback must be handled by the caller.
     *
     * @param db The SQLiteDatabase to use.
     */
    public void removeAllStations(SQLiteDatabase db) {
        // A null where clause deletes every row.
        db.delete(RADIO_STATION_TABLE, null, null);
    }

    /**
     * Removes all favorites from the favorites table. Note that
     * commit/rollback must be handled by the caller.
     *
     * @param db The SQLiteDatabase to use.
     */
    public void removeAllFavorites(SQLiteDatabase db) {
        db.delete(FAVORITE_TABLE, null, null);
    }

    /**
     * Returns all radio stations from the station table.
     *
     * @param db The SQLiteDatabase to use.
     * @return A cursor, use getString(Cursor.getColumnIndex(FIELD_NAME)) and
     *         getInt(Cursor.getColumnIndex(FIELD_FREQUENCY)) to get string or
     *         integer.
     */
    public CursorHelper getStationsCursor(SQLiteDatabase db) {
        // All null arguments select every column and every row, with no ORDER BY. Row order is
        // therefore unspecified.
        Cursor cursor = db.query(RADIO_STATION_TABLE, null, null, null, null, null, null);
        return new CursorHelper(cursor);
    }

    /**
     * Returns all favorites from the favorite table.
     *
     * @param db The SQLiteDatabase to use.
     * @return A cursor, use getString(Cursor.getColumnIndex(FIELD_NAME)) and
     *         getInt(Cursor.getColumnIndex(FIELD_FREQUENCY)) to get string or
     *         integer.
     */
    public CursorHelper getFavoritesCursor(SQLiteDatabase db) {
        Cursor cursor = db.query(FAVORITE_TABLE, null, null, null, null, null, null);
        return new CursorHelper(cursor);
    }

}
