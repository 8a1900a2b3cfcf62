/*
 * Turns an InternalError into the three strings handed to games and pages.
 */
package com.privetec.sdk.api.utils

import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.error.convert

/**
 * 交给游戏或页面的错误：error 为错误码，message 给用户看，detailMessage 给开发者看
 */
data class ConvertedError(val error: String, val message: String, val detailMessage: String)

/**
 * 服务端错误用其错误码，其余用原因的类名
 */
fun convertError(error: InternalError): ConvertedError {
    /**
     * Falls back to the simple class name of the cause, or of the error itself when it has no
     * cause. For example, a cause of InvalidArgumentsError gives the code InvalidArgumentsError.
     */
    val code = error.convert(ServerError::class.java)?.error
        ?: (error.cause ?: error).javaClass.simpleName
    return ConvertedError(code, error.errorMsg, error.cause?.toString() ?: error.toString())
}
