/*
 * Callback that takes an Activity and hands it to IdPManager.backToLogin.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity

/**
 * 返回登录界面
 */
internal object BackToLoginAction : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        IdPManager.backToLogin(activity)
    }
}
