// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.manager

import com.vivo.mobilead.unified.base.VivoAdError

interface VInitCallback {
    fun suceess()
    fun failed(adError: VivoAdError)
}
