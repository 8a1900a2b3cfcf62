/*
 * Coroutine step of sign-in. It asks ComboClient whether the idp and externalId pair is already
 * known. It then either signs in with the credential or starts account linking for it.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.core.utils.LogUtils
import kotlinx.coroutines.CoroutineScope

/**
 * 查询账号关联信息：已存在则直接登录，否则走关联流程；查询失败时以登录失败通知游戏
 */
internal suspend fun CoroutineScope.checkIdentityExists(
    idp: String,
    externalId: String,
    credential: Credential
) {
    // The loading dialog is dismissed first on both the success and failure paths, so neither
    // branch leaves it on screen.
    try {
        val exists = ComboClient.identityExists(idp, externalId)
        LoadingDialogUtil.dismiss()
        LogUtils.d(SignInLogTag) { "identityExists idp = $idp exists = $exists" }
        if (exists) {
            IdPManager.signIn(credential, SignInSuccessAction(credential))
        } else {
            IdPManager.linkAccount(credential)
        }
    } catch (error: InternalError) {
        LoadingDialogUtil.dismiss()
        LogUtils.d(SignInFailLogTag, SignInFailMessage(error))
        // Only InternalError is caught here. The game learns of the failure through onLoginFail.
        Callback.onLoginFail(error)
    }
}
