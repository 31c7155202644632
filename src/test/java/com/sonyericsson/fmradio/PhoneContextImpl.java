package com.sonyericsson.fmradio;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone lets an app that targets an SDK below 21 use implicit service intents, as this app
 * does for the TrackID like-service; Robolectric refuses them whatever the target.
 */
@Implements(className = "android.app.ContextImpl")
public class PhoneContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
