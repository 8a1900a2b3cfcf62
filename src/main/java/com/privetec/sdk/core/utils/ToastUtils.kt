/*
 * Shows short or long toasts on the application context.
 */
package com.privetec.sdk.core.utils

import android.widget.Toast

/**
 * 在应用 Context 上显示 Toast
 */
object ToastUtils {
    fun show(msg: String) = show(msg, Toast.LENGTH_SHORT)

    fun showLong(msg: String) = show(msg, Toast.LENGTH_LONG)

    fun showLong(resId: Int) = showLong(getStringById(resId))

    private fun show(msg: String, duration: Int) {
        // Before ApplicationContextProvider.setup the toast is skipped without a sound;
        // showLong(resId) instead goes through getStringById, which throws on a null context.
        ApplicationContextProvider.autoContext?.let { Toast.makeText(it, msg, duration).show() }
    }
}
