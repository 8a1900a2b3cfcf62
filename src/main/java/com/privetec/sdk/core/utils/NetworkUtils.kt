/*
 * Reports whether the active network is connected, through the deprecated NetworkInfo API.
 */
package com.privetec.sdk.core.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * 网络状态
 */
object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the NetworkInfo is null, which counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
