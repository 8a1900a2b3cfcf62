/*
 * Runs the example flow as one JUnit test under Robolectric. It starts a ComboServer that accepts
 * the gift code WELCOME, sets the vivo account and real-name result, and launches
 * ExampleGameActivity with the server URL as an intent extra. It then pumps the main looper until
 * redemption or ten seconds have passed, prints the complaint page URL and stops the server.
 */
package com.privetec.example

import android.content.Intent
import android.os.Looper
import com.privetec.sdk.combo.manager.ComplainManager
import com.privetec.stub.ComboServer
import com.vivo.unionsdk.open.VivoUnionSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs ExampleGameActivity under Robolectric against the Combo server stand-in and the vivo
 * stand-ins: `mvn -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun run() {
        val server = ComboServer().apply { giftCodes += "WELCOME"; start() }
        VivoUnionSDK.account = VivoUnionSDK.Account("Example Player", "example-open-id", "example-token")
        VivoUnionSDK.realNameInfo = true to 20
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity::class.java)
            .putExtra("combo_server_url", server.url)
        val activity = Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 10_000
        // Looper time advances only through idleFor, so the 1000 ms delayed redemption runs after
        // about ten 100 ms passes.
        while (!activity.redeemed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        println("[example] complaint page: ${shadowOf(ComplainManager.getWebView()).lastLoadedUrl}")
        server.stop()
    }
}
