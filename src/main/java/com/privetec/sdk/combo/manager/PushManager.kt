/*
 * Sends push setup, alias and tag calls to every registered IPush module. It keeps the Activity
 * passed to setup as a weak reference for later alias and tag calls. loadModules must run first,
 * because pushMap is lateinit and any earlier use throws.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity

import com.privetec.sdk.combo.interfaces.IPush
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.parmeters.GlobalParameters

import java.lang.ref.WeakReference
import java.util.EnumMap

object PushManager {
    private const val tag = "PushManager"
    internal lateinit var pushMap: EnumMap<Module, IPush>
    /**
     * Held weakly so the manager does not keep the Activity alive. If the Activity is gone, alias
     * and tag updates are skipped silently.
     */
    private var cacheActivity: WeakReference<Activity>? = null

    /**
     * 加载插件模块
     */
    internal fun loadModules(pushMap: EnumMap<Module, IPush>) {
        this.pushMap = pushMap
    }

    /**
     * 初始化发布包信息
     *
     * @param distro 发布包名
     */
    fun setup(activity: Activity, distro: String) {
        cacheActivity?.clear()
        cacheActivity = WeakReference(activity)
        pushMap.forEach {
            it.value.setup(activity, distro)
        }
    }

    /**
     * 获取设备号标识
     *
     * @return 如果启用 upush，则返回第一个推送模块的设备标识，否则为 null
     */
    fun getDeviceToken() =
        if (GlobalParameters.getBooleanValue("upush_android_enabled"))
            /**
             * EnumMap iterates in enum declaration order, so the token comes from the registered
             * module whose Module constant is declared first.
             */
            pushMap.entries.firstOrNull()?.value?.deviceToken else null

    /**
     * 设置设备号与用户的绑定关系以及用户特征值
     * @param user 包含 upushAliases 和 upushTags 信息
     */
    fun setPushData(user: User?) {
        // A null user makes both calls no-ops.
        setAliases(user?.upushAliases)
        setTags(user?.upushTags)
    }

    private fun setAliases(upushAliases: Map<String, String>?) {
        if (upushAliases.isNullOrEmpty()) return
        withActivity { activity ->
            pushMap.forEach {
                it.value.setAliases(activity, upushAliases)
            }
        }
    }

    private fun setTags(upushTags: Array<String>?) {
        if (upushTags.isNullOrEmpty()) return
        withActivity { activity ->
            pushMap.forEach {
                it.value.setTags(activity, upushTags)
            }
        }
    }

    /**
     * Runs the action only while the cached Activity still exists. Otherwise the action is dropped
     * without error.
     */
    private fun withActivity(activityAction: (Activity) -> Unit) {
        cacheActivity?.get()?.also(activityAction)
    }
}
