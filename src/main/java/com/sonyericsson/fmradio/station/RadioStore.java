package com.sonyericsson.fmradio.station;

import java.util.Map;

/**
 * Provides means of interacting with a persistent storage. The storage is
 * capable of storing two different sorts of data: {@link RadioStation} and
 * {@link Favorite}.
 */
public interface RadioStore {

    /**
     * Reads all favorite channels from the radio store.
     *
     * @return all favorites as value objects, with the frequency in kHz as key.
     */
    Map<Integer, Favorite> readFavorites();

    /**
     * Reads all found stations from the radio store.
     *
     * @return All radio stations, with the frequency in kHz as key.
     */
    Map<Integer, RadioStation> readStations();

    /**
     * Writes all favorites to the radio store.
     *
     * @param favorites Favorites to apply, mapped by frequency in kHz.
     */
    void writeFavorites(Map<Integer, Favorite> favorites);

    /**
     * Writes all found stations to the radio store.
     *
     * @param radioStations Stations to store, mapped by frequency in kHz.
     */
    void writeStations(Map<Integer, RadioStation> radioStations);

    /**
     * Closes the database that this instance is holding.
     */
    void close();

    /**
     * Loads the saved frequency.
     * @return frequency in kHz.
     */
    int loadFrequency();

    /**
     * Saves a frequency that will be used later.
     * @param frequency frequency in kHz.
     */
    void saveFrequency(int frequency);

    /**
     * Loads the saved index of the selected region.
     * @return The index of the selected region.
     */
    int loadRegion();

    /**
     * Saves the index of the selected region that will be used later.
     * @param position The index of the selected region.
     */
    void saveRegion(int position);
}
