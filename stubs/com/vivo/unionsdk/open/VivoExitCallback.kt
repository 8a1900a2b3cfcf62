// Stand-in for the vivo sign-in/billing SDK (com.vivo.unionsdk), used because the real one can't be had here.
package com.vivo.unionsdk.open

interface VivoExitCallback {
    fun onExitCancel()
    fun onExitConfirm()
}
