/*
 * Wraps SDK failures in one exception type: errorMsg is the text shown to players, and the cause,
 * searched by convert, tells which kind of failure it was.
 */
package com.privetec.sdk.combo.model.error

/**
 * SDK 内部错误；errorMsg 为展示给用户的信息，cause 为具体原因
 */
class InternalError : Exception {
    val errorMsg: String

    constructor(errorMsg: String) : super(errorMsg) {
        this.errorMsg = errorMsg
    }

    /**
     * Without a message, the cause's simple class name is used, so InternalError(Exception()) has
     * errorMsg "Exception".
     */
    constructor(cause: Throwable) : this(cause.message ?: cause.javaClass.simpleName, cause)

    constructor(errorMsg: String, cause: Throwable) : super(errorMsg, cause) {
        this.errorMsg = errorMsg
    }
}

/**
 * 在 cause 链中查找指定类型的原因，没有则返回 null
 */
fun <T : Throwable> InternalError.convert(type: Class<T>): T? =
    generateSequence(cause) { it.cause.takeIf { next -> next !== it } }
        .firstOrNull { type.isInstance(it) }
        ?.let { type.cast(it) }
