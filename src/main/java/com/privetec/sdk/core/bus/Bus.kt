/*
 * Routes every SDK message through EventBus's default instance, so posters and subscribers need no
 * reference to each other; delivery picks subscribers by the class of the posted object.
 */
package com.privetec.sdk.core.bus

import org.greenrobot.eventbus.EventBus

/**
 * SDK 内部消息总线，基于 EventBus 的默认总线
 */
object Bus {
    fun register(subscriber: Any) {
        // EventBus throws when the same subscriber registers twice, so this check allows register
        // to be called repeatedly.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }
}
