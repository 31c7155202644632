/*
 * Keeps scanned stations and favorites in memory in TreeMaps keyed by frequency, and offers
 * ordered favorite navigation that wraps around, nearest-station lookup and range removal. load
 * replaces both maps with the store's contents that pass a filter; save copies both maps and
 * writes them on a shared low-priority single thread, so writes and the final close run in
 * submission order off the caller's thread. The getters return copies. The frequency and region
 * calls go straight to the store on the caller's thread.
 */
package com.sonyericsson.fmradio.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.fmradio.station.Favorite;
import com.sonyericsson.fmradio.station.RadioStation;
import com.sonyericsson.fmradio.station.RadioStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Manages stations and favorites.
 * Interacts with the storage interface by saving them as appropriate.
 */
public class RadioStationHandler {
    /**
     * Static and shared by every instance; its single thread runs tasks one at a time in
     * submission order, so a close queued by destroy runs after earlier saves.
     */
    private static final Executor sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    private RadioStore mStore;

    /**
     * Ascending by frequency, which the navigation and range methods rely on.
     */
    private NavigableMap<Integer, RadioStation> mStations = new TreeMap<Integer, RadioStation>();

    private NavigableMap<Integer, Favorite> mFavorites = new TreeMap<Integer, Favorite>();

    public RadioStationHandler(RadioStore store) {
        mStore = store;
    }

    /**
     * A new map, so callers cannot change the internal one; the station objects in it are shared,
     * not copied.
     */
    public SortedMap<Integer, RadioStation> getStations() {
        return new TreeMap<Integer, RadioStation>(mStations);
    }

    public SortedMap<Integer, Favorite> getFavorites() {
        return new TreeMap<Integer, Favorite>(mFavorites);
    }

    /**
     * Replaces any favorite already stored at that frequency.
     */
    public void addFavorite(int freq, String name, int color) {
        mFavorites.put(freq, new Favorite(name, color));
    }

    public void removeFavorite(int freq) {
        mFavorites.remove(freq);
    }

    public void clearStations() {
        mStations.clear();
    }

    /**
     * Returns false for a known frequency and leaves its existing station data in place.
     */
    public boolean addStation(int freq) {
        boolean added;
        if (mStations.containsKey(freq)) {
            added = false;
        } else {
            mStations.put(freq, new RadioStation());
            added = true;
        }

        return added;
    }

    public boolean removeStation(int freq) {
        return mStations.remove(freq) != null;
    }

    /**
     * Ignored for unknown frequencies; a Bundle without "PSN" gives a station with a null name.
     */
    public void updateRdsData(int freq, Bundle data) {
        if (mStations.containsKey(freq)) {
            String psn = data.getString("PSN");
            mStations.put(freq, new RadioStation(psn));
        }
    }

    /**
     * Wraps to the lowest favorite. With favorites 88, 95 and 101 and current 101, higherKey is
     * null, headMap(101) holds 88 and 95, and 88 is returned; with only 88 and current 88, both
     * lookups are empty and null is returned.
     */
    public Integer getNextFavorite(int currentFreq) {
        Integer favorite = mFavorites.higherKey(currentFreq);
        if (favorite == null) {
            SortedMap<Integer, Favorite> beginning = mFavorites.headMap(currentFreq);
            if (!beginning.isEmpty()) {
                favorite = beginning.firstKey();
            } else {
                favorite = null;
            }
        }

        return favorite;
    }

    /**
     * Mirror of getNextFavorite: below the lowest favorite it wraps to the highest key above the
     * current frequency, excluding the current one.
     */
    public Integer getPreviousFavorite(int currentFreq) {
        Integer favorite = mFavorites.lowerKey(currentFreq);
        if (favorite == null) {
            SortedMap<Integer, Favorite> beginning = mFavorites.tailMap(currentFreq, false);
            if (!beginning.isEmpty()) {
                favorite = beginning.lastKey();
            } else {
                favorite = null;
            }
        }

        return favorite;
    }

    public boolean isFavorite(int currentFreq) {
        return mFavorites.containsKey(currentFreq);
    }

