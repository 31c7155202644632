/*
 * Keeps scanned stations and favorites in two SQLite tables through FmRadioDbOpenHelper, and keeps
 * the last frequency and the region index in private shared preferences. Each read builds a new
 * HashMap keyed by frequency in kHz from a cursor over the whole table. Each write deletes every
 * row of its table and reinserts all map entries inside one transaction, so the table either
 * mirrors the map or, after an SQLException, keeps its old rows. Every database operation goes
 * through getDatabase, which turns an open failure into null; the caller then logs a warning and
 * returns an empty map or skips the write.
 */
package com.sonyericsson.fmradio.station;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sonyericsson.fmradio.service.FmParams;
import com.sonyericsson.fmradio.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides means of storing and retrieving radio stations to and from an SQL
 * database.
 */
public class SqLiteRadioStore implements RadioStore {

    private static final String FM_RADIO_PREFS_NAME = "com.sonyericsson.fmradio.prefs";

    private static final String SAVED_FREQUENCY = "saved_frequency";
    private static final String SAVED_REGION = "saved_region";

    private Context mContext;

    private final SharedPreferences mPreferences;

    private final FmRadioDbOpenHelper mDataBaseOpenHelper;

    /**
     * Creates an instance of {@link SqLiteRadioStore} and stores it in the
     * specified private context.
     *
     * @param context The private context of the application, never
     *            <code>null</code>.
     */
    public SqLiteRadioStore(Context context) {
        mContext = context;
        // Private preferences file read and written by the frequency and region load/save methods;
        // it is independent of the SQLite database, so these values survive a failed database
        // open.
        mPreferences = mContext.getSharedPreferences(FM_RADIO_PREFS_NAME, Context.MODE_PRIVATE);
        mDataBaseOpenHelper = new FmRadioDbOpenHelper(mContext);
    }

    /**
     * Returns the database from the open helper if it could be opened.
     *
     * @return The database or null if one could not be retrieved.
     */
    private SQLiteDatabase getDatabase() {
        SQLiteDatabase db = null;
        try {
            // The first successful call also runs onCreate, or onUpgrade/onDowngrade when the
            // stored schema version differs, which can wipe both tables.
            db = mDataBaseOpenHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // No logging here to avoid duplicate error messages
            // Log handled below for null database
        }
        return db;
    }

    @Override
    public Map<Integer, RadioStation> readStations() {
        // Returned even when the database cannot be opened, so callers get an empty map rather
        // than null.
        Map<Integer, RadioStation> map = new HashMap<Integer, RadioStation>();
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            FmRadioDbOpenHelper.CursorHelper c = mDataBaseOpenHelper.getStationsCursor(db);
            if (c != null) {
                try {
                    // The table has no unique constraint on frequency, so if two rows share one,
                    // for example two rows at 98100, the row read last replaces the earlier one in
                    // the map.
                    while (c.moveToNext()) {
                        int frequency = c.getFrequency();
                        String programServiceName = c.getName();
                        // A null name column becomes an empty program service name here.
                        RadioStation station = new RadioStation(programServiceName);
                        map.put(frequency, station);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if a column lookup throws.
                    c.close();
                }
            }
            LogUtil.logd(map);
        } else {
            LogUtil.logw("Failed to get database, returning no items");
        }
        return map;
    }

    @Override
    public Map<Integer, Favorite> readFavorites() {
        Map<Integer, Favorite> map = new HashMap<Integer, Favorite>();
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            FmRadioDbOpenHelper.CursorHelper c = mDataBaseOpenHelper.getFavoritesCursor(db);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        int frequency = c.getFrequency();
                        String name = c.getName();
                        int color = c.getColor();
                        Favorite favorite = new Favorite(name, color);
                        map.put(frequency, favorite);
                    }
                } finally {
                    c.close();
                }
            }
            LogUtil.logd(map);
        } else {
            LogUtil.logw("Failed to get database, returning no items");
        }
        return map;
    }

    @Override
    public void writeStations(Map<Integer, RadioStation> radioStations) {
        LogUtil.logd(radioStations);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            LogUtil.logw("Failed to get database, write skipped");
        } else {
            // The delete and all inserts share this transaction. If setTransactionSuccessful is
            // not reached, endTransaction rolls everything back, including the delete, so a failed
            // insert never leaves the table half written or empty.
            db.beginTransaction();
            try {
                mDataBaseOpenHelper.removeAllStations(db);
                // One ContentValues is reused for every row; each pass overwrites the same keys,
                // so no value from a previous entry carries over.
                ContentValues initialValues = new ContentValues();
                for (Map.Entry<Integer, RadioStation> radioStation : radioStations.entrySet()) {
                    initialValues.put(FmRadioDbOpenHelper.FIELD_FREQUENCY,
                            radioStation.getKey().intValue());
                    initialValues.put(FmRadioDbOpenHelper.FIELD_NAME, radioStation.getValue()
                            .getProgramServiceName());
                    db.insertOrThrow(FmRadioDbOpenHelper.RADIO_STATION_TABLE, null, initialValues);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtil.logw("SQLException when inserting station frequency");
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void writeFavorites(Map<Integer, Favorite> favorites) {
        LogUtil.logd(favorites);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            LogUtil.logw("Failed to get database, write skipped");
        } else {
            db.beginTransaction();
            try {
                // Same delete-then-reinsert pattern as writeStations. Favorites also store a
                // color, and all three columns are set on every pass.
                mDataBaseOpenHelper.removeAllFavorites(db);
                ContentValues initialValues = new ContentValues();
                for (Map.Entry<Integer, Favorite> favorite : favorites.entrySet()) {
                    initialValues.put(FmRadioDbOpenHelper.FIELD_FREQUENCY,
                            favorite.getKey().intValue());
                    initialValues.put(FmRadioDbOpenHelper.FIELD_NAME, favorite.getValue()
                            .getName());
                    initialValues.put(FmRadioDbOpenHelper.FIELD_COLOR, favorite.getValue()
                            .getColor());
                    db.insertOrThrow(FmRadioDbOpenHelper.FAVORITE_TABLE, null, initialValues);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // Only logged; the previous favorites stay in the table.
                LogUtil.logw("SQLException when inserting favorite frequency");
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void close() {
        LogUtil.logd();
        // Closes the database held by the open helper; the read and write methods reopen it
        // through getWritableDatabase.
        mDataBaseOpenHelper.close();
    }

    @Override
    public int loadFrequency() {
        // Returns 0 when no frequency has been saved yet.
        int savedFreq = mPreferences.getInt(SAVED_FREQUENCY, 0);
        LogUtil.logd("Retrieved frequency: " + savedFreq);
        return savedFreq;
    }

    @Override
    public void saveFrequency(int frequency) {
        SharedPreferences.Editor freqEditor = mPreferences.edit();
        freqEditor.putInt(SAVED_FREQUENCY, frequency);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadFrequency call straight after sees the new value.
        freqEditor.apply();
    }

    @Override
    public int loadRegion() {
        // Returns FM_BAND_PARAMS_NOT_SET when no region has been saved yet.
        int savedRegion = mPreferences.getInt(SAVED_REGION, FmParams.FM_BAND_PARAMS_NOT_SET);
        LogUtil.logd("Retrieved region: " + savedRegion);
        return savedRegion;
    }

    @Override
    public void saveRegion(int region) {
        SharedPreferences.Editor regionEditor = mPreferences.edit();
        regionEditor.putInt(SAVED_REGION, region);
        // Same asynchronous commit as saveFrequency; loadRegion reads back the stored index at
        // once.
        regionEditor.apply();
    }
}
