/*
 * Shows the client error's message in an alert dialog with a single blue acknowledge button.
 * Pressing it passes the same credential and activity to ClientErrorAcknowledgeAction.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.R
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.core.utils.safelyShow

/**
 * 错误提示对话框
 */
internal class ShowClientErrorDialog(
    private val error: InternalError,
    private val credential: Credential
) : (Activity) -> Unit {

    /**
     * 显示错误提示
     */
    override fun invoke(activity: Activity) {
        // The activity both hosts the dialog and supplies the button label string.
        AlertDialog(activity)
            .setContentText(error.errorMsg)
            .setLeftButtonText(
                R.color.combo_blue_color,
                activity.getString(R.string.combo_acknowledge_button),
                ClientErrorAcknowledgeAction(credential, activity)
            ).safelyShow()
    }
}
