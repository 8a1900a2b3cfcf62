/*
 * Builds the global-mode login picker on each show, adding buttons into the layout's button
 * container, and keeps the open dialog in a field so that a later show or any button press closes
 * it first. A last-credential button signs in directly through IdPManager.signIn, while each IdP
 * button starts that provider's login through IdPManager.login.
 */
package com.privetec.sdk.combo.view

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import com.privetec.sdk.R
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.manager.SignInSuccessAction
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.IdP
import com.privetec.sdk.core.utils.safelyShow
import com.privetec.sdk.core.view.BaseDialog

/**
 * 国际模式的登录方式选择弹窗：每个已加载的 IdP 一个按钮；有上次的凭证时，多一个用它登录的按钮
 */
@SuppressLint("StaticFieldLeak")
object GlobalLoginDialog {
    /**
     * Holds the activity-bound dialog between show and dismiss; dismiss sets it back to null.
     */
    private var dialog: BaseDialog? = null

    fun show(activity: Activity, credential: Credential? = null) {
        dismiss()
        val dialog = BaseDialog(activity)
        dialog.setContentView(R.layout.combo_global_login_layout)
        dialog.setCancelable(false)
        val buttons = dialog.findViewById<LinearLayout>(R.id.combo_global_login_buttons)
        // This button is added before the IdP buttons, so it sits first in the container; its
        // label puts the credential's idp into combo_login_last_button.
        credential?.let {
            buttons.addView(Button(activity).apply {
                text = activity.getString(R.string.combo_login_last_button, it.idp)
                setOnClickListener { _ ->
                    dismiss()
                    IdPManager.signIn(it, SignInSuccessAction(it))
                }
            })
        }
        // Buttons follow the declaration order of IdP and skip providers that IdPManager reports
        // as unavailable; with only vivo loaded and no credential, the container holds one button.
        IdP.values().filter { IdPManager.isIdpAvailable(it) }.forEach { idp ->
            buttons.addView(Button(activity).apply {
                text = idp.domain
                setOnClickListener {
                    dismiss()
                    IdPManager.login(idp)
                }
            })
        }
        this.dialog = dialog
        // If the activity is finishing, nothing is shown, but the field keeps the dialog until the
        // next dismiss.
        dialog.safelyShow()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
