/*
 * Retry callback that logs the earlier error and then signs in again with the same credential. A
 * successful retry is routed to IdPManager.signInSuccess through a fresh SignInSuccessAction.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.core.utils.LogUtils

/**
 * 重试登录
 */
internal class RetrySignInAction(
    private val credential: Credential,
    private val error: InternalError
) : () -> Unit {
    override fun invoke() {
        LogUtils.i(RetryLogTag, RetryErrorMessage(error))
        IdPManager.signIn(credential, SignInSuccessAction(credential))
    }
}
