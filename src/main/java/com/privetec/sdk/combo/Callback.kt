/*
 * Relays manager results to the single listener the game registered, so managers never hold the
 * listener themselves. Each relay uses a safe call. Before ComboSDK.setup sets the listener, every
 * result is dropped silently. A later setup replaces the listener for all results that follow.
 */
package com.privetec.sdk.combo

import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError

/**
 * 把各管理器的结果转给游戏的监听器，监听器由 ComboSDK.setup 设置
 */
object Callback {
    /**
     * internal, so games reach it only through ComboSDK.setup. It is null until then.
     */
    internal var listener: Listener? = null

    /**
     * 游戏的监听器；没有覆盖的回调什么都不做
     */
    interface Listener {
        fun onLoginSuccess(user: User) {}
        fun onLoginFail(error: InternalError) {}
        fun onLogout(comboId: String) {}
        fun onLogoutFail(error: InternalError) {}
        fun onKickOut(shouldExit: Boolean) {}
        fun onQuit() {}
        fun onQuitFail(error: InternalError) {}
        fun onUpdateGameSuccess() {}
        fun onUpdateGameFail(error: InternalError) {}
        fun onComplain() {}
        fun onComplainFail(error: InternalError) {}
        fun onRedeemGiftCode() {}
        fun onRedeemGiftCodeFail(error: InternalError) {}
    }

    /**
     * Each relay yields null when no listener is set, and callers ignore the value.
     */
    fun onLoginSuccess(user: User) = listener?.onLoginSuccess(user)
    fun onLoginFail(error: InternalError) = listener?.onLoginFail(error)
    fun onLogout(comboId: String) = listener?.onLogout(comboId)
    fun onLogoutFail(error: InternalError) = listener?.onLogoutFail(error)
    fun onKickOut(shouldExit: Boolean) = listener?.onKickOut(shouldExit)
    fun onQuit() = listener?.onQuit()
    fun onQuitFail(error: InternalError) = listener?.onQuitFail(error)
    fun onUpdateGameSuccess() = listener?.onUpdateGameSuccess()
    fun onUpdateGameFail(error: InternalError) = listener?.onUpdateGameFail(error)
    fun onComplain() = listener?.onComplain()
    fun onComplainFail(error: InternalError) = listener?.onComplainFail(error)
    fun onRedeemGiftCode() = listener?.onRedeemGiftCode()
    fun onRedeemGiftCodeFail(error: InternalError) = listener?.onRedeemGiftCodeFail(error)
}
