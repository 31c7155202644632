package com.sonyericsson.fmradio;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * On the phone a service that stops itself is destroyed once no client is bound.
 */
@Implements(Service.class)
public class PhoneService extends ShadowService {

    @RealObject
    private Service mService;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        PhoneContextImpl.stopped(mService);
    }
}
