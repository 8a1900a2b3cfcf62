/*
 * Shows GiftCodeManager's web view and finishes when a RedeemGiftCodeEvent.Closed event is posted.
 * The bus subscription spans onCreate to onDestroy, and each read of webView reads the manager's
 * property again.
 */
package com.privetec.sdk.combo.view

import android.os.Bundle
import android.webkit.WebView

import com.privetec.sdk.combo.manager.GiftCodeManager
import com.privetec.sdk.combo.model.RedeemGiftCodeEvent
import com.privetec.sdk.combo.utils.GameOrientationUtil
import com.privetec.sdk.combo.view.web.BaseGameSupportWebActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GiftCodeActivity : BaseGameSupportWebActivity() {

    private val tag = "GiftCodeActivity"

    override val webView: WebView
        get() = GiftCodeManager.webView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Bus.register(this)
        GameOrientationUtil.setRequestedOrientation(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun close(event: RedeemGiftCodeEvent.Closed) {
        LogUtils.i(tag, "close called")
        finish()
    }
}
