/*
 * Prepares WebViews for SDK pages: settings and cookie setup, a JavaScript bridge whose callbacks
 * are moved to the main thread, and a helper that hands links to an outside app. The bridge
 * connects page commands to three actions: closing through the host's closeAction, reporting a
 * captcha result on Bus, and answering the page through its window.comboCallback.
 */
package com.privetec.sdk.combo.utils

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.privetec.sdk.combo.model.CaptchaResultMessage
import com.privetec.sdk.combo.view.web.JSInterface
import com.privetec.sdk.combo.view.web.JSInterfaceCallBack
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils

@SuppressLint("SetJavaScriptEnabled")
fun WebView.configureSettings() {
    settings.apply {
        // JavaScript and DOM storage must be on for the bridge and the page scripts to work; wide
        // viewport with overview mode fits wide pages to the view's width.
        javaScriptEnabled = true
        domStorageEnabled = true
        useWideViewPort = true
        loadWithOverviewMode = true
    }
}

fun WebView.configureCookies() {
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        // Third-party cookies are allowed for this WebView only, while setAcceptCookie applies to
        // the whole app.
        setAcceptThirdPartyCookies(this@configureCookies, true)
    }
}

/**
 * 注入 JSInterface。JS 线程来的回调切回主线程：close 执行 closeAction，应答以
 * window.comboCallback(json) 交给页面，验证码结果经 Bus 发出。
 */
@SuppressLint("JavascriptInterface")
fun WebView.setupJavaScriptInterface(context: Context, closeAction: () -> Unit) {
    // Bridge methods are called on a WebView background thread, and WebView calls such as
    // evaluateJavascript must run on the main thread, so every callback posts here.
    val mainHandler = Handler(Looper.getMainLooper())
    val callback = object : JSInterfaceCallBack {
        override fun close() {
            mainHandler.post(closeAction)
        }

        override fun captchaResult(captchaId: String, captchaResult: String) {
            mainHandler.post { Bus.post(CaptchaResultMessage(captchaId, captchaResult)) }
        }

        override fun callBack(json: String) {
            // json is pasted into the script as a JavaScript expression, so it must be a complete
            // JSON value; passing null as the callback discards the script's result.
            mainHandler.post { evaluateJavascript("window.comboCallback($json)", null) }
        }
    }
    // The bridge is visible to pages under JSInterface.JS_INTERFACE_NAME, and it only takes effect
    // on the next page load, so it must be added before loading.
    addJavascriptInterface(JSInterface(context, callback), JSInterface.JS_INTERFACE_NAME)
}

/**
 * 用外部浏览器打开链接
 * @return 是否有应用打开了链接
 */
fun openExternalLink(context: Context, url: String): Boolean {
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context, start
    // the viewer.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        LogUtils.e("openExternalLink", "no browser for $url")
        false
    }
}
