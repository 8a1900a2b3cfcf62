/*
 * Identity-provider plug-in contract. Only setup, login, isFeatureAvailable and getVersion must be
 * implemented. Every other member has a do-nothing or fixed default, so a plug-in overrides just
 * what its provider supports.
 */
package com.privetec.sdk.combo.interfaces

import android.app.Activity
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.RoleInfo
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.utils.logoutSuccess
import com.privetec.sdk.core.bus.Bus

/**
 * 身份提供方插件；登录结果经 Bus 发回 IdPManager
 */
interface IIdP {
    fun setup(activity: Activity, idPParameters: IdPParameters)

    fun login(activity: Activity)

    /**
     * 默认没有账号会话可结束，直接报告登出成功
     */
    fun logout(activity: Activity) {
        Bus.logoutSuccess()
    }

    fun quit(activity: Activity) {}

    fun switchAccount(activity: Activity) {}

    fun isFeatureAvailable(feature: Feature): Boolean

    fun reportCreateRole(roleInfo: RoleInfo) {}

    fun reportEnterGame(roleInfo: RoleInfo) {}

    fun signInCompletion(isSucceed: Boolean, credential: Credential, error: InternalError?) {}

    /**
     * false means no guest account was reset. Plug-ins without guest accounts keep this default.
     */
    fun resetGuest(activity: Activity): Boolean = false

    fun updateGame(activity: Activity, options: UpdateGameOptions) {}

    fun contactSupport(activity: Activity) {}

    /**
     * 上次登录的凭证，没有则为 null
     */
    val lastCredential: Credential?
        get() = null

    fun getVersion(): String
}
