// Stand-in for the vivo sign-in/billing SDK (com.vivo.unionsdk), used because the real one can't be had here.
package com.vivo.unionsdk.open

/** A paid order the game may not have delivered yet. */
data class OrderResult(val transNo: String?)

fun interface MissOrderEventHandler {
    fun process(orderList: List<OrderResult?>?)
}
