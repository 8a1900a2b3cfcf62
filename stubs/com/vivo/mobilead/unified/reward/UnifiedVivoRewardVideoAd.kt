// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.unified.reward

import android.app.Activity
import com.vivo.mobilead.unified.base.AdParams
import com.vivo.mobilead.unified.base.VivoAdError

/** All callbacks run synchronously on the calling thread. */
class UnifiedVivoRewardVideoAd(
    activity: Activity,
    val adParams: AdParams,
    private val listener: UnifiedVivoRewardVideoAdListener,
) {
    /** Reports onAdReady, or onAdFailed when a test set [loadErrorCode]. */
    fun loadAd() {
        lastLoadedPositionId = adParams.positionId
        val code = loadErrorCode
        if (code != null) {
            listener.onAdFailed(VivoAdError(code, "ad load failed (stand-in, code $code)"))
        } else {
            listener.onAdReady()
        }
    }

    /** Reports onAdShow, (onAdClick if [clickOnShow]), onRewardVerify, onAdClose. */
    fun showAd(activity: Activity) {
        listener.onAdShow()
        if (clickOnShow) listener.onAdClick()
        listener.onRewardVerify()
        listener.onAdClose()
    }

    companion object {
        /** Set by a test: the next loads fail with this code; null (default) means they succeed. */
        @Volatile @JvmStatic var loadErrorCode: Int? = null
        /** Set by a test: showAd also reports a click after onAdShow. */
        @Volatile @JvmStatic var clickOnShow: Boolean = false
        /** Position id of the last ad that was loaded. */
        @Volatile @JvmStatic var lastLoadedPositionId: String? = null
            private set

        @JvmStatic
        fun reset() {
            loadErrorCode = null
            clickOnShow = false
            lastLoadedPositionId = null
        }
    }
}
