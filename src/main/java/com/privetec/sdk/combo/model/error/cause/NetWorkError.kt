package com.privetec.sdk.combo.model.error.cause

/**
 * 网络错误：无网络或请求无应答
 */
class NetWorkError(val url: String? = null, cause: Throwable? = null) :
    Exception(if (url == null) "Network error" else "Network error: $url", cause)
