/*
 * Shows a WebView, supplied by a subclass, inside a centered container sized as a percentage of
 * the screen. onCreate reads the "url", "widthRatio" and "heightRatio" extras from the launching
 * intent. It sizes the WebView with those percentages and then moves the view from any current
 * parent into the container. Resume and stop both turn off the activity transition animation.
 */
package com.privetec.sdk.combo.view.web

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.RelativeLayout

import com.privetec.sdk.R
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.extendIntoNotchArea
import com.privetec.sdk.core.view.BaseActivity

/**
 * Base Web Activity，支持指定页面尺寸
 */
abstract class BaseGameSupportWebActivity : BaseActivity() {

    private val tag = "BaseGameWebActivity"
    private var url: String? = null
    private lateinit var webViewContainer: RelativeLayout

    /**
     * These are percentages of the screen, with defaults used when the intent lacks the extras;
     * adjustWebViewSize falls back again for values outside 1..100.
     */
    private var widthRatio = 70 // webView的宽度是手机的宽度的 70%
    private var heightRatio = 90 // webView的高度是手机的高度的 90%

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.combo_game_support_web_layout)
        this.intent?.apply {
            url = getStringExtra("url") ?: ""
            widthRatio = getIntExtra("widthRatio", 70)
            heightRatio = getIntExtra("heightRatio", 90)
        }
        window?.extendIntoNotchArea()
        webViewContainer = findViewById(R.id.webViewContainer)
        // The layout params are set before the view is added, so addView keeps them.
        adjustWebViewSize(widthRatio, heightRatio)
        webView.apply {
            (parent as? ViewGroup)?.removeView(this)
            webViewContainer.addView(this)
        }
    }

    private fun adjustWebViewSize(widthRatio: Int, heightRatio: Int) {
        LogUtils.i(tag, "widthRatio = $widthRatio heightRatio = $heightRatio")
        // 获取屏幕尺寸
        val displayMetrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        // 计算 WebView 的宽度和高度
        val (widthFactor, heightFactor) = if (widthRatio != 0 && heightRatio != 0) {
            val widthFactor = if (widthRatio in 1..100) widthRatio / 100.0 else 0.7
            val heightFactor = if (heightRatio in 1..100) heightRatio / 100.0 else 0.9
            widthFactor to heightFactor
        } else {
            0.7 to 0.9 // 默认值：宽度为 70%，高度为 90%
        }
        // A factor of exactly 1.0 uses MATCH_PARENT instead of a pixel count; any other size is
        // truncated and kept at least 1 px.
        val webViewWidth = if (widthFactor == 1.0) RelativeLayout.LayoutParams.MATCH_PARENT else (screenWidth * widthFactor).toInt().coerceAtLeast(1)
        val webViewHeight = if (heightFactor == 1.0) RelativeLayout.LayoutParams.MATCH_PARENT else (screenHeight * heightFactor).toInt().coerceAtLeast(1)
        // 设置 WebView 的参数
        val layoutParams = RelativeLayout.LayoutParams(webViewWidth, webViewHeight).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        webView.layoutParams = layoutParams
    }

    /**
     * This view is read during onCreate, so it must already be usable at that point.
     */
    abstract val webView: WebView

    override fun onResume() {
        super.onResume()
        setMaxRefreshRate()
        // Zero animation resources mean no enter or exit animation.
        overridePendingTransition(0, 0)
    }

    override fun onStop() {
        super.onStop()
        overridePendingTransition(0, 0)
    }
}
