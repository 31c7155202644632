// Plain stand-in for the maker's analytics helper (not to be had here): it changes no setting.
package com.sonymobile.gahelper;

import android.content.Context;

public class GaHelper {

    public GaHelper(Context context) {
    }

    public void readAndSetGaEnabled() {
    }

    public void enableDetailedExceptionTrackingEasyTracker() {
    }

    public void subscribeGaSettingChanges() {
    }

    public void unsubscribeGaSettingChanges() {
    }
}
