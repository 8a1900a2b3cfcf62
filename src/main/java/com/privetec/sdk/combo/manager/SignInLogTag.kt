/*
 * Lazy tag supplier for sign-in logging; it always returns IdPManager.
 */
package com.privetec.sdk.combo.manager

/**
 * 登录
 */
internal object SignInLogTag : () -> String {
    override fun invoke(): String {
        return "IdPManager"
    }
}
