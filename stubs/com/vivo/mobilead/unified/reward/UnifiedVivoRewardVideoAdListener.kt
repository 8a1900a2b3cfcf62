// Stand-in for the vivo ads SDK (com.vivo.mobilead), used because the real one can't be had here.
package com.vivo.mobilead.unified.reward

import com.vivo.mobilead.unified.base.VivoAdError

interface UnifiedVivoRewardVideoAdListener {
    fun onAdReady()
    fun onAdFailed(adError: VivoAdError)
    fun onAdClick()
    fun onAdShow()
    fun onAdClose()
    fun onRewardVerify()
}
