// Stand-in for the vivo sign-in/billing SDK (com.vivo.unionsdk), used because the real one can't be had here.
package com.vivo.unionsdk.open

/** Result of one payment; [transNo] is null unless the payment succeeded. */
data class OrderResultInfo(val transNo: String?, val cpOrderNo: String?)

fun interface VivoPayCallback {
    fun onVivoPayResult(resultCode: Int, resultInfo: OrderResultInfo)
}
