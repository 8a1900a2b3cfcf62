/*
 * Base for SDK activities, with a helper that asks the window for the display mode with the
 * highest refresh rate.
 */
package com.privetec.sdk.core.view

import android.app.Activity
import android.os.Build

/**
 * SDK 页面基类
 */
open class BaseActivity : Activity() {
    /**
     * 使用屏幕支持的最高刷新率
     */
    protected fun setMaxRefreshRate() {
        // Display modes and preferredDisplayModeId arrive in API 23, so older devices keep their
        // default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        @Suppress("DEPRECATION")
        val mode = windowManager.defaultDisplay.supportedModes?.maxByOrNull { it.refreshRate } ?: return
        window.attributes = window.attributes.apply { preferredDisplayModeId = mode.modeId }
    }
}
