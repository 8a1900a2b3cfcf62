/*
 * Callback that, given the signed-in user, asks IdPManager to link the captured credential with
 * the second credential.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.User

/**
 * 绑定身份
 */
internal class LinkIdentityAction(
    private val credential: Credential,
    private val linkCredential: Credential
) : (User) -> Unit {
    override fun invoke(user: User) {
        IdPManager.linkIdentity(user, credential, linkCredential)
    }
}
