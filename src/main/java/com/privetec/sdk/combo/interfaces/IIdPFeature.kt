/*
 * Extra identity-plug-in abilities beside IIdP: disabling login and linking a credential.
 */
package com.privetec.sdk.combo.interfaces

import com.privetec.sdk.combo.model.account.Credential

/**
 * 身份提供方的附加功能
 */
interface IIdPFeature {
    /**
     * @return 是否已禁用登录
     */
    fun disableLogin(): Boolean

    fun linkAccount(credential: Credential)
}
