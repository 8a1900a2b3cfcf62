/*
 * Small helpers shared across the SDK for coroutines, dialogs, windows, activity launching and URL
 * encoding; several of them log or skip when an activity or handler is missing, instead of
 * crashing.
 */
package com.privetec.sdk.core.utils

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * 按 id 取应用 Context 的字符串
 */
fun getStringById(id: Int): String = ApplicationContextProvider.autoContext!!.getString(id)

/**
 * The block runs in the scope after the delay; cancelling the returned Job or the scope before
 * then skips it.
 */
fun CoroutineScope.postDelayed(delayMillis: Long, block: () -> Unit): Job = launch {
    delay(delayMillis)
    block()
}

/**
 * Activity 正在结束或已销毁时不显示
 */
fun Dialog.safelyShow() {
    // A dialog built on a non-Activity context has no activity to check, so it is always shown.
    val activity = context as? Activity
    // Showing a dialog on a finishing or destroyed activity throws a BadTokenException, so the
    // call returns here instead.
    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
    show()
}

@Suppress("DEPRECATION")
fun Window.hideNavigationBar() {
    // Immersive sticky hides the navigation bar and lets it come back briefly on a swipe;
    // layout-hide-navigation lays out content as if the bar were absent.
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
}

/**
 * 内容延伸到刘海区域
 */
fun Window.extendIntoNotchArea() {
    // layoutInDisplayCutoutMode exists from API 28, so older devices are left as they are.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        attributes = attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

/**
 * 没有 Activity 能处理 intent 时不崩溃
 */
fun Activity.startSafeActivity(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        LogUtils.e("startSafeActivity", "no activity for $intent")
    }
}

/**
 * 编码 URI 路径，保留斜杠
 */
fun String.uriEncode(): String = Uri.encode(this, "/")

/**
 * Uses form encoding: a space becomes "+" and a slash becomes "%2F", e.g. "a b/c" gives "a+b%2Fc".
 */
fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
