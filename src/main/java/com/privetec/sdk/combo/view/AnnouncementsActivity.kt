/*
 * Shows a web view supplied by AnnouncementsManager inside an activity that closes itself without
 * an exit animation when an AnnouncementsEvent.Closed event arrives. onCreate registers with Bus
 * and onDestroy unregisters, so events reach it only between those calls.
 */
package com.privetec.sdk.combo.view

import android.graphics.Color
import android.os.Bundle

import com.privetec.sdk.combo.manager.AnnouncementsManager
import com.privetec.sdk.combo.model.AnnouncementsEvent
import com.privetec.sdk.combo.utils.GameOrientationUtil
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.view.web.BaseGameSupportWebActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.view.TransparentWebView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AnnouncementsActivity : BaseGameSupportWebActivity() {

    private val tag = "AnnouncementsActivity"

    override val webView: TransparentWebView
        get() = AnnouncementsManager.getWebView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GameOrientationUtil.setRequestedOrientation(this)
        Bus.register(this)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i(tag, "onResume")
        // Closes the loading dialog once the activity is in front.
        LoadingDialogUtil.dismiss()
    }

    /**
     * MAIN delivery runs finish on the main thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closeAnnouncements(event: AnnouncementsEvent.Closed) {
        LogUtils.i(tag, "closeAnnouncements called")
        finish()
        // Zero resources remove the closing animation, and this must follow finish to apply to it.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.unregister(this)
    }
}
