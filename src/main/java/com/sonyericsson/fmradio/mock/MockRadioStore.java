/*
 * Keeps radio stations and favorites in public maps that tests can fill directly or through the
 * add helpers, with writes replacing the maps by reference. Each station write bumps a counter
 * under this object's monitor and wakes waiters, so a test can block in waitForWriteCount until
 * enough writes have happened. Frequency saves are counted, and loadFrequency returns the last
 * saved or seeded value. The region is always loaded as 0.
 */
package com.sonyericsson.fmradio.mock;

import com.sonyericsson.fmradio.station.Favorite;
import com.sonyericsson.fmradio.station.RadioStation;
import com.sonyericsson.fmradio.station.RadioStore;
import com.sonyericsson.fmradio.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * MockRadioStore
 */
public class MockRadioStore implements RadioStore {

    /**
     * Favorites.
     */
    public Map<Integer, Favorite> mFavorites = new HashMap<Integer, Favorite>();

    /**
     * Stations.
     */
    public Map<Integer, RadioStation> mStations = new HashMap<Integer, RadioStation>();

    /**
     * Counts writeStations calls; guarded by this object's monitor and read by waitForWriteCount.
     */
    private int mWriteCount = 0;

    /**
     * Count of save-frequency(s).
     */
    public int saveFrequencyCount = 0;

    /**
     * Last frequency saved or seeded through setStartFrequency; 0 until either is called.
     */
    private int mSavedFrequency = 0;

    /**
     * Constructor.
     */
    public MockRadioStore() {
        // Do nothing
    }

    @Override
    public Map<Integer, RadioStation> readStations() {
        return mStations;
    }

    @Override
    public Map<Integer, Favorite> readFavorites() {
        return mFavorites;
    }

    @Override
    public void writeStations(Map<Integer, RadioStation> radioStations) {
        // The caller's map is kept by reference, so later changes the caller makes show up in
        // readStations.
        mStations = radioStations;
        synchronized (this) {
            // Incrementing and notifying under the same lock the waiter checks under means no
            // wakeup is lost between its check and its wait.
            ++mWriteCount;
            notifyAll();
        }
    }

    @Override
    public void writeFavorites(Map<Integer, Favorite> favorites) {
        mFavorites = favorites;
    }

    @Override
    public void close() {
        // Do nothing
    }

    /**
     * Add Favorite to mFavorites.
     *
     * @param frequency The frequency.
     * @param name The name.
     * @param color The color.
     */
    public void addFavorite(int frequency, String name, int color) {
        // The frequency is the key, so adding twice at one frequency replaces the earlier
        // favorite.
        mFavorites.put(frequency, new Favorite(name, color));
    }

    public void addStation(int frequency, String cachedRds) {
        mStations.put(frequency, new RadioStation(cachedRds));
    }

    /**
     * Returns false once at least count station writes have happened within timeout milliseconds,
     * and true on timeout or interrupt. For example, with count 2 after one write, it waits for a
     * second write or the deadline.
     */
    public boolean waitForWriteCount(int count, int timeout) {
        boolean timeoutExpired = true;
        long tEnd = System.currentTimeMillis() + timeout;
        try {
            synchronized (this) {
                while (mWriteCount < count) {
                    long tCur = System.currentTimeMillis();
                    if (tCur >= tEnd) {
                        return timeoutExpired; // Can break only due to timeout
                    }
                    // The wait can end early, so the loop recomputes the time left against the
                    // fixed deadline and checks the count again.
                    wait(tEnd - tCur);
                }
                return !timeoutExpired;
            }
        } catch (InterruptedException ex) {
            // An interrupt gives the same result as a timeout.
            return timeoutExpired;
        }
    }

    @Override
    public int loadRegion() {
        return 0;
    }

    @Override
    public void saveRegion(int region) {
        // Do nothing
    }

    @Override
    public void saveFrequency(int frequency) {
        LogUtil.logd(frequency);
        mSavedFrequency = frequency;
        // Lets tests check how many times a frequency was saved.
        saveFrequencyCount++;
    }

    @Override
    public int loadFrequency() {
        LogUtil.logd(mSavedFrequency);
        return mSavedFrequency;
    }

    public void setStartFrequency(int startFrequency) {
        mSavedFrequency = startFrequency;
    }

}
