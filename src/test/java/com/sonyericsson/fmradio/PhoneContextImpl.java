/*
 * Shadows ContextImpl so that services of the app's own package get a phone-like lifecycle under
 * Robolectric, while other intents go to the default shadow. startService and bindService create
 * the service on first use through running and record it in static tables keyed by ComponentName.
 * They post the lifecycle callbacks to the main looper, so those happen only when the test lets
 * the looper run. unbindService, and stopped (which PhoneService calls), post a later check that
 * destroys the service once it is neither started nor bound. The tables are static and outlive a
 * test, so reset has to clear them between tests.
 */
package com.sonyericsson.fmradio;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import com.sonyericsson.fmradio.service.FmService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the phone does with the app's services and Robolectric does not by itself: an app that
 * targets an SDK below 21 may use implicit service intents; startService creates the service and
 * hands it the intent; binding creates it, calls onBind once and onRebind after onUnbind; a
 * service is destroyed when it has no clients left and was never started or has stopped itself.
 */
@Implements(className = "android.app.ContextImpl")
public class PhoneContextImpl extends ShadowContextImpl {

    /**
     * The tables hold, per component: the running instance, the binder returned by onBind (kept
     * across unbinds until destroy), each connection's target, the components started and not yet
     * stopped, and the components that currently have onBind or onRebind applied.
     */
    private static final Map<ComponentName, Service> sServices =
            new HashMap<ComponentName, Service>();
    private static final Map<ComponentName, IBinder> sBinders =
            new HashMap<ComponentName, IBinder>();
    private static final Map<ServiceConnection, ComponentName> sConnections =
            new HashMap<ServiceConnection, ComponentName>();
    private static final Set<ComponentName> sStarted = new HashSet<ComponentName>();
    private static final Set<ComponentName> sBound = new HashSet<ComponentName>();
    /**
     * Shared by all services: the first start gets id 1 and each later start gets one more.
     */
    private static int sStartId;

    @Override
    protected void validateServiceIntent(Intent service) {
        // When the app targets below API 21, the check that rejects implicit service intents is
        // skipped.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    private static boolean own(Intent intent) {
        // Intents without an explicit component, or pointing at another package, give false and
        // are handled by the default shadow.
        return intent.getComponent() != null && intent.getComponent().getPackageName()
                .equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Creates the service once per component with Robolectric's service controller, whose create()
     * calls onCreate; later calls return the same instance until destroy removes it. A class name
     * that cannot be loaded becomes an IllegalArgumentException.
     */
    private static Service running(Intent intent) {
        ComponentName name = intent.getComponent();
        Service service = sServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            sServices.put(name, service);
        }
        return service;
    }

    private static void post(Runnable runnable) {
        // Posting rather than calling directly makes the callbacks arrive after the caller has
        // returned, as they do on the phone.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        if (!own(intent)) {
            return super.startService(intent);
        }
        final Service service = running(intent);
        sStarted.add(intent.getComponent());
        final int startId = ++sStartId;
        // The intent and id are captured now; onStartCommand runs with flags 0 on a later looper
        // pass.
        post(() -> service.onStartCommand(intent, 0, startId));
        return intent.getComponent();
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection,
            int flags) {
        if (!own(intent)) {
            return super.bindService(intent, connection, flags);
        }
        final ComponentName name = intent.getComponent();
        final Service service = running(intent);
        // Putting the connection again replaces an earlier target, which the posted check below
        // notices.
        sConnections.put(connection, name);
        post(() -> {
            // Reference comparison with the stored name: if the connection was unbound, or bound
            // elsewhere, before this runs, nothing is delivered.
            if (sConnections.get(connection) != name) {
                return;
            }
            // Only the first client since the last unbind triggers a callback. It gets onBind when
            // no binder is kept, otherwise onRebind, because the binder from before survives
            // onUnbind. For example, bind A, unbind A, bind B gives onBind, then onUnbind, then
            // onRebind.
            if (sBound.add(name)) {
                if (sBinders.containsKey(name)) {
                    service.onRebind(intent);
                } else {
                    sBinders.put(name, service.onBind(intent));
                }
            }
            // Every connection, including one joining an already bound service, gets the same
            // stored binder.
            connection.onServiceConnected(name, sBinders.get(name));
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        final ComponentName name = sConnections.remove(connection);
        if (name == null) {
            super.unbindService(connection);
        } else if (!sConnections.containsValue(name)) {
            post(() -> {
                if (sBound.remove(name)) {
                    sServices.get(name).onUnbind(new Intent().setComponent(name));
                }
                // Checked again when the post runs: a start or a new bind arriving before then
                // keeps the service alive.
                if (!sStarted.contains(name) && !sConnections.containsValue(name)) {
                    destroy(name);
                }
            });
        }
    }

    /** The service stopped itself: it ends soon after, once no client is bound. */
    static void stopped(final Service service) {
        // The name is rebuilt from the service's own package and class, the same key running uses
        // for the app's explicit intents.
        final ComponentName name = new ComponentName(service, service.getClass());
        // Cleared at once, so a pending unbind check can also destroy the service.
        sStarted.remove(name);
        post(() -> {
            // Only the same instance is destroyed, so a service destroyed and recreated before
            // this runs is left alone.
            if (sServices.get(name) == service && !sConnections.containsValue(name)) {
                destroy(name);
            }
        });
    }

    /** The app's service of the given class, if it runs. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Gives null when no instance of that class is registered.
        return serviceClass.cast(sServices.get(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass)));
    }

    private static void destroy(ComponentName name) {
        // Dropping the binder means the next bind creates a fresh instance and calls onBind on it.
        sBinders.remove(name);
        sBound.remove(name);
        Service service = sServices.remove(name);
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * A new test is a new process: no service runs and the service's static fields start at
     * their defaults.
     */
    public static void reset() {
        sServices.clear();
        sBinders.clear();
        sConnections.clear();
        sStarted.clear();
        sBound.clear();
        try {
            // Each static non-final field of FmService is set back: booleans to false, everything
            // else to null.
            for (Field field : FmService.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
