// Stand-in for the vivo sign-in/billing SDK (com.vivo.unionsdk), used because the real one can't be had here.
package com.vivo.unionsdk.open

interface VivoAccountCallback {
    fun onVivoAccountLogin(userName: String?, openId: String?, authToken: String?)
    fun onVivoAccountLogout(code: Int)
    fun onVivoAccountLoginCancel()
}
