package com.privetec.sdk.api.model.options

/**
 * 兑换码选项；giftCode 为空时打开兑换页面，width、height 为页面占屏幕的百分比
 */
data class RedeemGiftCodeOptions(
    val giftCode: String? = null,
    val serverId: Int,
    val roleId: String,
    val roleName: String,
    val width: Int? = null,
    val height: Int? = null
)
