package com.privetec.sdk.combo.model.payment

/**
 * 游戏订单
 */
data class Order(val orderId: String, val productId: String, val quantity: Int = 1)
