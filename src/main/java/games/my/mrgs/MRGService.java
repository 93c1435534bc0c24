/*
 * Singleton that records the application context and server URL at init and keeps a weak reference
 * to the foreground activity. Lifecycle callbacks registered on the Application update that
 * reference and forward start and stop to the current billing backend. init must run before
 * getAppContext or ActivityBinder.bind, because both read instance directly.
 */
package games.my.mrgs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.billing.MRGSBilling;

import java.lang.ref.WeakReference;

/**
 * The library's start. The game calls init once with its Context and the address of the SDK's
 * server; the service keeps the application context and follows the running activity.
 */
public final class MRGService {
    private static volatile MRGService instance;

    private final Context appContext;
    private final String serverUrl;
    /**
     * Weak, so a destroyed activity is not kept alive by the service.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private MRGService(Context context, String serverUrl) {
        // Stores the application context rather than the one passed in, so an activity given to
        // init is not held strongly.
        this.appContext = context.getApplicationContext();
        this.serverUrl = serverUrl;
    }

    public static synchronized void init(Context context, String serverUrl) {
        MRGService service = new MRGService(context, serverUrl);
        // Seeds the current activity when init is called from an activity, before any lifecycle
        // callback has fired.
        if (context instanceof Activity) {
            service.currentActivity = new WeakReference<>((Activity) context);
        }
        ((Application) service.appContext).registerActivityLifecycleCallbacks(service.new ActivityTracker());
        // Published only after the tracker is registered; the volatile field makes the finished
        // service visible to other threads.
        instance = service;
    }

    public static MRGService getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException before init, while instance is still null.
        return instance.appContext;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /** The running activity, or null when none is running. */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            setCurrentActivity(activity);
            MRGSBilling.onActivityStarted();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            MRGSBilling.onActivityStopped();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is the one held. A destroy that arrives
            // after a newer activity was set leaves the newer one in place.
            if (getCurrentActivity() == activity) {
                setCurrentActivity(null);
            }
        }
    }
}
