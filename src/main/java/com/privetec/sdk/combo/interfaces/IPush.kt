/*
 * Push plug-in contract: set up with a distro name, then aliases and tags are applied per
 * activity.
 */
package com.privetec.sdk.combo.interfaces

import android.app.Activity

/**
 * 推送插件
 */
interface IPush {
    fun setup(activity: Activity, distro: String)

    /**
     * 注册后得到的设备标识，未注册时为 null
     */
    val deviceToken: String?

    fun setAliases(activity: Activity, aliases: Map<String, String>)

    fun setTags(activity: Activity, tags: Array<String>)
}
