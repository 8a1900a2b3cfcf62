/*
 * Push plug-in: setup registers the device with the push service and keeps the returned token, and
 * setAliases and setTags bind to that token. Both binding calls do nothing until setup has
 * produced a token, so setup must come first.
 */
package com.privetec.sdk.upush

import android.app.Activity
import com.privetec.sdk.combo.interfaces.IPush
import com.privetec.sdk.core.utils.LogUtils
import com.upush.sdk.PushService

/**
 * upush 推送插件：setup 时注册设备，别名与标签绑定到该设备
 */
class UPush : IPush {
    private val tag = "UPush#"

    override var deviceToken: String? = null
        private set

    override fun setup(activity: Activity, distro: String) {
        // A later setup replaces the token, and later bindings go to the new one.
        deviceToken = PushService.register(activity, distro)
        LogUtils.d({ tag }) { "setup distro = $distro deviceToken = $deviceToken" }
    }

    override fun setAliases(activity: Activity, aliases: Map<String, String>) {
        val token = deviceToken ?: return
        // Each map entry becomes one alias call, with the key as the alias type.
        aliases.forEach { (type, alias) -> PushService.setAlias(token, type, alias) }
    }

    override fun setTags(activity: Activity, tags: Array<String>) {
        val token = deviceToken ?: return
        // The array is spread into the varargs call, and an empty array still makes one call.
        PushService.addTags(token, *tags)
    }
}
