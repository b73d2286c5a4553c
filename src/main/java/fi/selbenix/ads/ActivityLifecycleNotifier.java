/*
 * Registers itself with the activity's Application as soon as it is constructed. Of the
 * application-wide callbacks it receives, it keeps only the destroy event of the one activity it
 * was given and passes it to the subclass's no-argument onActivityDestroyed. Every other lifecycle
 * callback is ignored.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells a subclass when the given activity is destroyed, until it stops listening.
 */
abstract class ActivityLifecycleNotifier implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;

    ActivityLifecycleNotifier(Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    abstract void onActivityDestroyed();

    /**
     * The application keeps a reference to this listener, and through it the activity, until this
     * is called.
     */
    void stopListeningForActivityLifecycleCallbacks() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Callbacks arrive for every activity in the application, so they are compared by identity
        // against the stored one.
        if (activity == mActivity) {
            onActivityDestroyed();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
