package com.sonyericsson.fmradio.service;

import com.sonyericsson.fmradio.station.Favorite;
import com.sonyericsson.fmradio.station.RadioStation;
import com.sonyericsson.fmradio.util.FrequencyFormatter;
import com.stericsson.hardware.fm.FmBand;

import java.util.Observable;
import java.util.SortedMap;

/**
 * Provides an interface towards the tuner.
 */
public abstract class Tuner extends Observable {

    /**
     * Contains state information of the tuner.
     */
    public enum TunerState {
        /**
         * The states a Tuner implementation reports through getState(). Callers compare against
         * these constants by name, not by ordinal.
         */
        STOPPED, PLAYING, SCANNING, STARTING, DESTROYED
    }

    /**
     * Purposes to provide user feedback.
     */
    public interface FeedbackProvider {

        /**
         * Key under which one of the RICH_NOTIFICATION_ACTION_* codes below is carried. The key
         * and the codes must match on both the sending and the reading side.
         */
        public static final String RICH_NOTIFICATION_ACTION = "rich_notification_action";

        /**
         * These codes are matched by value, not by declaration order: PREV is 11, NEXT is 12 and
         * SHUT_DOWN is 13. A new code must not reuse 11 to 13, or it would trigger an existing
         * action.
         */
        public static final int RICH_NOTIFICATION_ACTION_NEXT_STATION = 12;

        /**
         * Deliberately one below NEXT_STATION, which is declared above it.
         */
        public static final int RICH_NOTIFICATION_ACTION_PREV_STATION = 11;

        /**
         * The highest code in use. A new action should pick a value outside 11 to 13.
         */
        public static final int RICH_NOTIFICATION_ACTION_SHUT_DOWN = 13;

        /**
         * Binds the service after the {@link FmService} has been created.
         *
         * @param fmService An instance of the currently running service to
         *            perform user feedback
         */
        void setFmService(FmService fmService);

        /**
         * Shows background information to the user, such as radio station
         * information.
         */
        void showBackgroundInfo(
                FrequencyFormatter frequencyFormatter, int frequency, String programServiceData,
                boolean isFavorite);

        /**
         * Hides background information from the user.
         */
        void hideBackgroundInfo();

        /**
         * Requests the user to add a new favorite
         */
        void requestAddFavorite();

        /**
         * A favorite was added to the list of favorites
         */
        void favoriteAdded();

    }

    /**
     * An interface to receive signal quality updates.
     */
    public interface SignalQualityListener {

        /**
         * Only listeners registered with addSignalQualityListener receive this. After
         * removeSignalQualityListener they must not rely on further calls.
         */
        public void onSignalStrengthChanged(int signalStrength);

        /**
         * Reports whether the received signal is stereo. This is separate from the forced-mono
         * setting read through isForcedMonoPlayback().
         */
        public void onPlayingInStereo(boolean isStereo);
    }

    /**
     * Provides the current state of the tuner.
     *
     * @return The current tuner state.
     */
    public abstract TunerState getState();

    /**
     * Provides the current frequency.
     *
     * @return The current frequency in kHz.
     */
    public abstract int getFrequency();

    /**
     * Tunes to the specified frequency.
     *
     * @param frequency The frequency to set in kHz.
     */
    public abstract void setFrequency(int frequency);

    /**
     * Toggles FM Radio power.
     */
    public abstract void togglePower();

    /**
     * Toggles speaker audio.
     */
    public abstract void toggleSpeakerAudio();

    /**
     * Sets whether mono playback is forced.
     *
     * @param on
     *            True to force mono playback
     */
    public abstract void setForcedMonoPlayback(boolean on);

    /**
     * Returns whether mono playback is currently forced or not.
     */
    public abstract boolean isForcedMonoPlayback();

    /**
     * Returns whether FM Radio is currently playing back through the speaker or
     * not.
     */
    public abstract boolean isSpeakerAudio();

    /**
     * Tunes to the next radio station.
     */
    public abstract void nextStation();

    /**
     * Tunes to the previous radio station.
     */
    public abstract void previousStation();

    /**
     * Tunes to the next favorite radio station.
     */
    public abstract void nextFavorite();

    /**
     * Tunes to the previous favorite radio station.
     */
    public abstract void previousFavorite();

    /**
     * Verify if we can navigate between favorites.
     */
    public abstract boolean canNavigateFavorites();

    /**
     * Searches for radio stations.
     */
    public abstract void searchForStations();

    /**
     * Resets the tuner.
     */
    public abstract void reset();

    /**
     * Gets the available radio stations.
     *
     * @return Radio stations currently retrieved.
     */
    public abstract SortedMap<Integer, RadioStation> getStations();

    /**
     * Gets the favorite channels.
     *
     * @return Favorite channels.
     */
    public abstract SortedMap<Integer, Favorite> getFavorites();

    /**
     * Changes the FmBand.
     *
     * @param fmBand The FmBand you want to change to.
     */
    public abstract void changeFmBand(FmBand fmBand);

    /**
     * Saves the index of selected region value into memory.
     *
     * @param position Index of selected region.
     */
    public abstract void saveRegion(int position);

    /**
     * Loads the index of selected region value from memory.
     *
     * @return The saved index of selected region.
     */
    public abstract int loadRegion();

    /**
     * Gets the current FmBand.
     *
     * @return The current FmBand.
     */
    public abstract FmBand getFmBand();

    /**
     * Gets the display name for a station with the given frequency
     *
     * @param frequency The frequency to check.
     * @return The display name.
     */
    public abstract String getDisplayName(int frequency);

    /**
     * Checks whether or not a favorite exists at a given frequency.
     *
     * @param frequency The specified frequency.
     * @return True if there exist a favorite for the supplied frequency;
     *         otherwise false.
     */
    public abstract boolean isFavorite(int frequency);

    /**
     * Adds a new favorite station.
     *
     * @param frequency The frequency of the favorite.
     * @param name The name of the favorite station, or an empty string.
     * @param color The color of the favorite.
     */
    public abstract void addFavorite(int frequency, String name, int color);

    /**
     * Removes an existing favorite at a given frequency.
     *
     * @param frequency The frequency to remove at.
     */
    public abstract void removeFavorite(int frequency);

    /**
     * Adds a listener to receive signal quality updates.
     *
     * @param listener The listener to register.
     */
    public abstract void addSignalQualityListener(SignalQualityListener listener);

    /**
     * Removes a listener registered for signal quality updates.
     *
     * @param listener The listener to remove.
     */
    public abstract void removeSignalQualityListener(SignalQualityListener listener);

    /**
     * Indicates whether the PHF data is missing.
     *
     * @return <tt>true</tt> if the PHF data is missing.
     */
    public abstract boolean isPhfMissing();
}
