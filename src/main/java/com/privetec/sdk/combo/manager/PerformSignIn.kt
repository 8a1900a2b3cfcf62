/*
 * Signs in with a credential through ComboClient, records the returned user in IdPManager and in
 * push data, and reports completion. It then runs the success path and arms or clears the timed
 * kick-out. InternalError failures are logged and reported through completion and then signInFail.
 * Other exceptions propagate to the caller.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.utils.LogUtils
import kotlinx.coroutines.CoroutineScope

/**
 * 登录
 */
internal suspend fun CoroutineScope.performSignIn(
    credential: Credential,
    successAction: (User) -> Unit
) {
    try {
        val user = ComboClient.signIn(credential)
        LogUtils.d(SignInSuccessLogTag, SignInUserMessage(user))
        // IdPManager.user is set before any completion or success callback runs.
        IdPManager.user = user
        PushManager.setPushData(user)
        IdPManager.signInCompletion(true, credential)
        // Only a PrivetecCredential sign-in with a fangchenmiTtl gets the tip dialog, which receives
        // successAction; every other case calls successAction directly.
        if (user.fangchenmiTtl != null) {
            if (credential is PrivetecCredential) {
                IdPManager.showFangchenmiTipDialog(successAction, user)
            } else {
                successAction(user)
            }
        } else {
            successAction(user)
        }
        // fangchenmiTtl is in seconds: a value of 600 posts kickOutRunnable after 600000 ms. With
        // no TTL, any pending kick-out is removed.
        user.fangchenmiTtl?.let {
            IdPManager.handler.postDelayed(IdPManager.kickOutRunnable, it * 1000L)
        } ?: IdPManager.handler.removeCallbacks(IdPManager.kickOutRunnable)
    } catch (error: InternalError) {
        LogUtils.d(SignInFailLogTag, SignInFailMessage(error))
        IdPManager.signInCompletion(false, credential, error)
        IdPManager.signInFail(error, credential)
    }
}
