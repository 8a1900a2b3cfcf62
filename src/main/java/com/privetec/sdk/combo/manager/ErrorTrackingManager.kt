/*
 * Logs captured exceptions tagged with the combo id from the last setUser call. Passing null
 * clears it, and before any setUser the id logs as null.
 */
package com.privetec.sdk.combo.manager

import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.core.utils.LogUtils

/**
 * 异常采集：记录到日志，带上当前用户
 */
object ErrorTrackingManager {
    private const val tag = "ErrorTracking"

    private var comboId: String? = null

    fun captureException(error: Throwable) {
        LogUtils.e(tag, "comboId = $comboId, ${error.stackTraceToString()}")
    }

    fun setUser(user: User?) {
        comboId = user?.comboId
        LogUtils.i(tag, "setUser comboId = $comboId")
    }
}
