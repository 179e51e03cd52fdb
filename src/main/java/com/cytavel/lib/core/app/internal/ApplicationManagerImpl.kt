/*
 * Tracks app state through activity lifecycle callbacks once init registers the singleton with the
 * Application. Created and destroyed activities update activityStack, and started and stopped
 * activities move a counter. Listeners hear only the moves from zero to one started activity and
 * back. init must run before restartApp, which uses the lateinit app.
 */
package com.cytavel.lib.core.app.internal

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.cytavel.lib.core.app.ActivityStack
import com.cytavel.lib.core.app.ApplicationManager
import com.cytavel.lib.core.app.debuggable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the activity lifecycle: every created activity is on [activityStack] until destroyed,
 * and the app is in the foreground while at least one activity is started.
 */
internal object ApplicationManagerImpl : ApplicationManager, Application.ActivityLifecycleCallbacks {

    private lateinit var app: Application

    /**
     * Counts started activities minus stopped ones. When A opens B, B starts before A stops, so
     * the count goes 1, 2, 1 and no background event fires.
     */
    private var startedCount = 0

    /**
     * Copy-on-write lets a listener unregister while a notification is being dispatched.
     */
    private val listeners = CopyOnWriteArrayList<ApplicationManager.OnAppStateChangedListener>()

    override val activityStack: ActivityStack = ActivityStackImpl()

    override val isForeground: Boolean
        get() = startedCount > 0

    override var isDebuggable: Boolean
        get() = debuggable
        set(value) {
            debuggable = value
        }

    /**
     * Call this once: a second registration would deliver each lifecycle event twice and double
     * the count.
     */
    fun init(app: Application) {
        this.app = app
        app.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Finishes every activity and starts the launch activity in a new task.
     */
    override fun restartApp() {
        activityStack.finishAll()
        // If the package has no launch intent, the activities stay finished and nothing is
        // started.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
        // NEW_TASK is required to start an activity from the Application context; CLEAR_TASK
        // starts the launch activity in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        app.startActivity(intent)
    }

    override fun registerAppStateChangedListener(listener: ApplicationManager.OnAppStateChangedListener) {
        listeners.add(listener)
    }

    override fun unregisterAppStateChangedListener(listener: ApplicationManager.OnAppStateChangedListener) {
        listeners.remove(listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStack.add(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // The prefix increment means listeners fire only on the first start.
        if (++startedCount == 1) listeners.forEach { it.onAppBecameForeground() }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) listeners.forEach { it.onAppBecameBackground() }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityStack.remove(activity)
    }
}
