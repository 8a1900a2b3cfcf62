/*
 * Keeps one transparent WebView for announcements. It is built on first use and reused afterwards.
 * openAnnouncements loads the URL into that shared view and then starts AnnouncementsActivity. The
 * page's close call becomes an AnnouncementsEvent.Closed Bus message.
 */
package com.privetec.sdk.combo.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import com.privetec.sdk.R
import com.privetec.sdk.combo.model.AnnouncementsEvent
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.utils.setupJavaScriptInterface
import com.privetec.sdk.combo.view.AnnouncementsActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.startSafeActivity
import com.privetec.sdk.core.view.TransparentWebView

/**
 * 公告页面的 WebView，页面的 close 关闭 AnnouncementsActivity
 */
@SuppressLint("StaticFieldLeak")
object AnnouncementsManager {
    private const val tag = "AnnouncementsManager"

    /**
     * Held statically across activities, hence the lint suppression. It stays null until
     * getWebView first runs.
     */
    private var webView: TransparentWebView? = null

    fun getWebView(): TransparentWebView = webView ?: createWebView().also { webView = it }

    /**
     * 在共享的 WebView 中加载公告页面并打开 AnnouncementsActivity；地址为空时提示并不打开
     */
    fun openAnnouncements(activity: Activity, url: String) {
        LogUtils.i(tag, "openAnnouncements url = $url")
        if (url.isBlank()) {
            ToastUtils.showLong(R.string.combo_webview_url_error)
            return
        }
        LoadingDialogUtil.show()
        // Loaded into the shared view before the activity starts, so the page is already loading
        // when the activity opens.
        getWebView().loadUrl(url)
        activity.startSafeActivity(Intent(activity, AnnouncementsActivity::class.java))
    }

    private fun createWebView(): TransparentWebView {
        // The !! throws if ApplicationContextProvider has no context, so ComboSDK.setup must have
        // run before the first call.
        val context = ApplicationContextProvider.autoContext!!
        return TransparentWebView(context).apply {
            configureSettings()
            setupJavaScriptInterface(context) { Bus.post(AnnouncementsEvent.Closed) }
        }
    }
}
