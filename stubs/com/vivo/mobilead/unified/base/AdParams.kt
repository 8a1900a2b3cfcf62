// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.unified.base

class AdParams private constructor(val positionId: String?) {
    class Builder(private val positionId: String?) {
        fun build() = AdParams(positionId)
    }

    override fun toString() = "AdParams(positionId=$positionId)"
}
