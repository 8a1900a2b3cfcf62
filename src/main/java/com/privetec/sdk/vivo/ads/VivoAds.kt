/*
 * Adapts the vivo ad SDK's rewarded video to the IAd interface. setup initializes the SDK once
 * with a media id from GlobalParameters, and preloadAd and showAd re-run that initialization
 * whenever it has not yet succeeded before loading. Each load builds a new rewarded video ad whose
 * listener either shows the ad when it is ready or reports a preload success, depending on a flag
 * fixed at load time. SDK callbacks become Bus events: preload success or failure, show failure,
 * and show status messages for start, click, reward and close. Errors from both initialization and
 * loading go through a single code-to-type mapping.
 */
package com.privetec.sdk.vivo.ads

import android.app.Activity
import android.app.Application
import android.content.Context

import com.privetec.sdk.combo.interfaces.IAd
import com.privetec.sdk.combo.model.ShowAdSuccessMessage
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.operation.AdError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.preloadAdFail
import com.privetec.sdk.combo.utils.preloadSuccess
import com.privetec.sdk.combo.utils.showAdFail
import com.privetec.sdk.combo.utils.showAdSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.vivo.mobilead.manager.VInitCallback
import com.vivo.mobilead.manager.VivoAdManager
import com.vivo.mobilead.model.VAdConfig
import com.vivo.mobilead.model.VCustomController
import com.vivo.mobilead.model.VLocation
import com.vivo.mobilead.unified.base.AdParams
import com.vivo.mobilead.unified.base.VivoAdError
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener

class VivoAds : IAd {

    /**
     * Prefix passed to every LogUtils call in this class.
     */
    private val tag = "VivoAds#"

    /**
     * Set at the start of preloadAd and showAd, before any load begins; onAdReady shows the ad on
     * this activity, so it is always the activity from the most recent call.
     */
    private lateinit var mActivity: Activity

    //激励视频广告对象
    private var mRewardVideoAd: UnifiedVivoRewardVideoAd? = null

    //SDK是否init成功
    private var isInitSuccess = false

    /**
     * The codes listed here are classified as placement id configuration errors by
     * convertAdErrorToInternalError.
     */
    companion object {
        //广告位Id错误集合
        private val CONFIG_ERRORS = listOf(
            4012, 402111, 4012000, 40120001, 40120002,
            40120003, 402118, 402131
        )
    }

    /**
     * Passes no callbacks, so an initialization failure here is only logged and leaves
     * isInitSuccess false, which makes the next preload or show retry.
     */
    override fun setup(context: Context, thinkingDataDistinctId: String) {
        LogUtils.d({ tag }) { "setup(...) called" }
        val application = context.applicationContext as Application
        init(application)
    }

    private fun init(
        application: Application,
        success: (() -> Unit)? = null,
        fail: ((VivoAdError) -> Unit)? = null
    ) {

        // Media id read from the global parameter key vivo_media_id.
        val appId = getMediaId()
        val adConfig = VAdConfig.Builder()
            .setMediaId(appId)
            .setDebug(false)
            .setCustomController(object : VCustomController() {
                override fun isCanUseLocation(): Boolean {
                    return false
                }

                override fun isCanPersonalRecommend(): Boolean {
                    return false
                }

                override fun getImei(): String? {
                    return null
                }

                override fun isCanUseApplist(): Boolean {
                    return false
                }

                override fun getLocation(): VLocation? {
                    return null
                }

                override fun isCanUsePhoneState(): Boolean {
                    return false
                }

                override fun isCanUseImsi(): Boolean {
                    return false
                }

                override fun isCanUseWriteExternal(): Boolean {
                    return true
                }
            })
            .build()
        // Both outcomes write isInitSuccess, so a later failed init clears an earlier success.
        VivoAdManager.getInstance().init(application, adConfig, object : VInitCallback {
            override fun suceess() {
                LogUtils.d({ tag }) { "init success" }
                isInitSuccess = true
                success?.invoke()
            }

            override fun failed(adError: VivoAdError) {
                LogUtils.i({ tag }) { "init fail called code ${adError.code}  message = ${adError.msg}" }
                isInitSuccess = false
                fail?.invoke(adError)
            }
        })
    }

    /**
     * Loads without showing; the result arrives later as Bus.preloadSuccess or Bus.preloadAdFail,
     * never as a return value.
     */
    override fun preloadAd(activity: Activity, adInfo: AdInfo) {
        // 设置全局 activity 对象
        mActivity = activity
        LogUtils.d({ tag }) { "preloadAd adInfo = $adInfo" }
        // When initialization has not succeeded, it is retried on every call, so repeated preloads
        // each start their own init.
        if (isInitSuccess) {
            LogUtils.i(tag, "init is success call loadAd")
            loadAd(activity, false, adInfo)
        } else {
            LogUtils.i(tag, "init is fail retry")
            val application = activity.application
            // A failed retry is reported as a preload failure, using the same error mapping as a
            // failed load.
            init(application, success = {
                LogUtils.i(tag, "init retry success call loadAd")
                loadAd(activity, false, adInfo)
            }, fail = { adError ->
                LogUtils.i(tag, "init retry fail :$adError")
                val internalError = convertAdErrorToInternalError(adError.code, adError.msg)
                Bus.preloadAdFail(internalError)
            })
        }
    }

