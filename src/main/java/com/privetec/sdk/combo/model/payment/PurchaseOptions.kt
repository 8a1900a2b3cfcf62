package com.privetec.sdk.combo.model.payment

/**
 * 商店支付选项基类
 */
abstract class PurchaseOptions
