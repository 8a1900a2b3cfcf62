/*
 * Bridges page script to native actions. Script sends a JSON string holding a "cmd" name and an
 * optional "args" object to postMessage, which routes the command to a private handler. Unknown
 * commands and malformed JSON are logged and reported to error tracking. Handlers that reply pass
 * their result through sendCallback, which wraps it as {"cmd": ..., "response": ...} and hands the
 * string to callback.callBack. Closing and captcha results go to their own callback methods. The
 * nested enum holds the accepted command names, which the "list" command also reports.
 */
package com.privetec.sdk.combo.view.web

import android.content.Context
import android.webkit.JavascriptInterface

import com.privetec.sdk.R
import com.privetec.sdk.api.utils.convertError
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.manager.GamerManager
import com.privetec.sdk.combo.manager.LocalServerManager
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.utils.openExternalLink
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.urlEncode

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JSInterface(private val context: Context, private val callback: JSInterfaceCallBack) {

    private val tag = "JSInterface"
    private val errorKey = "error"
    private val userMessageKey = "user_message"
    private val developerMessageKey = "developer_message"

    private val gameAssetsAvailableKey = "available"
    private val gameAssetsBaseUrlKey = "base_url"
    private val gameAssetsAssetsKey = "assets"

    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val jsonObject = JSONObject(message)
            // getString throws if "cmd" is missing, which lands in the catch below. args may be
            // null, and each handler copes with that.
            val cmd = jsonObject.getString(CMD)
            val args = jsonObject.optJSONObject(ARGS)
            when (cmd) {
                JSBridgeCmd.CLOSE.value -> close()
                JSBridgeCmd.OPEN_URL.value -> openUrl(cmd, args)
                JSBridgeCmd.LIST.value -> postSupportedCmds(cmd)
                JSBridgeCmd.OPEN_SHORT_LINK.value -> openShortLink(cmd, args)
                JSBridgeCmd.CAPTCHA_RESULT.value -> captchaResult(args)
                JSBridgeCmd.GAME_ASSETS.value -> postGameAssetsResult(cmd)
                JSBridgeCmd.OPEN_IN_BROWSER.value -> openInBrowser(args)
                else -> {
                    LogUtils.i(tag, "Unknown command: $cmd")
                    // An unknown command gets no reply.
                    ErrorTrackingManager.captureException(InvalidArgumentsError("cmd", cmd))
                }
            }
        } catch (e: JSONException) {
            LogUtils.i(tag, "Invalid JSON message: $message")
            ErrorTrackingManager.captureException(InternalError(e))
        }
    }

    private fun close() {
        LogUtils.i(tag, "close command received")
        callback.close()
    }

    private fun openInBrowser(args: JSONObject?) {
        LogUtils.i(tag, "open_in_browser command received")
        // Follows the open_url path and differs only in the name that is logged.
        openUrl(JSBridgeCmd.OPEN_IN_BROWSER.value, args)
    }

    private fun openUrl(cmd: String, args: JSONObject?) {
        LogUtils.i(tag, "$cmd command received")
        val url = args?.optString("url")
        // A missing args object or a missing or empty "url" shows a toast and opens nothing.
        if (url.isNullOrEmpty()) {
            ToastUtils.showLong(R.string.combo_webview_url_error)
            return
        }
        openExternalLink(context, url)
    }

    private fun postSupportedCmds(cmd: String) {
        LogUtils.i(tag, "list command received")
        val response = JSONObject().apply {
            // The reply looks like
            // {"cmd":"list","response":{"supported_cmds":["close","open_in_browser",...]}}, in
            // enum order.
            put(SUPPORTED_CMDS, JSONArray(JSBridgeCmd.values().map { it.value }))
        }
        sendCallback(cmd, response)
    }

    private fun openShortLink(cmd: String, args: JSONObject?) {
        LogUtils.i(tag, "open_short_link command received")
        // Missing "short_link" or "game_data" keys throw and end in postMessage's catch. A null
        // args object passes an empty link and an empty map instead.
        val shortLink = args?.getString("short_link")
        val gameData = args?.getJSONObject("game_data")?.let { json ->
            json.keys().asSequence().associateWith { json.getString(it) }
        }
        // The reply is sent from this completion block: success sends {"error":""}, and failure
        // sends the converted error code, the user message and a URL-encoded developer message.
        GamerManager.openShortLink(context, shortLink.orEmpty(), gameData.orEmpty()) { error ->
            val jsonObject = JSONObject()
            error?.let {
                val convertedError = convertError(it)
                jsonObject.put(errorKey, convertedError.error)
                jsonObject.put(userMessageKey, convertedError.message)
                jsonObject.put(developerMessageKey, urlEncode(convertedError.detailMessage))
            } ?: jsonObject.put(errorKey, "")
            sendCallback(cmd, jsonObject)
        }
    }

    private fun captchaResult(args: JSONObject?) {
        LogUtils.i(tag, "captchaResult command received:$args")
        val captchaId = args?.optString("captcha_id")
        val captchaResult = args?.optString("captcha_result")
        // If either field is missing or empty, the message is dropped without a reply.
        if (captchaId.isNullOrEmpty() || captchaResult.isNullOrEmpty()) return
        callback.captchaResult(captchaId, captchaResult)
    }

    private fun postGameAssetsResult(cmd: String) {
        LogUtils.i(tag, "game_assets command received")
        val serverBaseUrl = LocalServerManager.getServerBaseUrl()
        val responseJSONObject = JSONObject()
        val serverAvailable = LocalServerManager.isServerAvailable()
        try {
            // "available" is true only when the server is up and has a non-empty base URL.
            // "base_url" and "assets" are added whenever the server is up, even if the URL is
            // empty.
            responseJSONObject.put(gameAssetsAvailableKey, serverAvailable && serverBaseUrl.isNotEmpty())
            if (serverAvailable) {
                responseJSONObject.put(gameAssetsBaseUrlKey, serverBaseUrl)
                responseJSONObject.put(gameAssetsAssetsKey, JSONArray(LocalServerManager.getAssetsFilesPath()))
            }
            sendCallback(cmd, responseJSONObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun closeEvent() {
        LogUtils.i({ tag }) { "closeEvent" }
        callback.close()
    }

    private fun sendCallback(cmd: String, response: JSONObject) {
        val responseObject = JSONObject()
        responseObject.put(CMD, cmd)
        responseObject.put(RESPONSE, response)
        callback.callBack(responseObject.toString())
    }

    private enum class JSBridgeCmd(val value: String) {
        CLOSE("close"),
        OPEN_IN_BROWSER("open_in_browser"),
        LIST("list"),
        OPEN_URL("open_url"),
        OPEN_SHORT_LINK("open_short_link"),
        CAPTCHA_RESULT("captcha_result"),
        GAME_ASSETS("game_assets")
    }

    companion object {
        const val JS_INTERFACE_NAME = "combo"
        const val CMD = "cmd"
        const val ARGS = "args"
        const val RESPONSE = "response"
        const val SUPPORTED_CMDS = "supported_cmds"
    }
}
