/*
 * Links a second credential to the signed-in user on the Combo server. On success it completes
 * sign-in with the original credential; on failure it hands the error to
 * IdPManager.linkIdentityFail.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.core.utils.LogUtils
import kotlinx.coroutines.CoroutineScope

/**
 * 把 linkCredential 关联到已登录的 user
 */
internal suspend fun CoroutineScope.performLinkIdentity(
    user: User,
    linkCredential: Credential,
    credential: Credential
) {
    try {
        // Authorised with the signed-in user's identity token.
        ComboClient.linkIdentity(user.identityToken, linkCredential)
        // The loading dialog is dismissed on both outcomes before the next step.
        LoadingDialogUtil.dismiss()
        LogUtils.d(SignInSuccessLogTag) { "linkIdentity idp = ${linkCredential.idp}" }
        IdPManager.signInSuccess(credential)
    } catch (error: InternalError) {
        LoadingDialogUtil.dismiss()
        LogUtils.d(SignInFailLogTag, SignInFailMessage(error))
        // Both credentials are passed on so a retry can repeat the same link.
        IdPManager.linkIdentityFail(user, error, credential, linkCredential)
    }
}
