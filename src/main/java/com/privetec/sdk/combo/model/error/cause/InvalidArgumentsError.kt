/*
 * Argument failure that keeps the argument's name and value; the message embeds both along with
 * the ErrorType.
 */
package com.privetec.sdk.combo.model.error.cause

/**
 * 参数错误
 */
class InvalidArgumentsError(
    val name: String,
    val value: String?,
    val type: ErrorType = ErrorType.INVALID_ARGUMENT
) : Exception("Invalid argument $name = $value ($type)") {
    enum class ErrorType {
        INVALID_ARGUMENT,
        INVALID_GIFT_CODE_URL
    }
}
