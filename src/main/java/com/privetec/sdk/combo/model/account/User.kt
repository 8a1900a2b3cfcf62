package com.privetec.sdk.combo.model.account

/**
 * Combo 用户；fangchenmiTtl 为防沉迷剩余时长（秒），null 表示不受限
 */
data class User(
    val comboId: String,
    val idp: String,
    val identityToken: String,
    val externalId: String,
    val isNewUser: Boolean,
    val fangchenmiTtl: Long? = null,
    val upushAliases: Map<String, String>? = null,
    val upushTags: Array<String>? = null
)
