package com.privetec.sdk.combo.model

/**
 * SDK 界面模式：中国或国际
 */
enum class UIMode {
    CHINA,
    GLOBAL
}
