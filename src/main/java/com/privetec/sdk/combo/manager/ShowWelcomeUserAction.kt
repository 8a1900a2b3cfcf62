/*
 * Final step of a successful sign-in that greets the player with a toast. The login is completed
 * only after the toast is shown.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.R
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils

/**
 * 欢迎弹窗
 */
internal class ShowWelcomeUserAction(private val credential: Credential) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // Greets the signed-in user by external id, then finishes the login.
        LogUtils.i(SignInSuccessLogTag) { "welcome, idp = ${credential.idp}" }
        // If IdPManager has no user, the greeting is formatted with null in place of the external
        // id.
        ToastUtils.show(activity.getString(R.string.combo_welcome_user, IdPManager.getUser()?.externalId))
        IdPManager.loginSuccess()
    }
}
