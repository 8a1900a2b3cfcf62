/*
 * Dialog left-button handler that runs whatever retry action the caller supplied.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.view.AlertDialog

/**
 * 服务端错误重试：执行调用方的重试动作
 */
internal class RetryServerAction(private val action: () -> Unit) : AlertDialog.AlertDialogLeftListener {
    override fun onLeftClickListener() {
        action()
    }
}
