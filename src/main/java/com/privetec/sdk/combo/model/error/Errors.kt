/*
 * Factory shortcuts for InternalError, with or without a message alongside the cause.
 */
package com.privetec.sdk.combo.model.error

/**
 * InternalError 的构造入口
 */
object Errors {
    fun create(cause: Throwable): InternalError = InternalError(cause)

    fun create(msg: String, cause: Throwable): InternalError = InternalError(msg, cause)
}
