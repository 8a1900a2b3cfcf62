/*
 * Holds the string parameters the game passes at setup and answers lookups with defaults instead
 * of nulls; readers such as ComboClient look values up at each use, so a later setup takes effect
 * on the next read.
 */
package com.privetec.sdk.combo.parmeters

import com.privetec.sdk.combo.model.UIMode

/**
 * 游戏参数，由 ComboSDK.setup 传入
 */
object GlobalParameters {
    private var parameters: Map<String, String> = emptyMap()

    /**
     * 参数 sdk_ui_mode 为 global 时是国际模式，其余为中国模式
     */
    val sdkUiMode: UIMode
        get() = if (getStringValue("sdk_ui_mode") == "global") UIMode.GLOBAL else UIMode.CHINA

    /**
     * The whole map is replaced, so keys absent from the new map fall back to their defaults
     * afterwards.
     */
    internal fun setup(parameters: Map<String, String>) {
        this.parameters = parameters
    }

    /**
     * A missing key returns default, which is "" unless the caller gives another.
     */
    fun getStringValue(key: String, default: String = ""): String = parameters[key] ?: default

    /**
     * Only the text "true", in any letter case, gives true; a missing key gives false.
     */
    fun getBooleanValue(key: String): Boolean = parameters[key].toBoolean()
}
