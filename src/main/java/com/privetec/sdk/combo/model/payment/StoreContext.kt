package com.privetec.sdk.combo.model.payment

/**
 * 商店上下文基类
 */
abstract class StoreContext

/**
 * vivo 商店上下文
 */
class VivoStoreContext : StoreContext()
