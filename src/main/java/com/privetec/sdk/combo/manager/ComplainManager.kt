/*
 * Opens a complaint web page for the logged-in user. complain checks connectivity, the configured
 * URL, double taps and the user's identity token. On the main thread it then asks ComboClient for
 * a ticket and builds the page URL from it. loadComplainPage loads that URL in a WebView that is
 * not on screen, and starts ComplainActivity only once the main frame finishes without error.
 * Every failure is reported through Callback.onComplainFail. setup must store gameId before any
 * page URL is built, and the single WebView is shared state that each new complaint replaces.
 */
package com.privetec.sdk.combo.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.privetec.sdk.R
import com.privetec.sdk.api.model.options.ComplainOptions
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.model.ComplainEvent
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.configureCookies
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.utils.setupJavaScriptInterface
import com.privetec.sdk.combo.view.ComplainActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.NetworkUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.startSafeActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The object keeps a WebView built from an Activity, which lint reports as a static leak;
 * initWebView destroys the previous WebView before creating the next.
 */
@SuppressLint("StaticFieldLeak")
object ComplainManager {
    private const val tag = "ComplainManager#"

    /**
     * Read from GlobalParameters on every access, so a changed setting applies to the next
     * complaint; complain accepts it only if URLUtil.isNetworkUrl (http or https) passes.
     */
    private val complainUrl: String
        get() = GlobalParameters.getStringValue("game_complain_url")

    /**
     * Calling getWebView before the first loadComplainPage throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView // 声明成员变量

    /**
     * Only gameId is stored; activity is unused. buildComplainUrl reads the lateinit gameId, so a
     * complaint made before setup throws.
     */
    fun setup(activity: Activity, gameId: String) {
        this.gameId = gameId
    }

    // 初始化 WebView
    private fun initWebView(activity: Activity) {
        // The WebView of an earlier complaint is released before the new one replaces it.
        if (::webView.isInitialized) webView.destroy()
        webView = WebView(activity)
        webView.configureSettings()
        webView.configureCookies()
        //硬件加速
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        // This is a static switch, so it affects every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        // The page's close action posts ComplainEvent.Closed on the Bus first, then calls
        // Callback.onComplain.
        webView.setupJavaScriptInterface(activity) {
            LogUtils.i(tag, "closeAction")
            Bus.post(ComplainEvent.Closed)
            Callback.onComplain()
        }
    }

    // 对外提供 webView 的访问
    fun getWebView(): WebView {
        return webView
    }

    /**
     * Checks run in this order: network, URL, double tap, token. Errors from the first two are
     * still reported on a quick second tap, because the debounce comes after them.
     */
    fun complain(activity: Activity, options: ComplainOptions) {
        LogUtils.i(tag, "complain options = $options")
        if (!NetworkUtils.isConnected(activity)) {
            val e = Errors.create(NetWorkError())
            ToastUtils.show(e.errorMsg)
            Callback.onComplainFail(e)
            return
        }
        if (!URLUtil.isNetworkUrl(complainUrl)) {
            val error = getStringById(R.string.combo_complain_url_error)
            ToastUtils.showLong(error)
            val e = InternalError(error)
            Callback.onComplainFail(e)
            return
        }
        // 分离防抖逻辑
        if (UIUtils.isQuickDoubleClick()) {
            LogUtils.i(tag, "complain: Quick double click detected.")
            return
        }

        val user: User? = IdPManager.getUser()
        val identityToken: String? = user?.identityToken
        // An empty token is refused the same way as a missing user or a null token.
        if (identityToken == null || identityToken.isEmpty()) {
            val e = InternalError(getStringById(R.string.combo_login_required_error))
            Callback.onComplainFail(e)
            return
        }

        // Dispatchers.Main keeps loadComplainPage on the UI thread, which WebView needs. Only
        // InternalError is caught and reported here.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val ticket: String? = ComboClient.createComplainTicket(
                    identityToken,
                    options.targetType,
                    options.targetId,
                    options.targetName,
                    options.serverId,
                    options.roleId,
                    options.roleName
                )
                loadComplainPage(activity, ticket, options)
            } catch (e: InternalError) {
                LogUtils.e(tag, "createComplainTicket fail = $e")
                Callback.onComplainFail(e)
            }
        }
    }

    private fun loadComplainPage(activity: Activity, ticket: String?, options: ComplainOptions) {
        // 显示 loading 弹窗
        LoadingDialogUtil.show(500)
        val targetUrl: String = buildComplainUrl(ticket, options)
        LogUtils.i(tag, "loadComplainPage options = $options \n  buildComplainUrl = $targetUrl ")
        initWebView(activity)

        // Each load has its own flag, so a failure of an earlier page never blocks this one.
        var webViewLoadFailed = false

        // The flag blocks the launch only if onReceivedError runs before onPageFinished for the
        // same load.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.i(tag, "onPageFinished  $url")
                LoadingDialogUtil.dismiss()
                if (webViewLoadFailed) {
                    LogUtils.i(tag, "webViewLoadFailed")
                    return
                }
                val intent = Intent(activity, ComplainActivity::class.java)
                // Passes the URL that actually finished loading, which can differ from targetUrl
                // after a redirect.
                intent.putExtra("url", url)
                // A missing width or height in the options is sent as 100.
                intent.putExtra("widthRatio", options.width ?: 100)
                intent.putExtra("heightRatio", options.height ?: 100)
                activity.startSafeActivity(intent)

                // After the first finished page this client is swapped for a plain one. Later
                // navigations inside the page then neither start ComplainActivity again nor report
                // failures.
                view?.webViewClient = object : WebViewClient() {}
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.d(
                    tag, "isForMainFrame = " + request?.isForMainFrame
                            + " \n requestUrl = " + request?.getUrl()
                            + " \n error = " + error?.errorCode
                            + "  " + error?.description + " "
                )
                // A null request is treated as a main-frame error.
                if (request != null && !request.isForMainFrame) {
                    // 子框架加载错误（如广告、分析脚本等），通常可以忽略
                    LogUtils.i(tag, "SubFrame load error (ignorable): URL: ${request.url?.host}")
                    return
                }
                // 处理主框架错误
                LogUtils.e(
                    tag,
                    "onReceivedError = code " + (error?.errorCode ?: -1) + " description " + error?.description
                )
                // 显示错误提示
                ToastUtils.showLong(R.string.combo_complain_open_error)
                // The failure carries targetUrl, not the URL that failed.
                val e = InternalError(NetWorkError(targetUrl))
                Callback.onComplainFail(e)
                webViewLoadFailed = true
            }
        }
        webView.loadUrl(targetUrl)
    }

    private fun buildComplainUrl(ticket: String?, options: ComplainOptions): String {
        val uriBuilder = Uri.parse(complainUrl).buildUpon().appendQueryParameter("game_id", gameId)
            .appendQueryParameter("ticket", ticket)
            .appendQueryParameter("target_type", options.targetType)
            .appendQueryParameter("target_id", options.targetId)
            .appendQueryParameter("target_name", options.targetName)
            .appendQueryParameter("lang", LanguageManager.getLanguageCode())
        if (!options.category.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("category", options.category)
        }

        return uriBuilder.build().toString()
    }

    /**
     * Set only by setup.
     */
    private lateinit var gameId: String
}
