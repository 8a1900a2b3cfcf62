// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.model

class VAdConfig private constructor(
    val mediaId: String?,
    val debug: Boolean,
    val customController: VCustomController?,
) {
    class Builder {
        private var mediaId: String? = null
        private var debug = false
        private var customController: VCustomController? = null

        fun setMediaId(mediaId: String?) = apply { this.mediaId = mediaId }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun setCustomController(controller: VCustomController?) = apply { customController = controller }
        fun build() = VAdConfig(mediaId, debug, customController)
    }

    override fun toString() = "VAdConfig(mediaId=$mediaId, debug=$debug)"
}
