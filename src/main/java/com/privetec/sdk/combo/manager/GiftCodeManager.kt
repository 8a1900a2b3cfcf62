/*
 * Redeems a gift code for the logged-in user in one of two ways: it sends a given code straight to
 * the server, or, when no code is given, it fetches a ticket, loads the gift-code web page with it
 * in a WebView, and opens GiftCodeActivity once that page has loaded. The public redeemGiftCode
 * checks for double clicks, network, login and the code's presence, then chooses the path.
 * Failures reach the caller through Callback. The WebView and the webViewLoadFailed flag live in
 * this singleton and are shared between the page-load callbacks and GiftCodeActivity.
 */
package com.privetec.sdk.combo.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.privetec.sdk.R
import com.privetec.sdk.api.model.options.RedeemGiftCodeOptions
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.model.RedeemGiftCodeEvent
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.configureCookies
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.utils.setupJavaScriptInterface
import com.privetec.sdk.combo.view.GiftCodeActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.startSafeActivity
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.NetworkUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.UIUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object GiftCodeManager {


    private const val tag = "GiftCodeManager#"
    /**
     * Read from GlobalParameters on every access, so a changed value is picked up on the next
     * call.
     */
    private val giftCodeUrl: String
        get() = GlobalParameters.getStringValue("game_gift_code_url")

    /**
     * Assigned only by initWebView, so reading it before the first openGiftCodeUrl throws; each
     * page open replaces it with a new instance.
     */
    lateinit var webView: WebView
        private set


    private var gameId: String? = null

    fun setup(activity: Activity, gameId: String) {
        this.gameId = gameId
    }

    /**
     * Set by a main-frame load error and read in onPageFinished, so a failed page never opens
     * GiftCodeActivity; reset before each load.
     */
    private var webViewLoadFailed = false
    private fun initWebView(activity: Activity) {
        webView = WebView(activity).apply {
            configureSettings()
            configureCookies()
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            WebView.setWebContentsDebuggingEnabled(false)
        }
        // The lambda posts RedeemGiftCodeEvent.Closed on Bus; setupJavaScriptInterface decides
        // when it runs.
        webView.setupJavaScriptInterface(activity) { Bus.post(RedeemGiftCodeEvent.Closed) }
    }

    @SuppressLint("StaticFieldLeak")
    fun redeemGiftCode(activity: Activity, options: RedeemGiftCodeOptions) {
        LogUtils.i(tag, "redeemGiftCode options = $options")
        // A rapid repeat tap returns silently, with no failure callback.
        if (UIUtils.isQuickDoubleClick()) {
            LogUtils.i(tag, "redeemGiftCode: Quick double click detected.")
            return
        }
        if (!NetworkUtils.isConnected(activity)) {
            val error = Errors.create(NetWorkError())
            ToastUtils.show(error.errorMsg)
            Callback.onRedeemGiftCodeFail(error)
            return
        }

        // A missing user and an empty token both end in the same login-required failure.
        val identityToken = IdPManager.getUser()?.identityToken
        if (identityToken.isNullOrEmpty()) {
            Callback.onRedeemGiftCodeFail(
                InternalError(getStringById(R.string.combo_login_required_error))
            )
            return
        }

        val giftCode = options.giftCode

        // A null or empty code selects the web ticket flow; otherwise the code is redeemed
        // directly with the role details.
        if (giftCode.isNullOrEmpty()) {
            createGiftCodeTicket(activity, options, identityToken)
        } else {
            redeemGiftCode(
                identityToken,
                giftCode,
                options.serverId,
                options.roleId,
                options.roleName
            )
        }
    }

    private fun createGiftCodeTicket(
        activity: Activity, options: RedeemGiftCodeOptions, identityToken: String
    ) {
        if (!URLUtil.isNetworkUrl(giftCodeUrl)) {
            val error = InvalidArgumentsError(
                name = "game_gift_code_url",
                value = giftCodeUrl,
                type = InvalidArgumentsError.ErrorType.INVALID_GIFT_CODE_URL
            )
            val combinedError = InternalError(error)
            Callback.onRedeemGiftCodeFail(combinedError)
            return
        }
        // Each call starts its own scope on the main dispatcher, so openGiftCodeUrl runs on the UI
        // thread; only InternalError becomes a failure callback.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val ticket = ComboClient.createGiftCodeTicket(
                    identityToken,
                    options.serverId,
                    options.roleId,
                    options.roleName
                )
                // 与 UI 相关的操作在主线程
                openGiftCodeUrl(activity, ticket, options)
            } catch (e: InternalError) {
                LogUtils.e(tag, "redeemGiftCode fail = $e")
                Callback.onRedeemGiftCodeFail(e)
            }
        }
    }

    private fun redeemGiftCode(
        identityToken: String,
        giftCode: String,
        serverId: Int,
        roleId: String,
        roleName: String,
    ) {
        LogUtils.i(
            tag,
            "redeemGiftCode request giftCode = $giftCode " +
                    "serverId = $serverId roleId = $roleId roleName = $roleName"
        )

        // Success is reported only after ComboClient.redeemGiftCode returns without throwing
        // InternalError.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                ComboClient.redeemGiftCode(
                    identityToken,
                    giftCode, serverId, roleId,
                    roleName
                )

                // 与 UI 相关的操作在主线程
                Callback.onRedeemGiftCode()
            } catch (e: InternalError) {
                LogUtils.e(tag, "redeemGiftCode fail = $e")
                Callback.onRedeemGiftCodeFail(e)
            }
        }

    }

    internal fun openGiftCodeUrl(
        activity: Activity, ticket: String, options: RedeemGiftCodeOptions
    ) {
        // The dialog is dismissed in onPageFinished, including when the load has failed.
        LoadingDialogUtil.show(500L)
        val targetUrl = buildUrl(ticket, options)
        LogUtils.i(tag, "loadPage options = $options \n  buildUrl = $targetUrl ")

        // A fresh WebView is built before the flag is reset and the client set, so no state from
        // an earlier load carries over.
        initWebView(activity)
        webViewLoadFailed = false
        // 设置网页加载完成的监听器
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.i(tag, "onPageFinished  $url")
                LoadingDialogUtil.dismiss()
                // onPageFinished can still fire after a main-frame error, so the flag keeps the
                // error page from being shown.
                if (webViewLoadFailed) {
                    LogUtils.i(tag, "webViewLoadFailed")
                    return
                }
                // 加载完成后再打开GiftCodeActivity
                val intent = Intent(activity, GiftCodeActivity::class.java).apply {
                    putExtra("url", url)
                    // A missing width or height defaults to 100 for the activity's size ratios.
                    putExtra("widthRatio", options.width ?: 100)
                    putExtra("heightRatio", options.height ?: 100)
                }
                activity.startSafeActivity(intent)
                // A plain client replaces this one after the first finished load, so later
                // navigations in the same WebView neither reopen GiftCodeActivity nor report
                // failures.
                webView.webViewClient = object : WebViewClient() {}
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.d(
                    tag,
                    "isForMainFrame = ${request?.isForMainFrame} \n requestUrl = ${request?.url} \n error = ${error?.errorCode}  ${error?.description} "
                )
                // Sub-frame errors such as a failed asset are ignored; a null request counts as a
                // main-frame error.
                if (request != null && !request.isForMainFrame) {
                    LogUtils.i(
                        tag, "SubFrame load error (ignorable): URL: ${
                            request.url?.host
                        }"
                    )
                    return
                }
                LogUtils.e(
                    tag, "onReceivedError = " + "code ${
                        error?.errorCode ?: -1
                    }" + " description ${
                        error?.description
                    }"
                )
                // The failure carries targetUrl, which includes the ticket query parameter.
                val internalError = InternalError(NetWorkError(url = targetUrl))
                Callback.onRedeemGiftCodeFail(internalError)
                webViewLoadFailed = true
            }
        }
        webView.loadUrl(targetUrl)
    }

    private fun buildUrl(ticket: String, options: RedeemGiftCodeOptions): String {
        return Uri.parse(giftCodeUrl).buildUpon()
            .appendQueryParameter("ticket", ticket).appendQueryParameter(
                "lang", LanguageManager.getLanguageCode()
            ).build().toString()
    }
}