    /**
     * True when navigation can reach some other frequency: a single favorite that is the current
     * frequency gives false.
     */
    public boolean canNavigateFavorites(int currentFreq) {
        return (mFavorites.size() > 1) ||
                (mFavorites.size() == 1 && !mFavorites.containsKey(currentFreq));
    }

    /**
     * The RDS name wins; the favorite name is used when it is null or empty, and the result may
     * still be null.
     */
    public String getDisplayName(int freq) {
        String name = getPsn(freq);
        if (TextUtils.isEmpty(name)) {
            name = getFavName(freq);
        }

        return name;
    }

    /**
     * Adapter method for finding favorite by frequency
     */
    private String getFavName(int freq) {
        Favorite favorite = mFavorites.get(freq);
        return favorite == null ? null : favorite.getName();
    }

    /**
     * Adapter method for finding station by frequency
     */
    private String getPsn(int freq) {
        RadioStation station = mStations.get(freq);
        return station == null ? null : station.getProgramServiceName();
    }

    /**
     * Null when there are no stations. With stations 88, 95 and 101 and freq 97, the distances are
     * 9, 2 and 4, so 95 is returned.
     */
    public Integer findClosestStation(final int freq) {
        return mStations.isEmpty() ? null : Collections.min(mStations.keySet(),
                new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        int left = Math.abs(lhs.intValue() - freq);
                        int right = Math.abs(rhs.intValue() - freq);
                        return left - right;
                    }
                });
    }

    private interface Predicate<T> {
        boolean apply(T obj);
    }

    /**
     * Removes every element of the collection that matches the predicate
     */
    private static <T> void removeIf(final Collection<T> collection, final Predicate<T> predicate) {
        final Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            final T item = iterator.next();
            if (predicate.apply(item)) {
                iterator.remove();
            }
        }
    }

    /**
     * Both bounds are exclusive. When start is not below end the range wraps: start 100, end 90
     * removes 101 and 85 but keeps 95, and start equal to end removes every station except that
     * frequency.
     */
    public void removeStationRange(final int startFrequency, final int endFrequency) {
        removeIf(mStations.keySet(), new Predicate<Integer>() {
            @Override
            public boolean apply(Integer elem) {
                boolean shouldRemove;
                if (startFrequency < endFrequency) {
                    shouldRemove = elem > startFrequency && elem < endFrequency;
                } else {
                    shouldRemove = elem > startFrequency || elem < endFrequency;
                }
                return shouldRemove;
            }
        });
    }

    public int loadFrequency() {
        return mStore.loadFrequency();
    }

    public void saveFrequency(int freq) {
        mStore.saveFrequency(freq);
    }

    public int loadRegion() {
        return mStore.loadRegion();
    }

    public void saveRegion(int region) {
        mStore.saveRegion(region);
    }

    public interface FrequencyFilter {
        boolean isValid(int frequency);
    }

    /**
     * Both maps are cleared first, so entries the filter rejects are dropped from memory; the
     * store itself is not changed.
     */
    public void load(FrequencyFilter filter) {
        Map<Integer, RadioStation> stations = mStore.readStations();
        Map<Integer, Favorite> favorites = mStore.readFavorites();

        mStations.clear();
        for (Map.Entry<Integer, RadioStation> e : stations.entrySet()) {
            if (filter.isValid(e.getKey())) {
                mStations.put(e.getKey(), e.getValue());
            }
        }
        mFavorites.clear();
        for (Map.Entry<Integer, Favorite> e : favorites.entrySet()) {
            if (filter.isValid(e.getKey())) {
                mFavorites.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The copies are taken on the caller's thread, so map changes made after this call do not
     * affect the queued write.
     */
    public void save() {
        final Map<Integer, RadioStation> stationSnapshot =
                new HashMap<Integer, RadioStation>(mStations);
        final Map<Integer, Favorite> favoriteSnapshot =
                new HashMap<Integer, Favorite>(mFavorites);

        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                mStore.writeStations(stationSnapshot);
                mStore.writeFavorites(favoriteSnapshot);
            }
        });
    }

    /**
     * Queued behind any pending saves, so the store is closed only after they are written.
     */
    public void destroy() {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                mStore.close();
            }
        });
    }

}
