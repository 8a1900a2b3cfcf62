/*
 * Store plug-in contract that ComboSDK forwards purchases and store-context lookups to.
 */
package com.privetec.sdk.combo.interfaces

import android.app.Activity
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PurchaseOptions
import com.privetec.sdk.combo.model.payment.StoreContext

/**
 * 商店插件；支付结果经 Bus 发出
 */
interface IStore {
    /**
     * Each store reads its own PurchaseOptions subtype.
     */
    fun <T : PurchaseOptions> purchase(activity: Activity, order: Order, purchaseOptions: T)

    fun getStoreContext(): StoreContext
}
