/*
 * Failure action for the global UI mode that reopens the login-method dialog on the given
 * activity.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.combo.view.GlobalLoginDialog

/**
 * 国际模式登录失败：重新打开登录方式选择弹窗
 */
internal object SignInFailGlobalAction : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        GlobalLoginDialog.show(activity)
    }
}
