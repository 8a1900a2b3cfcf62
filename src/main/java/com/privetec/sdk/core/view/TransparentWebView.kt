/*
 * WebView with a transparent background, so pages show over whatever lies beneath it.
 */
package com.privetec.sdk.core.view

import android.content.Context
import android.graphics.Color
import android.webkit.WebView

/**
 * 背景透明的 WebView
 */
class TransparentWebView(context: Context) : WebView(context) {
    init {
        setBackgroundColor(Color.TRANSPARENT)
    }
}
