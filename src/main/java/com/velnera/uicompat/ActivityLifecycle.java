package com.velnera.uicompat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.core.view.LayoutInflaterCompat;

import java.lang.reflect.Field;

import skin.support.SkinManager;

/**
 * Puts an InflaterFactoryDelegate on the inflater of the application context and of each activity
 * as it is created, so their layouts go through the inflaters UICompatManager holds.
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ActivityLifecycle";
    private static volatile ActivityLifecycle sInstance;

    public static ActivityLifecycle attachApp(Application application) {
        if (sInstance == null) {
            synchronized (ActivityLifecycle.class) {
                if (sInstance == null) {
                    sInstance = new ActivityLifecycle();
                    application.registerActivityLifecycleCallbacks(sInstance);
                }
            }
        }
        return sInstance;
    }

    public void resetApplicationContextInflateFactory(Application application, SkinManager skinManager) {
        installFactory(application);
    }

    /**
     * An inflater takes one factory. When one is set already (AppCompat sets its own), it becomes
     * the delegate's default and the platform's set-once flag is cleared so the delegate goes first.
     */
    private static void installFactory(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LayoutInflater.Factory current = inflater.getFactory();
        try {
            if (current != null) {
                Field factorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
                factorySet.setAccessible(true);
                factorySet.setBoolean(inflater, false);
            }
            LayoutInflaterCompat.setFactory(inflater, new InflaterFactoryDelegate(current));
        } catch (Exception e) {
            Log.w(TAG, "installFactory: " + context, e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        installFactory(activity);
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

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
