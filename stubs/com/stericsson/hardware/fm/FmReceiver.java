// Stand-in for the phone's FM chip API (a device, not to be had here): only the members that the
// app calls or that MockReceiver overrides. MockReceiver is the working receiver behind it.
package com.stericsson.hardware.fm;

import android.os.Bundle;

import java.io.IOException;

public abstract class FmReceiver {

    public interface OnStartedListener {
        void onStarted();
    }

    public interface OnStateChangedListener {
        void onStateChanged(int oldState, int newState);
    }

    public interface OnScanListener {
        void onScan(int tunedFrequency, int signalStrength, int scanDirection, boolean aborted);

        void onFullScan(int[] frequency, int[] signalStrength, boolean aborted);
    }

    public interface OnRDSDataFoundListener {
        void onRDSDataFound(Bundle rdsData, int frequency);
    }

    public interface OnSignalStrengthChangedListener {
        void onSignalStrengthChanged(int signalStrength);
    }

    public interface OnPlayingInStereoListener {
        void onPlayingInStereo(boolean inStereo);
    }

    public interface OnErrorListener {
    }

    public interface OnForcedPauseListener {
    }

    public interface OnForcedResetListener {
    }

    public interface OnExtraCommandListener {
    }

    public interface OnAutomaticSwitchListener {
    }

    public abstract void startAsync(FmBand band) throws IOException;

    public abstract void reset() throws IOException;

    public abstract void pause() throws IOException;

    public abstract void resume() throws IOException;

    public abstract int getState();

    public abstract int getFrequency() throws IOException;

    public abstract void setFrequency(int frequency) throws IOException;

    public abstract void scanUp();

    public abstract void scanDown();

    public abstract void startFullScan();

    public abstract boolean isTunedToValidChannel();

    public abstract int getThreshold() throws IOException;

    public abstract int getSignalStrength() throws IOException;

    public abstract boolean isPlayingInStereo();

    public abstract void setForceMono(boolean forceMono);

    public abstract void addOnStateChangedListener(OnStateChangedListener listener);

    public abstract void removeOnStateChangedListener(OnStateChangedListener listener);

    public abstract void addOnStartedListener(OnStartedListener listener);

    public abstract void removeOnStartedListener(OnStartedListener listener);

    public abstract void addOnScanListener(OnScanListener listener);

    public abstract void removeOnScanListener(OnScanListener listener);

    public abstract void addOnRDSDataFoundListener(OnRDSDataFoundListener listener);

    public abstract void removeOnRDSDataFoundListener(OnRDSDataFoundListener listener);

    public abstract void addOnSignalStrengthChangedListener(
            OnSignalStrengthChangedListener listener);

    public abstract void removeOnSignalStrengthChangedListener(
            OnSignalStrengthChangedListener listener);

    public abstract void addOnPlayingInStereoListener(OnPlayingInStereoListener listener);

    public abstract void removeOnPlayingInStereoListener(OnPlayingInStereoListener listener);
}
