/*
 * Locks an SDK activity to the orientation family the app currently shows, while still letting the
 * sensor flip it within that family.
 */
package com.privetec.sdk.combo.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

/**
 * SDK 页面跟随游戏的横竖屏方向
 */
object GameOrientationUtil {
    fun setRequestedOrientation(activity: Activity) {
        // Reads the current resource configuration, so the game's orientation must already be
        // applied; anything other than landscape, including undefined, picks portrait, and the
        // sensor variants allow both sides of the chosen family.
        activity.requestedOrientation =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
    }
}
