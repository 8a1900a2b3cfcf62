// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.unified.base

data class VivoAdError(val code: Int, val msg: String)
