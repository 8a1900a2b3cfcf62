package com.privetec.sdk.combo.manager

import android.annotation.SuppressLint
import com.privetec.sdk.combo.model.AnnouncementsEvent
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.utils.setupJavaScriptInterface
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.view.TransparentWebView

/**
 * 公告页面的 WebView，页面的 close 关闭 AnnouncementsActivity
 */
@SuppressLint("StaticFieldLeak")
object AnnouncementsManager {
    private var webView: TransparentWebView? = null

    fun getWebView(): TransparentWebView = webView ?: createWebView().also { webView = it }

    private fun createWebView(): TransparentWebView {
        val context = ApplicationContextProvider.autoContext!!
        return TransparentWebView(context).apply {
            configureSettings()
            setupJavaScriptInterface(context) { Bus.post(AnnouncementsEvent.Closed) }
        }
    }
}
