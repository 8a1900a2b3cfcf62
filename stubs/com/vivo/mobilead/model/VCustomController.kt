// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.model

/** Privacy switches the app hands to the ads SDK; callers override what they restrict. */
abstract class VCustomController {
    open fun isCanUseLocation(): Boolean = true
    open fun getLocation(): VLocation? = null
    open fun isCanPersonalRecommend(): Boolean = true
    open fun getImei(): String? = null
    open fun isCanUseApplist(): Boolean = true
    open fun isCanUsePhoneState(): Boolean = true
    open fun isCanUseImsi(): Boolean = true
    open fun isCanUseWriteExternal(): Boolean = true
}
