/*
 * Lazily builds the log message for a retried sign-in, embedding the error's string form.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.error.InternalError

/**
 * 重试登录
 */
internal class RetryErrorMessage(private val error: InternalError) : () -> String {
    override fun invoke(): String {
        return "serverError retry sign-in error = $error"
    }
}
