/*
 * Covers the SDK's web features: complaint and gift-code pages, the announcements page, the
 * JavaScript bridge, and the local HTTP server for game assets. Complaint and gift-code calls load
 * a URL carrying the user's ticket into a manager-held WebView. The page-finished event then
 * starts a hosting activity, which adopts the WebView into its webViewContainer, and a "close"
 * message from the page finishes the activity and fires the listener callback. Loading and HTTP
 * run off the main thread, so tests poll with waitUntil and move the looper clock with idleFor.
 * Several tests replace GlobalParameters partway, which changes the URLs and flags later calls
 * see.
 */
package com.privetec.sdk

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import com.privetec.sdk.api.ComboSDK
import com.privetec.sdk.api.model.options.ComplainOptions
import com.privetec.sdk.api.model.options.RedeemGiftCodeOptions
import com.privetec.sdk.combo.manager.AnnouncementsManager
import com.privetec.sdk.combo.manager.ComplainManager
import com.privetec.sdk.combo.manager.GiftCodeManager
import com.privetec.sdk.combo.manager.LocalServerManager
import com.privetec.sdk.combo.model.CaptchaResultMessage
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.nano.ComboLocalServer
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.view.AnnouncementsActivity
import com.privetec.sdk.combo.view.ComplainActivity
import com.privetec.sdk.combo.view.GiftCodeActivity
import com.privetec.sdk.combo.view.web.JSInterface
import com.privetec.sdk.combo.view.web.JSInterfaceCallBack
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebJobsTest : SdkTest() {
    /**
     * These options become the query's target_type, target_id and target_name values and its
     * category; width 80 becomes the widthRatio extra, with heightRatio left at 100.
     */
    private val complainOptions = ComplainOptions("player", "p-9", "Bad", 1, "r1", "hero", category = "cheat", width = 80)

    override fun parameters() = mapOf(
        "game_complain_url" to "https://support.test/complain",
        "game_gift_code_url" to "https://support.test/gift"
    )

    /**
     * The WebView getter is a lambda and the check sits in runCatching because the view, or its
     * last URL, may not exist yet; a throw counts as not ready. The loop stops once the URL
     * contains part.
     */
    private fun loadedUrl(webView: () -> WebView, part: String): Uri {
        waitUntil { runCatching { shadowOf(webView()).lastLoadedUrl.contains(part) }.getOrDefault(false) }
        return Uri.parse(shadowOf(webView()).lastLoadedUrl)
    }

    /**
     * Robolectric does not run the page, so the client's onPageFinished is called by hand; this is
     * what starts the hosting activity.
     */
    private fun finishPage(webView: WebView) = shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

    /**
     * Calls the interface registered under JS_INTERFACE_NAME as the page's script would, then runs
     * tasks already posted to the main looper so their effects can be asserted.
     */
    private fun postJs(webView: WebView, message: String) {
        (shadowOf(webView).getJavascriptInterface(JSInterface.JS_INTERFACE_NAME) as JSInterface).postMessage(message)
        idleFor(0)
    }

    @Test
    fun complainOpensThePageInComplainActivityAndClosesIt() {
        val user = loginVivo("complain-1")
        ComplainManager.complain(activity, complainOptions)
        // Waiting for ticket=comboId shows the signed-in user's ticket is added to the complaint
        // URL.
        val url = loadedUrl({ ComplainManager.getWebView() }, "ticket=${user.comboId}")
        assertEquals(listOf("g1", "player", "p-9", "Bad", "en", "cheat"),
            listOf("game_id", "target_type", "target_id", "target_name", "lang", "category").map { url.getQueryParameter(it) })
        val webView = ComplainManager.getWebView()
        finishPage(webView)
        // Nothing is started until the page has finished loading.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComplainActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(80, 100), listOf(intent.getIntExtra("widthRatio", 0), intent.getIntExtra("heightRatio", 0)))

        // Creating the activity from the intent moves the same WebView into its container, with
        // full height and a positive width.
        val page = Robolectric.buildActivity(ComplainActivity::class.java, intent).setup().get()
        assertEquals(R.id.webViewContainer, (webView.parent as ViewGroup).id)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.layoutParams.height)
        assertTrue(webView.layoutParams.width > 0)
        // close both finishes the page and reports onComplain to the game.
        postJs(webView, """{"cmd":"close"}""")
        assertTrue(page.isFinishing)
        assertEquals(listOf("onLoginSuccess", "onComplain"), listener.calls)
    }

    @Test
    fun complainFailures() {
        // Without a signed-in user this fails with "Please log in first".
        ComplainManager.complain(activity, complainOptions)
        idleFor(600)
        // A URL with no scheme is rejected with a toast; the call still has no signed-in user, so
        // the URL check comes before the login check.
        GlobalParameters.setup(mapOf("game_complain_url" to "support.test"))
        ComplainManager.complain(activity, complainOptions)
        assertEquals("The complaint page address is invalid", ShadowToast.getTextOfLatestToast())
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the third call fails with NetWorkError, giving the three failures
        // in order.
        shadowOf(cm).setActiveNetworkInfo(null)
        ComplainManager.complain(activity, complainOptions)
        assertEquals(
            listOf("onComplainFail:Please log in first", "onComplainFail:The complaint page address is invalid", "onComplainFail:NetWorkError"),
            listener.calls
        )
    }

    @Test
    fun complainPageErrorFailsAndOpensNothing() {
        val user = loginVivo("complain-2")
        ComplainManager.complain(activity, complainOptions)
        loadedUrl({ ComplainManager.getWebView() }, "ticket=${user.comboId}")
        val webView = ComplainManager.getWebView()
        // A minimal main-frame request pointing at the loaded URL, so the host-lookup error is
        // taken as a page failure. After it, onPageFinished starts no activity and the game gets
        // NetWorkError.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(webView).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
        finishPage(webView)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("onLoginSuccess", "onComplainFail:NetWorkError"), listener.calls)
    }

    @Test
    fun giftCodeRedeemedByCode() {
        // Adds GIFT-1 to the codes the server accepts.
        server.giftCodes += "GIFT-1"
        loginVivo("gift-1")
        GiftCodeManager.redeemGiftCode(activity, RedeemGiftCodeOptions("GIFT-1", 1, "r1", "hero"))
        GiftCodeManager.redeemGiftCode(activity, RedeemGiftCodeOptions("GIFT-1", 1, "r1", "hero"))
        // The second of two immediate redeems gives no callback, so only onLoginSuccess and one
        // onRedeemGiftCode are counted.
        waitUntil { listener.calls.size == 2 }
        // The looper clock is moved 600 ms before the next redeem.
        idleFor(600)
        GiftCodeManager.redeemGiftCode(activity, RedeemGiftCodeOptions("NOPE", 1, "r1", "hero"))
        waitUntil { listener.calls.size == 3 }
        assertEquals(listOf("onLoginSuccess", "onRedeemGiftCode", "onRedeemGiftCodeFail:ServerError"), listener.calls)
        // errors[0] is the gift-code failure, since the success added no error; the server's error
        // text is invalid_gift_code.
        assertEquals("invalid_gift_code", listener.errors[0].convert(ServerError::class.java)!!.error)
    }

    @Test
    fun giftCodePageOpensAndClosesOrFailsOnABadUrl() {
        val user = loginVivo("gift-2")
        // These parameters drop the gift-code page URL, so a redeem with a null code, which opens
        // the page, fails as INVALID_GIFT_CODE_URL.
        GlobalParameters.setup(mapOf("combo_server_url" to server.url))
        GiftCodeManager.redeemGiftCode(activity, RedeemGiftCodeOptions(null, 1, "r1", "hero"))
        assertEquals(InvalidArgumentsError.ErrorType.INVALID_GIFT_CODE_URL,
            listener.errors[0].convert(InvalidArgumentsError::class.java)!!.type)

        // Restores the page URL while keeping the server URL.
        GlobalParameters.setup(parameters() + ("combo_server_url" to server.url))
        idleFor(600)
        GiftCodeManager.redeemGiftCode(activity, RedeemGiftCodeOptions(null, 1, "r1", "hero"))
        val url = loadedUrl({ GiftCodeManager.webView }, "ticket=${user.comboId}")
        assertEquals("en", url.getQueryParameter("lang"))
        finishPage(GiftCodeManager.webView)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(GiftCodeActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(GiftCodeActivity::class.java, intent).setup().get()
        postJs(GiftCodeManager.webView, """{"cmd":"close"}""")
        assertTrue(page.isFinishing)
    }

    @Test
    fun announcementsShowTheTransparentPageAndCloseFromIt() {
        // A blank link only shows a toast and starts nothing.
        ComboSDK.openAnnouncements(activity, " ")
        assertEquals("The link is empty", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // Unlike the complaint page, the announcements activity starts at once; the activity
        // itself loads the link into the manager's WebView with both scrollbars off.
        ComboSDK.openAnnouncements(activity, "https://news.test/a")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AnnouncementsActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(AnnouncementsActivity::class.java, intent).setup().get()
        val webView = AnnouncementsManager.getWebView()
        assertEquals("https://news.test/a", shadowOf(webView).lastLoadedUrl)
        assertFalse(webView.isVerticalScrollBarEnabled || webView.isHorizontalScrollBarEnabled)
        assertEquals(R.id.webViewContainer, (webView.parent as ViewGroup).id)
        postJs(webView, """{"cmd":"list"}""")
        // Bridge answers reach the page by evaluating window.comboCallback with the JSON answer.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("window.comboCallback({\"cmd\":\"list\""))
        postJs(webView, """{"cmd":"close"}""")
        assertTrue(page.isFinishing)
    }

    @Test
    fun jsBridgeCommands() {
        // The bridge is built directly so every answer is recorded. Only list, both
        // open_short_link calls and game_assets answer, at indexes 0 to 3; open_url with no url,
        // open_in_browser, captcha_result, unknown commands and non-JSON messages add none.
        val answers = mutableListOf<JSONObject>()
        val captchas = mutableListOf<String>()
        val js = JSInterface(activity, object : JSInterfaceCallBack {
            override fun close() {}
            override fun captchaResult(captchaId: String, captchaResult: String) { captchas += "$captchaId=$captchaResult" }
            override fun callBack(json: String) { answers += JSONObject(json) }
        })
        js.postMessage("""{"cmd":"list"}""")
        assertEquals("""["close","open_in_browser","list","open_url","open_short_link","captcha_result","game_assets"]""",
            answers[0].getJSONObject("response").getJSONArray("supported_cmds").toString())
        js.postMessage("""{"cmd":"open_url","args":{}}""")
        assertEquals("The link is empty", ShadowToast.getTextOfLatestToast())
        js.postMessage("""{"cmd":"open_in_browser","args":{"url":"https://site.test/a"}}""")
        val app = shadowOf(activity.application)
        // open_in_browser starts an activity from the application with the URL as its data.
        assertEquals("https://site.test/a", app.nextStartedActivity.dataString)
        js.postMessage("""{"cmd":"open_short_link","args":{"short_link":"https://s.test/x","game_data":{"role":"r 1"}}}""")
        // game_data entries are appended to the short link as encoded query parameters: role "r 1"
        // becomes role=r%201.
        assertEquals("https://s.test/x?role=r%201", app.nextStartedActivity.dataString)
        js.postMessage("""{"cmd":"open_short_link","args":{"short_link":"nope","game_data":{}}}""")
        // A successful open answers with an empty error string; "nope" answers
        // InvalidArgumentsError.
        assertEquals(listOf("", "InvalidArgumentsError"), answers.drop(1).map { it.getJSONObject("response").getString("error") })
        js.postMessage("""{"cmd":"captcha_result","args":{"captcha_id":"c1","captcha_result":"ok"}}""")
        // A captcha_result without a result value is not passed on.
        js.postMessage("""{"cmd":"captcha_result","args":{"captcha_id":"c2"}}""")
        assertEquals(listOf("c1=ok"), captchas)
        js.postMessage("""{"cmd":"game_assets"}""")
        // The local server is not running here, so game_assets reports available false with
        // nothing else.
        assertEquals("""{"available":false}""", answers[3].getJSONObject("response").toString())
        js.postMessage("""{"cmd":"unknown"}""")
        js.postMessage("not json")
        assertEquals(4, answers.size)

        AnnouncementsManager.getWebView().let { postJs(it, """{"cmd":"captcha_result","args":{"captcha_id":"c3","captcha_result":"ok"}}""") }
        // Through the announcements WebView, a captcha result is posted on the Bus as a
        // CaptchaResultMessage.
        assertEquals(listOf(CaptchaResultMessage("c3", "ok")), bus.all<CaptchaResultMessage>())
    }

    /**
     * Connects against the current base URL, which is empty once the server stops.
     */
    private fun get(path: String): HttpURLConnection =
        URL(LocalServerManager.getServerBaseUrl() + path).openConnection() as HttpURLConnection

    @Test
    fun localServerServesTheAssetsUntilStopped() {
        // The server stays off until sdk_localhost_http_server_enabled is set; files are listed
        // and the server started in the background, so the test waits for both.
        assertFalse(LocalServerManager.isServerAvailable())
        GlobalParameters.setup(mapOf("sdk_localhost_http_server_enabled" to "true"))
        LocalServerManager.loadFiles(activity)
        LocalServerManager.checkAndStartServer(activity)
        waitUntil { LocalServerManager.isServerAvailable() && LocalServerManager.getAssetsFilesPath().isNotEmpty() }
        assertEquals(listOf("/web/index.html"), LocalServerManager.getAssetsFilesPath())
        val ok = get("/web/index.html")
        assertEquals("<p>combo</p>\n", ok.inputStream.reader().readText())
        // Assets are served with Access-Control-Allow-Origin set to *.
        assertEquals("*", ok.getHeaderField("Access-Control-Allow-Origin"))
        assertEquals(404, get("/web/missing.html").responseCode)
        // A missing file gets 404 and a path containing .. gets 400.
        assertEquals(400, get("/web/../../secret").responseCode)

        val answers = mutableListOf<String>()
        JSInterface(activity, object : JSInterfaceCallBack {
            override fun close() {}
            override fun captchaResult(captchaId: String, captchaResult: String) {}
            override fun callBack(json: String) { answers += json }
        }).postMessage("""{"cmd":"game_assets"}""")
        val response = JSONObject(answers[0]).getJSONObject("response")
        // Once running, game_assets gives the server's base_url and the asset paths.
        assertEquals(LocalServerManager.getServerBaseUrl(), response.getString("base_url"))
        assertEquals("/web/index.html", response.getJSONArray("assets").getString(0))

        val baseUrl = LocalServerManager.getServerBaseUrl()
        // Stopping clears the base URL to an empty string, and the old address no longer accepts
        // connections; a second start works again.
        LocalServerManager.stopServer()
        assertEquals("", LocalServerManager.getServerBaseUrl())
        assertTrue(runCatching { URL("$baseUrl/web/index.html").openConnection().connect() }.isFailure)
        LocalServerManager.checkAndStartServer(activity)
        waitUntil { LocalServerManager.isServerAvailable() }
        LocalServerManager.stopServer()
    }

    @Test
    fun localServerAnswersAnUnexpectedErrorWithItsMessage() {
        // getAssets throws, so serving any file hits an unexpected error. The server answers 500
        // with a message naming the asset path under ComboSDK/. Port 0 lets the system choose a
        // free port, read back from listeningPort.
        val broken = object : ContextWrapper(activity) {
            override fun getAssets(): AssetManager = throw IllegalStateException("no assets")
        }
        val localServer = ComboLocalServer(0, broken).apply { start() }
        val connection = URL("http://127.0.0.1:${localServer.listeningPort}/web/index.html").openConnection() as HttpURLConnection
        assertEquals(500, connection.responseCode)
        assertEquals("Unknown error reading asset: ComboSDK/web/index.html", connection.errorStream.reader().readText())
        localServer.stop()
    }
}
