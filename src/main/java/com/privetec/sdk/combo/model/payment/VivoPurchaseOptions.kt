package com.privetec.sdk.combo.model.payment

/**
 * vivo 支付选项；可选字段为空白时不传给 vivo
 */
data class VivoPurchaseOptions(
    val appId: String,
    val cpOrderNumber: String,
    val orderAmount: Int,
    val productName: String,
    val productDesc: String,
    val signature: String,
    val notifyUrl: String,
    val expireTime: String = "",
    val level: String = "",
    val vip: String = "",
    val balance: String = "",
    val party: String = "",
    val roleId: String = "",
    val roleName: String = "",
    val serverName: String = "",
    val extInfo: String = ""
) : PurchaseOptions()
