/*
 * Dialog left-button handler. It logs which provider's client error was acknowledged, then
 * constructs BackToLoginAction with the same activity.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.core.utils.LogUtils

/**
 * 客户端错误确认：返回登录
 */
internal class ClientErrorAcknowledgeAction(
    private val credential: Credential,
    private val activity: Activity
) : AlertDialog.AlertDialogLeftListener {
    override fun onLeftClickListener() {
        LogUtils.i(SignInFailLogTag) { "client error acknowledged, idp = ${credential.idp}" }
        BackToLoginAction(activity)
    }
}
