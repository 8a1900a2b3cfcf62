/*
 * Opens a short link outside the app after appending game data as query parameters. The outcome is
 * reported through the callback.
 */
package com.privetec.sdk.combo.manager

import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.utils.openExternalLink
import com.privetec.sdk.core.utils.LogUtils

/**
 * 玩家相关的页面跳转
 */
object GamerManager {
    private const val tag = "GamerManager"

    /**
     * 以 gameData 为查询参数打开短链；callback 成功时得到 null，否则得到错误
     */
    fun openShortLink(
        context: Context,
        shortLink: String,
        gameData: Map<String, String>,
        callback: (InternalError?) -> Unit
    ) {
        LogUtils.i(tag, "openShortLink shortLink = $shortLink")
        // Only http and https URLs pass. Anything else fails with an InvalidArgumentsError that
        // holds the raw short link.
        if (!URLUtil.isNetworkUrl(shortLink)) {
            callback(InternalError(InvalidArgumentsError("short_link", shortLink)))
            return
        }
        val builder = Uri.parse(shortLink).buildUpon()
        // Each entry is appended in map order, and existing query parameters stay. For example, a
        // link with no query and {role=1} gains ?role=1.
        gameData.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        val url = builder.build().toString()
        // If the link cannot be opened, the error holds the full built URL rather than the short
        // link.
        callback(if (openExternalLink(context, url)) null else InternalError(InvalidArgumentsError("short_link", url)))
    }
}
