/*
 * Shows the anti-addiction tip dialog for a user. Clicking its acknowledge button passes that same
 * user to the success action the action was built with.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.view.FangchenmiAlertDialog
import com.privetec.sdk.core.utils.safelyShow

/**
 * 防沉迷提示弹窗
 */
internal class ShowFangchenmiTipAction(
    private val successAction: (User) -> Unit,
    private val user: User
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // The login goes on only once the player acknowledges the tip.
        FangchenmiAlertDialog(activity)
            .setKnowBtnClickListener(object : FangchenmiAlertDialog.FangchenmiAlertDialogListener {
                override fun onClickListener() = successAction(user)
            }).safelyShow()
    }
}
