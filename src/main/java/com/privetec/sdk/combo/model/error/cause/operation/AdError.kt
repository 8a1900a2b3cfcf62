/*
 * Ad failure from one ad platform, keeping the platform's own code and text next to a shared
 * ErrorType that callers can branch on.
 */
package com.privetec.sdk.combo.model.error.cause.operation

/**
 * 广告平台错误
 */
class AdError(
    val errorType: ErrorType,
    val adPlatform: String,
    val originErrCode: String,
    val originErrMsg: String
) : Exception("$adPlatform $errorType: $originErrCode $originErrMsg") {
    enum class ErrorType {
        PLACEMENT_ID_CONFIG_ERROR,
        NO_AD,
        REQUESTS_TOO_OFTEN,
        REQUEST_ERROR,
        UNKNOWN_ERROR
    }
}
