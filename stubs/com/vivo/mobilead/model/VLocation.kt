// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.model

data class VLocation(val longitude: Double, val latitude: Double)
