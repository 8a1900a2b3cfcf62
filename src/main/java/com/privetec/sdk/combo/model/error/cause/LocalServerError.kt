package com.privetec.sdk.combo.model.error.cause

/**
 * 本地资源服务错误
 */
class LocalServerError(msg: String, e: Throwable) : Exception(msg, e)
