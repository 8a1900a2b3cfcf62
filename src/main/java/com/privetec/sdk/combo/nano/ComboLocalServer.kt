/*
 * Serves files from the app's bundled assets over a local NanoHTTPD server. Each request drops its
 * query string and leading slashes, and its path is normalized and resolved under the "ComboSDK/"
 * asset folder. The asset is then streamed back as octet-stream with an open CORS header. Every
 * failure (empty URI, a path escaping the folder, a missing asset, I/O or other errors) is logged,
 * reported to ErrorTrackingManager and answered with a plain-text status response.
 */
package com.privetec.sdk.combo.nano

import android.content.Context
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.LocalServerError
import com.privetec.sdk.core.utils.LogUtils
import fi.iki.elonen.NanoHTTPD
import java.io.FileNotFoundException
import java.io.IOException

class ComboLocalServer(port: Int, private val context: Context) : NanoHTTPD(port) {

    private val tag = "ComboLocalServer"

    /**
     * The trailing slash lets the normalized path be appended directly, with no separator check.
     */
    private val defaultDir = "ComboSDK/"

    override fun serve(session: IHTTPSession?): Response {
        val uri = session?.uri

        // A null session also yields a null URI, so both cases end in a 400 response.
        if (uri.isNullOrEmpty()) {
            val errorMsg = "Bad request: URI is missing or empty"
            LogUtils.e({ tag }) { errorMsg }
            captureException(errorMsg, IllegalArgumentException(errorMsg))
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "text/plain",
                errorMsg
            )
        }

        // 去掉查询参数，获取路径部分，并去除开头的斜杠
        val uriPath = normalizePath(uri.substringBefore("?").trimStart('/'))
        // Null means a ".." segment tried to climb above the asset folder.
        if (uriPath == null) {
            val errorMsg = "Bad request: path leaves the asset directory"
            LogUtils.e({ tag }) { errorMsg }
            captureException(errorMsg, IllegalArgumentException(errorMsg))
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "text/plain",
                errorMsg
            )
        }
        val assetPath = defaultDir + uriPath

        LogUtils.d({ tag }) { "Requested URI: $uri, resolved asset path: $assetPath" }

        try {
            val inputStream = context.assets.open(assetPath)
            // The wildcard origin header lets pages from any origin fetch these assets.
            val response = newChunkedResponse(Response.Status.OK, "application/octet-stream", inputStream)
            response.addHeader("Access-Control-Allow-Origin", "*")
            return response
        } catch (e: FileNotFoundException) {

            val errorMsg = "Asset file not found: $assetPath"
            LogUtils.e({ tag }) { errorMsg }
            captureException(errorMsg, e)
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                errorMsg
            )

        } catch (e: IOException) {

            val errorMsg = "I/O error reading asset: $assetPath"
            LogUtils.e({ tag }) { errorMsg }
            captureException(errorMsg, e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                errorMsg
            )
        } catch (e: Exception) {
            val errorMsg = "Unknown error reading asset: $assetPath"
            LogUtils.e({ tag }) { errorMsg }
            captureException(errorMsg, e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                errorMsg
            )
        }

    }

    /**
     * Splits on both '/' and '\\', drops empty and "." segments, and lets ".." pop the previous
     * one. For example, "a/./b/../c" gives "a/c", while "../x" gives null.
     */
    private fun normalizePath(path: String): String? {
        val segments = mutableListOf<String>()
        for (segment in path.split('/', '\\')) {
            when (segment) {
                "", "." -> {}
                ".." -> if (segments.isEmpty()) return null else segments.removeAt(segments.lastIndex)
                else -> segments.add(segment)
            }
        }
        return segments.joinToString("/")
    }

    /**
     * Wraps the message and cause in a LocalServerError before reporting.
     */
    private fun captureException(msg: String, e: Exception) {
        ErrorTrackingManager.captureException(
            Errors.create(
                LocalServerError(
                    msg, e
                )
            )
        )
    }
}
