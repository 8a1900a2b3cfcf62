/*
 * Lazy tag supplier for sign-in success logs; it always returns IdPManager.
 */
package com.privetec.sdk.combo.manager

/**
 * 登录成功回包日志
 */
internal object SignInSuccessLogTag : () -> String {
    override fun invoke(): String {
        return "IdPManager"
    }
}
