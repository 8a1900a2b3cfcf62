/*
 * Capabilities a game can query through ComboSDK.isFeatureAvailable.
 */
package com.privetec.sdk.combo.model

/**
 * 插件可提供的功能
 */
enum class Feature {
    QUIT,
    PRODUCT_QUANTITY,
    PRIVETEC_ACCOUNT,
    UPDATE_GAME,
    CONTACT_SUPPORT
}
