/*
 * Keeps the application context and a weak reference to the last resumed activity, for code that
 * has no activity of its own, such as toasts and the loading dialog. setup must run first: it
 * stores both and registers this object for lifecycle callbacks, which then move the reference on
 * each resume and clear it when that activity is destroyed.
 */
package com.privetec.sdk.core.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * 保存应用 Context，并跟踪当前处于前台的 Activity
 */
object ApplicationContextProvider : Application.ActivityLifecycleCallbacks {
    /**
     * Stays null until setup runs; before then getStringById throws and ToastUtils shows nothing.
     */
    var autoContext: Context? = null
        private set

    private var resumedActivity: WeakReference<Activity>? = null

    /**
     * 当前前台的 Activity；游戏 Activity 在 setup 时记下，之后随生命周期更新
     */
    val currentActivity: Activity?
        get() = resumedActivity?.get()

    internal fun setup(activity: Activity) {
        // Registering only when the application context changes keeps repeated setup calls from
        // adding duplicate lifecycle callbacks.
        if (autoContext !== activity.applicationContext) {
            activity.application.registerActivityLifecycleCallbacks(this)
        }
        autoContext = activity.applicationContext
        // The game activity is already resumed when setup runs, so no callback would report it; it
        // is stored here by hand.
        resumedActivity = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // The activity is held weakly so it can still be collected; pausing does not clear it, so
        // currentActivity can be a paused activity.
        resumedActivity = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked activity clears the reference; destroying any other activity leaves it
        // alone.
        if (currentActivity === activity) resumedActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
