/*
 * Lets plug-ins react to the game activity's onCreate. The default does nothing.
 */
package com.privetec.sdk.combo.interfaces

import android.app.Activity
import android.os.Bundle

/**
 * 接收游戏 Activity 生命周期的插件
 */
interface ILifeCycle {
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
}
