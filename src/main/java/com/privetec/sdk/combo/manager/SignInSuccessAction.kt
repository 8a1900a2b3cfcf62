/*
 * Success callback that ignores the signed-in User and forwards only the captured credential to
 * IdPManager.signInSuccess.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.User

/**
 * 登录成功
 */
internal class SignInSuccessAction(
    private val credential: Credential
) : (User) -> Unit {
    override fun invoke(it: User) {
        IdPManager.signInSuccess(credential)
    }
}
