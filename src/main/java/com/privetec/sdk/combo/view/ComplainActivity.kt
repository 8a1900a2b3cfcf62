/*
 * Shows the web view held by ComplainManager and finishes when a ComplainEvent.Closed event
 * arrives on the bus. It registers in onCreate and unregisters in onDestroy, and the web view
 * getter queries the manager on every read.
 */
package com.privetec.sdk.combo.view

import android.os.Bundle
import android.webkit.WebView

import com.privetec.sdk.combo.manager.ComplainManager
import com.privetec.sdk.combo.model.ComplainEvent
import com.privetec.sdk.combo.utils.GameOrientationUtil
import com.privetec.sdk.combo.view.web.BaseGameSupportWebActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ComplainActivity : BaseGameSupportWebActivity() {

    private val tag = "ComplainActivity"

    override val webView: WebView
        get() = ComplainManager.getWebView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GameOrientationUtil.setRequestedOrientation(this)
        Bus.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closeComplain(event: ComplainEvent.Closed) {
        LogUtils.i(tag, "closeComplain called")
        finish()
    }
}
