/*
 * Shows a server error message in an alert dialog whose single blue retry button runs the given
 * action through RetryServerAction.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.R
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.safelyShow

/**
 * 服务端错误提示
 */
internal class ShowServerErrorDialog(private val msg: String, private val action: () -> Unit) :
    (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // The retry label comes from getStringById rather than from the activity.
        val dialog = AlertDialog(activity)
            .setContentText(msg)
            .setLeftButtonText(
                R.color.combo_blue_color,
                getStringById(R.string.combo_retry_button),
                RetryServerAction(action)
            )
        dialog.safelyShow()
    }
}
