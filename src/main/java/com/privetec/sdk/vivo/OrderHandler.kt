/*
 * Connects this SDK to the vivo union SDK's missed-order flow: it registers a callback, starts
 * missed-order queries for an account, and reports finished orders. The callback collects usable
 * transaction numbers and reports them as missing on an IO coroutine, while the current order is
 * reported as not missing on the caller's thread. Every vivo call catches and prints any Throwable
 * instead of passing it on.
 */
package com.privetec.sdk.vivo

import android.content.Context
import com.privetec.sdk.core.utils.LogUtils
import com.vivo.unionsdk.open.MissOrderEventHandler
import com.vivo.unionsdk.open.VivoUnionSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object OrderHandler {
    private const val tag = "ViOrderHandler# "

    /**
     * A single handler instance is created with the object and handed to vivo on every
     * registration call.
     */
    private val missOrderEventHandler =
        MissOrderEventHandler { orderList ->
            try {
                LogUtils.d({ tag }, { "MissOrderEventHandler Callback: $orderList" })
                if (!orderList.isNullOrEmpty()) {
                    val missingOrderList = arrayListOf<String>()
                    for (order in orderList) {
                        // Null orders, null transNo and blank transNo are dropped, so ["A1", "",
                        // null] yields ["A1"].
                        order?.transNo?.let {
                            if (it.isNotBlank()) {
                                missingOrderList.add(it)
                            }
                        }
                    }
                    // If no usable number remains, nothing is reported and no coroutine is
                    // started.
                    if (missingOrderList.isNotEmpty()) {
                        CoroutineScope(Dispatchers.IO).launch {
                            reportOrderComplete(missingOrderList, true)
                        }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

    /**
     * 注册订单结果处理器
     */
    fun registerOrderEventHandler(context: Context) {
        try {
            LogUtils.d({ tag }, { "registerOrderEventHandler(...) called" })
            VivoUnionSDK.registerMissOrderEventHandler(context, missOrderEventHandler)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * 异步查询确认、处理可能遗漏的订单
     */
    fun queryAndProcessAsync(accountOpenId: String?) {
        // A null or blank id returns silently, with no log and no query.
        if (!accountOpenId.isNullOrBlank()) {
            LogUtils.d({ tag }, { "queryAndProcessAsync(...) called" })
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    VivoUnionSDK.queryMissOrderResult(accountOpenId)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    /**
     * 上报当前支付订单结果
     */
    fun reportCurrentOrderComplete(transNo: String?) {
        LogUtils.d({ tag }, { "reportCurrentOrderComplete, transNo = $transNo" })
        if (!transNo.isNullOrBlank()) {
            // Runs synchronously on the calling thread, unlike the missed-order report.
            reportOrderComplete(listOf(transNo), false)
        }
    }

    /**
     * 上报订单结果
     */
    private fun reportOrderComplete(orderResultList: List<String>, missing: Boolean) {
        LogUtils.d({ tag }, { "reportOrderComplete, [ $orderResultList , $missing ]" })
        try {
            VivoUnionSDK.reportOrderComplete(orderResultList, missing)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
