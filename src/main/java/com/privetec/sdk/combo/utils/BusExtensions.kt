/*
 * Gives the plug-ins one named call per result, each posting a message object on Bus so that
 * subscribers receive it by its class. Failures arrive already wrapped as InternalError, except
 * for loginCancel, which builds its own error from UserCancelled.
 */
package com.privetec.sdk.combo.utils

import com.privetec.sdk.combo.model.DeleteLoginInfoMessage
import com.privetec.sdk.combo.model.LoginCancelMessage
import com.privetec.sdk.combo.model.LogoutSuccessMessage
import com.privetec.sdk.combo.model.PreloadAdFailMessage
import com.privetec.sdk.combo.model.PreloadAdSuccessMessage
import com.privetec.sdk.combo.model.PurchaseFailMessage
import com.privetec.sdk.combo.model.PurchasePendingMessage
import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.QuitFailMessage
import com.privetec.sdk.combo.model.QuitSuccessMessage
import com.privetec.sdk.combo.model.SetupSuccessMessage
import com.privetec.sdk.combo.model.ShowAdFailMessage
import com.privetec.sdk.combo.model.ShowAdSuccessMessage
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.core.bus.Bus

// The plug-ins report their results through these Bus messages.

fun Bus.setupSuccess() = post(SetupSuccessMessage())

/**
 * 发出登录凭证，由 IdPManager.onLoginSuccess 接收并向服务端登录
 */
fun Bus.loginSuccess(credential: Credential) = post(credential)

/**
 * The cancel is reported as an error built by Errors.create from a UserCancelled cause.
 */
fun Bus.loginCancel() = post(LoginCancelMessage(Errors.create(UserCancelled())))

fun Bus.logoutSuccess() = post(LogoutSuccessMessage())

fun Bus.quitSuccess() = post(QuitSuccessMessage())

fun Bus.quitFail(error: InternalError) = post(QuitFailMessage(error))

fun Bus.purchaseSuccess(message: PurchaseSuccessMessage) = post(message)

fun Bus.purchaseFail(error: InternalError) = post(PurchaseFailMessage(error))

/**
 * A pending purchase also carries an InternalError, but it is posted as its own message type,
 * separate from PurchaseFailMessage.
 */
fun Bus.purchasePending(error: InternalError) = post(PurchasePendingMessage(error))

fun Bus.preloadSuccess(placementId: String) = post(PreloadAdSuccessMessage(placementId))

fun Bus.preloadAdFail(error: InternalError) = post(PreloadAdFailMessage(error))

fun Bus.showAdSuccess(message: ShowAdSuccessMessage) = post(message)

fun Bus.showAdFail(error: InternalError) = post(ShowAdFailMessage(error))

/**
 * 请账号插件删除 externalId 的本地登录信息
 */
fun Bus.deleteLoginInfo(externalId: String) = post(DeleteLoginInfoMessage(externalId))
