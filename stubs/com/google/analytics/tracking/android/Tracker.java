// Plain stand-in for the analytics SDK's Tracker (not served by Maven Central): it sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {

    public void sendView(String screen) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void setCustomDimension(int index, String value) {
    }
}
