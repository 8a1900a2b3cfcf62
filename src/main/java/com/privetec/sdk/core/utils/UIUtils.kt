/*
 * Debounces taps with one timestamp shared by all callers, so a press in one view can mark a press
 * in another view as quick.
 */
package com.privetec.sdk.core.utils

import android.os.SystemClock

/**
 * 界面工具
 */
object UIUtils {
    private const val QUICK_CLICK_INTERVAL = 500L
    /**
     * Starting at -500 makes the first call count as slow: at uptime 0 the difference is exactly
     * 500, which is not below the interval.
     */
    private var lastClickTime = -QUICK_CLICK_INTERVAL

    /**
     * 距上次调用不足 500 ms 时返回 true
     */
    fun isQuickDoubleClick(): Boolean {
        val now = SystemClock.uptimeMillis()
        val isQuick = now - lastClickTime < QUICK_CLICK_INTERVAL
        // The timestamp moves even on quick calls, so taps every 400 ms keep returning true; calls
        // at 1000 and 1300 return false and then true.
        lastClickTime = now
        return isQuick
    }
}
