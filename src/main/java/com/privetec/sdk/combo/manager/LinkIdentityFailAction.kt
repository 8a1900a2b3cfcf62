/*
 * Retry callback that keeps the user and both credentials, so invoking it repeats
 * IdPManager.linkIdentity with the same arguments.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.User

/**
 * 关联账号失败后重试
 */
internal class LinkIdentityFailAction(
    private val user: User,
    private val credential: Credential,
    private val linkCredential: Credential
) : () -> Unit {
    override fun invoke() {
        IdPManager.linkIdentity(user, credential, linkCredential)
    }
}
