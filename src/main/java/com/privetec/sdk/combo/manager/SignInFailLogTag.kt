/*
 * Lazy tag supplier for sign-in failure logs; it always returns IdPManager.
 */
package com.privetec.sdk.combo.manager

/**
 * 登录错误回包日志
 */
internal object SignInFailLogTag : () -> String {
    override fun invoke(): String {
        return "IdPManager"
    }
}
