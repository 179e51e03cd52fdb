/*
 * Forwards Android activity lifecycle events to the shared AppSessionManager. Create and destroy
 * feed its count of living activities, while start and stop feed its count of visible ones; from
 * these counts it opens, caches and commits usage sessions. Resume, pause and state-saving
 * callbacks are ignored.
 */
package com.velnera.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppSessionManager.getInstance().onCreate(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppSessionManager.getInstance().onStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppSessionManager.getInstance().onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppSessionManager.getInstance().onDestroyed(activity);
    }

}