    /**
     * Same flow as preloadAd but loads with isAutoShow true, so the ad plays as soon as it is
     * ready and every failure goes to Bus.showAdFail.
     */
    override fun showAd(activity: Activity, adInfo: AdInfo) {
        // 设置全局 activity 对象
        mActivity = activity
        LogUtils.d({ tag }) { "showAd adInfo = $adInfo" }
        if (isInitSuccess) {
            LogUtils.i(tag, "init is success call showAd")
            loadAd(activity, true, adInfo)
        } else {
            LogUtils.i(tag, "init is fail retry")
            val application = activity.application
            init(application, success = {
                LogUtils.i(tag, "init retry success call showAd")
                loadAd(activity, true, adInfo)
            }, fail = { adError ->
                LogUtils.i(tag, "init retry fail :$adError")
                val internalError = convertAdErrorToInternalError(adError.code, adError.msg)
                Bus.showAdFail(internalError)
            })
        }
    }

    /**
     * Every call creates a new ad object and overwrites mRewardVideoAd; the listener keeps its own
     * isAutoShow and adInfo.
     */
    private fun loadAd(activity: Activity, isAutoShow: Boolean, adInfo: AdInfo) {
        LogUtils.i({ tag }) { "loadAd(...) called" }
        // The external placement id is sent to the SDK, while Bus messages use adInfo.placementId.
        val unitId = adInfo.externalPlacementId
        val adParams =
            AdParams.Builder(unitId).build()
        mRewardVideoAd = UnifiedVivoRewardVideoAd(activity, adParams, RewardAdStatusAdapter(isAutoShow, adInfo))
        mRewardVideoAd?.loadAd()
    }


    /**
     * 回调方法
     */
    inner class RewardAdStatusAdapter(private val isAutoShow: Boolean, private val adInfo: AdInfo) :
        UnifiedVivoRewardVideoAdListener {
        override fun onAdReady() {
            LogUtils.i({ tag }) { "onAdReady(...) called" }
            // isAutoShow true comes from showAd, false from preloadAd.
            if (isAutoShow) {
                LogUtils.i({ tag }) { "showRewardAd..." }
                // Shows whichever ad mRewardVideoAd holds now, which is the one from the latest
                // load call.
                mRewardVideoAd?.showAd(mActivity)
            } else {
                Bus.preloadSuccess(adInfo.placementId)
            }
        }

        override fun onAdFailed(adError: VivoAdError) {
            LogUtils.i({ tag }) { "onAdFailed(...) called code ${adError.code}  message = ${adError.msg}" }
            val internalError = convertAdErrorToInternalError(adError.code, adError.msg)
            // The failure is sent to the channel of the call that started the load.
            if (isAutoShow) {
                Bus.showAdFail(internalError)
            } else {
                Bus.preloadAdFail(internalError)
            }
        }

        /**
         * Click, show, close and reward each go to Bus.showAdSuccess, each with its own
         * ShowAdStatus and the adInfo captured at load time.
         */
        override fun onAdClick() {
            LogUtils.i({ tag }) { "onAdClick(...) called" }
            Bus.showAdSuccess(ShowAdSuccessMessage(ShowAdStatus.CLICKED, adInfo))
        }

        override fun onAdShow() {
            LogUtils.i({ tag }) { "onAdShow(...) called" }
            Bus.showAdSuccess(ShowAdSuccessMessage(ShowAdStatus.START, adInfo))
        }

        override fun onAdClose() {
            LogUtils.i({ tag }) { "onAdClose(...) called" }
            Bus.showAdSuccess(ShowAdSuccessMessage(ShowAdStatus.CLOSED, adInfo))
        }

        override fun onRewardVerify() {
            LogUtils.i({ tag }) { "onRewardVerify(...) called" }
            Bus.showAdSuccess(ShowAdSuccessMessage(ShowAdStatus.REWARDED, adInfo))
        }
    }

    /**
     * 获取广告平台
     */
    override fun getAdPlatform(): String {
        // Platform name reported through IAd; error causes use vivo_ads instead.
        return "vivo"
    }

    private fun getMediaId(): String {
        return GlobalParameters.getStringValue("vivo_media_id")
    }

    /**
     * 转换为内部错误
     */
    private fun convertAdErrorToInternalError(
        code: Int,
        errorMsg: String = ""
    ): InternalError {
        // 广告位ID有误
        val isPlacementIdConfigError = CONFIG_ERRORS.contains(code)
        // 无广告
        val isNoAds = code == 4014 ||
                code == 40218 ||
                code == 40219 ||
                code == 402114 ||
                code == 402116
        //请求有误
        val isRequestError = code == 4015 ||
                code == 402117 ||
                (code in 40213..40216)
        // Branches are checked in order, and the code sets are disjoint as written. For example,
        // 40215 lies in 40213..40216 and gives REQUEST_ERROR, 40217 just past that range gives
        // REQUESTS_TOO_OFTEN, and an unlisted code such as 4013 gives UNKNOWN_ERROR.
        val errorType = when {
            isPlacementIdConfigError -> {
                AdError.ErrorType.PLACEMENT_ID_CONFIG_ERROR
            }
            isNoAds -> {
                AdError.ErrorType.NO_AD
            }
            code == 40217 -> {
                AdError.ErrorType.REQUESTS_TOO_OFTEN
            }
            isRequestError -> {
                AdError.ErrorType.REQUEST_ERROR
            }
            else -> {
                AdError.ErrorType.UNKNOWN_ERROR
            }
        }
        // The raw SDK code and message are kept as strings beside the mapped type.
        val cause = AdError(
            errorType = errorType,
            adPlatform = "vivo_ads",
            originErrCode = code.toString(),
            originErrMsg = errorMsg
        )
        // The SDK message also becomes the top-level error message; when no message is passed it
        // defaults to an empty string.
        return Errors.create(errorMsg, cause)
    }
}
