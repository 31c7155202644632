package com.sonyericsson.fmradio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A helper class for connecting to services. The main
 * purpose is to handle an unbind request that arrives
 * before the connection has been made.
 */
public abstract class SmartServiceConnection implements ServiceConnection {
    private Context mAppContext;
    private boolean mBound;
    private boolean mUnbindRequest;

    /**
     * Default constructor.
     * @param ctx the context; its application context is used.
     */
    public SmartServiceConnection(Context ctx) {
        // The application context is used so the binding is not tied to the lifetime of an
        // Activity passed in.
        mAppContext = ctx.getApplicationContext();
        mBound = false;
        mUnbindRequest = false;
    }

    /**
     * Connects to a service.
     * @param intent the intent for the service to connect to.
     * @param flags the flags to bind service.
     * @return <code>true</code> if service was bound,
     *         <code>false</code> otherwise.
     */
    public boolean bind(Intent intent, int flags) {
        boolean bound = mAppContext.bindService(intent, this, flags);
        if (!bound) {
            mAppContext.unbindService(this);
        }
        return bound;
    }

    /**
     * Disconnects from service.
     */
    public void unbind() {
        // Before the connection arrives there is nothing to unbind yet, so the request is recorded
        // and carried out in onServiceConnected.
        if (mBound) {
            mAppContext.unbindService(this);
            mBound = false;
        } else {
            mUnbindRequest = true;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A connection that arrives after unbind() is released at once, and onConnected is never
        // called.
        if (mUnbindRequest) {
            mAppContext.unbindService(this);
        } else {
            mBound = true;
            onConnected(name, service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBound = false;
    }

    /**
     * Callback for connection to service.
     * @see android.content.ServiceConnection#onServiceConnected(ComponentName, IBinder)
     * @param name the classname of the service that connected.
     * @param service the service.
     */
    public abstract void onConnected(ComponentName name, IBinder service);
}
