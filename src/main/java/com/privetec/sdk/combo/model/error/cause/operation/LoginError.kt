/*
 * Login failure from an identity provider; when no message is given, the type's name, such as
 * "UNKNOWN", is used.
 */
package com.privetec.sdk.combo.model.error.cause.operation

/**
 * 身份提供方登录错误
 */
class LoginError(val type: ErrorType, message: String = type.name) : Exception(message) {
    enum class ErrorType {
        REAL_NAME_NOT_SUPPORT,
        CORE_SERVICE_CONNECTION_FAIL,
        ACCOUNT_INVALID,
        UNKNOWN
    }
}
