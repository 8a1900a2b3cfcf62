/*
 * Ad plug-in contract that ComboSDK drives through setup, preloadAd and showAd.
 */
package com.privetec.sdk.combo.interfaces

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.model.ad.AdInfo

/**
 * 广告插件；结果经 Bus 发出
 */
interface IAd {
    /**
     * Called once from ComboSDK.setup.
     */
    fun setup(context: Context, thinkingDataDistinctId: String)

    fun preloadAd(activity: Activity, adInfo: AdInfo)

    fun showAd(activity: Activity, adInfo: AdInfo)

    fun getAdPlatform(): String
}
