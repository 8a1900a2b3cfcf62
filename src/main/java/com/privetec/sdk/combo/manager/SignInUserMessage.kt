/*
 * Lazily builds the sign-in success log message from the user's string form.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.User

/**
 * 登录成功回包日志
 */
internal class SignInUserMessage(private val user: User) : () -> String {
    override fun invoke(): String {
        return "signIn user = $user"
    }
}
