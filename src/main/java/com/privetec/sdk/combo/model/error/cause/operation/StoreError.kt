/*
 * Store purchase failure tied to the Order it was for; its message names the store, the code and
 * the order id.
 */
package com.privetec.sdk.combo.model.error.cause.operation

import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.payment.Order

/**
 * 商店支付错误：store 为商店名，code 为商店返回码
 */
class StoreError(val order: Order, val store: String, val code: String) :
    Exception("$store purchase failed, code = $code, order = ${order.orderId}") {
    /**
     * errorMsg becomes this exception's message, because the single-argument InternalError
     * constructor takes its text from the cause.
     */
    fun convertInternalError(): InternalError = InternalError(this)
}
