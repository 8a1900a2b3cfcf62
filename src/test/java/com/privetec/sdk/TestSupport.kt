package com.privetec.sdk

import android.app.Activity
import android.os.Looper
import com.privetec.sdk.api.ComboSDK
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.stub.ComboServer
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd
import com.vivo.unionsdk.open.VivoUnionSDK
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Records every listener callback as "name" or "name:arg". */
class RecordingListener : Callback.Listener {
    val calls = mutableListOf<String>()
    val errors = mutableListOf<InternalError>()
    var user: User? = null

    private fun fail(name: String, error: InternalError) {
        errors += error
        calls += "$name:${error.cause?.javaClass?.simpleName ?: error.errorMsg}"
    }

    override fun onLoginSuccess(user: User) { this.user = user; calls += "onLoginSuccess" }
    override fun onLoginFail(error: InternalError) = fail("onLoginFail", error)
    override fun onLogout(comboId: String) { calls += "onLogout:$comboId" }
    override fun onLogoutFail(error: InternalError) = fail("onLogoutFail", error)
    override fun onKickOut(shouldExit: Boolean) { calls += "onKickOut:$shouldExit" }
    override fun onQuit() { calls += "onQuit" }
    override fun onQuitFail(error: InternalError) = fail("onQuitFail", error)
    override fun onUpdateGameSuccess() { calls += "onUpdateGameSuccess" }
    override fun onUpdateGameFail(error: InternalError) = fail("onUpdateGameFail", error)
    override fun onComplain() { calls += "onComplain" }
    override fun onComplainFail(error: InternalError) = fail("onComplainFail", error)
    override fun onRedeemGiftCode() { calls += "onRedeemGiftCode" }
    override fun onRedeemGiftCodeFail(error: InternalError) = fail("onRedeemGiftCodeFail", error)
}

/** Collects every Bus message. */
class BusRecorder {
    val events = mutableListOf<Any>()

    @Subscribe
    fun on(event: Any) {
        events += event
    }

    inline fun <reified T> all(): List<T> = events.filterIsInstance<T>()
}

/**
 * Starts the Combo server stand-in and sets the SDK up on a fresh activity through ComboSDK, as a
 * game does. State of the SDK's singletons carries over between tests, so each test sets up again.
 */
abstract class SdkTest {
    lateinit var activity: Activity
    val listener = RecordingListener()
    val bus = BusRecorder()

    open fun parameters(): Map<String, String> = emptyMap()

    @Before
    fun setUpSdk() {
        VivoUnionSDK.reset()
        UnifiedVivoRewardVideoAd.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        IdPManager.user = null
        // the clock starts again in each test: forget the previous test's tap
        UIUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -1000)
        ComboSDK.setup(
            activity,
            mapOf("game_id" to "g1", "combo_server_url" to server.url) + parameters(),
            listener
        )
        ComboSDK.onCreate(activity, null)
        Bus.register(bus)
    }

    @After
    fun tearDownSdk() {
        Bus.unregister(bus)
        server.unavailable = false
    }

    /** Runs the main looper until [condition] holds; background work (HTTP) goes on meanwhile. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Logs in through vivo with [openId] and waits for the game's callback. */
    fun loginVivo(openId: String = "open-1"): User {
        VivoUnionSDK.account = VivoUnionSDK.Account("player", openId, "token-$openId")
        listener.user = null
        ComboSDK.login(activity)
        waitUntil { listener.user != null }
        return listener.user!!
    }

    companion object {
        val server = ComboServer().apply { start() }
    }
}
