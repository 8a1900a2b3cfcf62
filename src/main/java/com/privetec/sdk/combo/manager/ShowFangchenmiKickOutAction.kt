package com.privetec.sdk.combo.manager

import android.app.Activity
import android.widget.TextView
import com.privetec.sdk.R
import com.privetec.sdk.combo.view.FangchenmiAlertDialog
import com.privetec.sdk.core.utils.safelyShow

/**
 * 防沉迷踢出弹窗
 */
internal object ShowFangchenmiKickOutAction : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // Kept in IdPManager so onDestroy can drop it; the countdown clicks the button itself.
        val dialog = FangchenmiAlertDialog(activity)
        dialog.findViewById<TextView>(R.id.combo_fangchenmi_tv_content)
            .setText(R.string.combo_fangchenmi_kick_out)
        IdPManager.fangchenmiDialog = dialog
        with(IdPManager) { dialog.setKickOut() }
        dialog.safelyShow()
    }
}
