/*
 * Button handler for the anti-addiction kick-out dialog. A click posts KickOutMessage with
 * shouldExit true on the Bus.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.KickOutMessage
import com.privetec.sdk.combo.view.FangchenmiAlertDialog
import com.privetec.sdk.core.bus.Bus

/**
 * 防沉迷踢出：通知游戏退出
 */
internal object KickOutListener : FangchenmiAlertDialog.FangchenmiAlertDialogListener {
    override fun onClickListener() {
        Bus.post(KickOutMessage(true))
    }
}
