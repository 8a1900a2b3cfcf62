/*
 * Plain message types carried on the Bus between plug-ins, managers and the game. Subscribers
 * select them by class.
 */
package com.privetec.sdk.combo.model

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.InternalError

// Bus messages from the plug-ins. Those that no manager of this part receives (setup, purchase,
// ads, captcha, login info) are for the game to subscribe to.

data class LoginFailMessage(val error: InternalError)
data class LoginCancelMessage(val error: InternalError)
data class KickOutMessage(val shouldExit: Boolean)
/**
 * Messages without a payload are plain classes, so each post is a fresh instance compared by
 * identity.
 */
class LogoutSuccessMessage
data class LogoutFailMessage(val error: InternalError)
class QuitSuccessMessage
data class QuitFailMessage(val error: InternalError)
class SwitchAccountSuccessMessage
class UpdateGameSuccessMessage
data class UpdateGameFailMessage(val error: InternalError)
/**
 * Carries what checkIdentityExists needs; the idp comes from the credential.
 */
data class CheckIdentityExistsMessage(val credential: Credential, val externalId: String)
/**
 * linkCredential is the credential to attach to the account signed in with credential, as
 * performLinkIdentity does.
 */
data class LinkAccountMessage(val credential: Credential, val linkCredential: Credential)
data class DeleteLoginInfoMessage(val externalId: String)
class SetupSuccessMessage
data class PurchaseSuccessMessage(val orderId: String)
data class PurchaseFailMessage(val error: InternalError)
data class PurchasePendingMessage(val error: InternalError)
data class PreloadAdSuccessMessage(val placementId: String)
data class PreloadAdFailMessage(val error: InternalError)
data class ShowAdSuccessMessage(val status: ShowAdStatus, val adInfo: AdInfo)
data class ShowAdFailMessage(val error: InternalError)
data class CaptchaResultMessage(val captchaId: String, val captchaResult: String)
data class LoginEvent(val comboId: String, val idp: String)
data class RegisterEvent(val comboId: String, val idp: String)

/**
 * Sealed, with one object each, so subscribers can match the single Closed or Cleared case with an
 * is check.
 */
sealed class UserEvent {
    object Cleared : UserEvent()
}

sealed class ComplainEvent {
    object Closed : ComplainEvent()
}

sealed class RedeemGiftCodeEvent {
    object Closed : RedeemGiftCodeEvent()
}

/**
 * Posted when the announcements page calls close.
 */
sealed class AnnouncementsEvent {
    object Closed : AnnouncementsEvent()
}
