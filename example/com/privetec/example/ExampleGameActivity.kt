/*
 * Drives the SDK end to end from one activity. onCreate hands the parameters and itself as
 * listener to ComboSDK.setup, runs the lifecycle hook, registers for Bus messages and starts
 * login. A successful login leads to a purchase, an ad preload, the complaint page and, one second
 * later, a gift-code redemption. The ad is shown only once PreloadAdSuccessMessage arrives on the
 * Bus.
 */
package com.privetec.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.privetec.sdk.api.ComboSDK
import com.privetec.sdk.api.model.options.ComplainOptions
import com.privetec.sdk.api.model.options.RedeemGiftCodeOptions
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.manager.ComplainManager
import com.privetec.sdk.combo.manager.GiftCodeManager
import com.privetec.sdk.combo.model.PreloadAdSuccessMessage
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.VivoPurchaseOptions
import com.privetec.sdk.core.bus.Bus
import org.greenrobot.eventbus.Subscribe

/**
 * A game's activity: sets the SDK up, logs in through vivo, then tries one purchase, one ad, the
 * complaint page and one gift code, printing every callback and Bus result it gets.
 */
class ExampleGameActivity : Activity(), Callback.Listener {
    /**
     * Shared by preloadAd and showAd, so both calls name the same placement.
     */
    private val adInfo = AdInfo("reward-1", "vivo-reward-unit")
    /**
     * Read from outside to tell when the flow is over. Both gift-code callbacks set it, success
     * and failure alike.
     */
    var redeemed = false
        private set

    private fun log(line: String) = println("[example] $line")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no such intent extra, orEmpty turns the missing value into an empty string, because
        // the map holds only non-null strings.
        val parameters = mapOf(
            "game_id" to "example-game",
            "combo_server_url" to intent.getStringExtra("combo_server_url").orEmpty(),
            "game_complain_url" to "https://support.example.test/complain",
            "vivo_media_id" to "example-media"
        )
        // setup stores the listener and parameters and sets up the managers, so it runs before
        // onCreate and login.
        ComboSDK.setup(this, parameters, this)
        ComboSDK.onCreate(this, savedInstanceState)
        // Registered before login, so Bus results that follow reach onBusResult.
        Bus.register(this)
        ComboSDK.login(this)
    }

    /**
     * The Any parameter makes this receive every posted event. Only PreloadAdSuccessMessage leads
     * to further work.
     */
    @Subscribe
    fun onBusResult(event: Any) {
        log("bus: ${event.javaClass.simpleName} $event")
        if (event is PreloadAdSuccessMessage) ComboSDK.showAd(this, adInfo)
    }

    override fun onLoginSuccess(user: User) {
        log("onLoginSuccess comboId=${user.comboId} new=${user.isNewUser}")
        val options = VivoPurchaseOptions("example-app", "cp-1001", 600, "Gems", "60 gems", "signature", "https://game.example.test/notify")
        ComboSDK.purchase(this, Order("order-1", "gems-60"), options)
        ComboSDK.preloadAd(this, adInfo)
        ComplainManager.complain(this, ComplainOptions("player", "p-2", "Cheater", 1, "role-1", "Hero"))
        // a second tap within 500 ms is dropped, so the gift code waits a second
        Handler(Looper.getMainLooper()).postDelayed({
            GiftCodeManager.redeemGiftCode(this, RedeemGiftCodeOptions("WELCOME", 1, "role-1", "Hero"))
        }, 1000)
    }

    override fun onLoginFail(error: InternalError) = log("onLoginFail ${error.errorMsg}")

    override fun onComplainFail(error: InternalError) = log("onComplainFail ${error.errorMsg}")

    override fun onRedeemGiftCode() {
        log("onRedeemGiftCode")
        redeemed = true
    }

    override fun onRedeemGiftCodeFail(error: InternalError) {
        log("onRedeemGiftCodeFail ${error.errorMsg}")
        redeemed = true
    }
}
