/*
 * Lazily builds the sign-in failure log message from the error's string form.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.error.InternalError

/**
 * 登录错误回包日志
 */
internal class SignInFailMessage(private val error: InternalError) : () -> String {
    override fun invoke(): String {
        return "signIn fail = $error"
    }
}
