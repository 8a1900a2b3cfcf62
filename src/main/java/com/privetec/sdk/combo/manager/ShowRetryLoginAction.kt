/*
 * Activity-taking action that reports a login error in an alert. The error's message is the dialog
 * text. A single left button, coloured and labelled from SDK resources, constructs
 * BackToLoginAction.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.R
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.core.utils.safelyShow

/**
 * 重新登录弹窗
 */
internal class ShowRetryLoginAction(private val error: InternalError) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // The only button goes back to login on the same activity.
        AlertDialog(activity)
            .setContentText(error.errorMsg)
            .setLeftButtonText(
                R.color.combo_blue_color,
                activity.getString(R.string.combo_retry_login_button),
                object : AlertDialog.AlertDialogLeftListener {
                    override fun onLeftClickListener() = BackToLoginAction(activity)
                }
            ).safelyShow()
    }
}
