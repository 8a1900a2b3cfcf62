package com.privetec.sdk.combo.model.error.cause

/**
 * Combo 服务端错误：HTTP 状态码、服务端错误码与信息
 */
class ServerError(val statusCode: Int, val error: String, message: String) : Exception(message)
