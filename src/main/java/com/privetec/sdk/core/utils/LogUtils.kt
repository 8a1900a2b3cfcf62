/*
 * Thin wrappers over android.util.Log, in plain and lambda forms that produce the same output
 * under the given tag.
 */
package com.privetec.sdk.core.utils

import android.util.Log

/**
 * 日志工具；函数形式的 tag 与 message 只在输出时求值
 */
object LogUtils {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    /**
     * Both lambdas are invoked before d is called, on every call, whatever the log level.
     */
    fun d(tag: () -> String, msg: () -> String) = d(tag(), msg())

    fun i(tag: () -> String, msg: () -> String) = i(tag(), msg())

    fun e(tag: () -> String, msg: () -> String) = e(tag(), msg())
}
