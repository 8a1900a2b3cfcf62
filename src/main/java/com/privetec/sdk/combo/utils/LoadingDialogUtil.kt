/*
 * Shows one non-cancelable spinner dialog on the foreground activity after an optional delay, all
 * on the main looper. show and dismiss share the pending runnable and the single dialog field, so
 * each show replaces the previous one and dismiss cancels both.
 */
package com.privetec.sdk.combo.utils

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.safelyShow
import com.privetec.sdk.core.view.BaseDialog

/**
 * 在当前前台 Activity 上显示加载框
 */
object LoadingDialogUtil {
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: Dialog? = null

    /**
     * Runs on the main thread once the delay ends; with no foreground activity nothing is shown
     * and dialog stays null.
     */
    private val showRunnable = Runnable {
        val activity = ApplicationContextProvider.currentActivity ?: return@Runnable
        dialog = BaseDialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            // safelyShow skips activities that are finishing or destroyed, but the dialog is still
            // stored, and dismiss later skips it because isShowing is false.
            safelyShow()
        }
    }

    /**
     * delayMs 后显示；在此之前 dismiss 则不显示
     */
    fun show(delayMs: Long = 0) {
        // Clearing first keeps at most one pending show and one visible dialog, even when show is
        // called twice in a row.
        dismiss()
        handler.postDelayed(showRunnable, delayMs)
    }

    fun dismiss() {
        handler.removeCallbacks(showRunnable)
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
