// Stand-in for the vivo sign-in/billing SDK (com.vivo.unionsdk), used because the real one can't be had here.
package com.vivo.unionsdk.open

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers synchronously from state a test (or an example) sets here; [reset] restores the
 * defaults and forgets every kept callback and record.
 */
object VivoUnionSDK {

    data class Account(val userName: String?, val openId: String?, val authToken: String?)

    // ---- set by a test ----
    /** Account reported by [login]; null means the user cancels the sign-in. */
    @Volatile var account: Account? = null
    /** True: [exit] confirms; false (default): it cancels. */
    @Volatile var exitConfirms: Boolean = false
    /** (isRealName, age) answered by [getRealNameInfo]; null means the lookup fails. */
    @Volatile var realNameInfo: Pair<Boolean, Int>? = null
    /** Code answered by [payV2] (0 success, -1 cancelled, -100 unknown, other failure); null means -1. */
    @Volatile var payResultCode: Int? = null
    /** Orders handed to the missed-order handler by [queryMissOrderResult]. */
    @Volatile var missedOrders: List<OrderResult?> = emptyList()

    // ---- recorded for a test ----
    @Volatile var privacyAgreed: Boolean = false
        private set
    @Volatile var accountCallback: VivoAccountCallback? = null
        private set
    @Volatile var missOrderEventHandler: MissOrderEventHandler? = null
        private set
    @Volatile var lastPayInfo: VivoPayInfo? = null
        private set
    /** transNo of the last successful payment. */
    @Volatile var lastTransNo: String? = null
        private set
    private val queried = CopyOnWriteArrayList<String>()
    private val reported = CopyOnWriteArrayList<Pair<List<String>, Boolean>>()
    val queriedOpenIds: List<String> get() = queried.toList()
    /** Each [reportOrderComplete] call as (transNos, missing). */
    val reportedOrders: List<Pair<List<String>, Boolean>> get() = reported.toList()

    private val transCounter = AtomicInteger()

    fun reset() {
        account = null
        exitConfirms = false
        realNameInfo = null
        payResultCode = null
        missedOrders = emptyList()
        privacyAgreed = false
        accountCallback = null
        missOrderEventHandler = null
        lastPayInfo = null
        lastTransNo = null
        queried.clear()
        reported.clear()
    }

    fun onPrivacyAgreed(context: Context) {
        privacyAgreed = true
    }

    fun registerAccountCallback(activity: Activity, callback: VivoAccountCallback) {
        accountCallback = callback
    }

    fun login(activity: Activity) {
        val callback = accountCallback ?: return
        val current = account
        if (current != null) {
            callback.onVivoAccountLogin(current.userName, current.openId, current.authToken)
        } else {
            callback.onVivoAccountLoginCancel()
        }
    }

    /** Test hook: reports a logout with [code] to the kept account callback. */
    fun logout(code: Int) {
        accountCallback?.onVivoAccountLogout(code)
    }

    fun exit(activity: Activity, callback: VivoExitCallback) {
        if (exitConfirms) callback.onExitConfirm() else callback.onExitCancel()
    }

    fun getRealNameInfo(activity: Activity, callback: VivoRealNameInfoCallback) {
        val info = realNameInfo
        if (info != null) {
            callback.onGetRealNameInfoSucc(info.first, info.second)
        } else {
            callback.onGetRealNameInfoFailed()
        }
    }

    fun payV2(activity: Activity, payInfo: VivoPayInfo, callback: VivoPayCallback) {
        lastPayInfo = payInfo
        val code = payResultCode ?: -1
        val transNo = if (code == 0) "T" + transCounter.incrementAndGet() else null
        if (transNo != null) lastTransNo = transNo
        callback.onVivoPayResult(code, OrderResultInfo(transNo, payInfo.cpOrderNo))
    }

    fun registerMissOrderEventHandler(context: Context, handler: MissOrderEventHandler) {
        missOrderEventHandler = handler
    }

    fun queryMissOrderResult(openId: String) {
        queried.add(openId)
        missOrderEventHandler?.process(missedOrders)
    }

    fun reportOrderComplete(transNos: List<String>, missing: Boolean) {
        reported.add(transNos.toList() to missing)
    }
}
