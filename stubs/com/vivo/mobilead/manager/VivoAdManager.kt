// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.manager

import android.app.Application
import com.vivo.mobilead.model.VAdConfig
import com.vivo.mobilead.unified.base.VivoAdError

class VivoAdManager private constructor() {

    /** Fails synchronously on a blank media id, else succeeds synchronously. */
    fun init(application: Application, config: VAdConfig, callback: VInitCallback) {
        if (config.mediaId.isNullOrBlank()) {
            callback.failed(VivoAdError(INIT_ERROR_CODE, "media id is blank"))
        } else {
            callback.suceess()
        }
    }

    companion object {
        /** Code of the stand-in's blank-media-id failure (a configuration error). */
        const val INIT_ERROR_CODE = 4012

        private val instance = VivoAdManager()

        @JvmStatic
        fun getInstance(): VivoAdManager = instance
    }
}
