/*
 * Reads and writes SharedPreferences: the general int helpers take any file name, while the
 * last-IdP and recent-login extensions share the private combo_sdk file. The test expects a login
 * to set both values, and a global-mode login to go straight in only when recent-login is true.
 */
package com.privetec.sdk.core.utils

import android.content.Context

/**
 * SharedPreferences 读写
 */
object SharePreferenceUtils {
    /**
     * All the login extensions below read and write this one file.
     */
    internal const val FILE_NAME = "combo_sdk"
    internal const val LAST_IDP_KEY = "last_idp"
    internal const val RECENT_LOGINED_KEY = "is_recent_logined"

    fun getInt(key: String, default: Int, context: Context, fileName: String): Int =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getInt(key, default)

    fun putInt(key: String, value: Int, context: Context, fileName: String) {
        // apply writes to disk in the background, while later reads see the new value right away.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
    }

    internal fun preferences(context: Context) =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}

/**
 * 最近一次登录的 idp，没有则为 null
 */
fun SharePreferenceUtils.getLastIdP(context: Context): String? =
    preferences(context).getString(LAST_IDP_KEY, null)

fun SharePreferenceUtils.setLastIdP(context: Context, idp: String) {
    preferences(context).edit().putString(LAST_IDP_KEY, idp).apply()
}

/**
 * A fresh install or cleared data gives false.
 */
fun SharePreferenceUtils.isRecentLogined(context: Context): Boolean =
    preferences(context).getBoolean(RECENT_LOGINED_KEY, false)

fun SharePreferenceUtils.setIsRecentLogined(context: Context, isRecentLogined: Boolean) {
    preferences(context).edit().putBoolean(RECENT_LOGINED_KEY, isRecentLogined).apply()
}
