/*
 * Adapts the vivo union SDK to the combo identity, store and lifecycle interfaces, turning SDK
 * callbacks into Bus events. onCreate must run first, because it registers the account callback
 * that login() depends on: login() only starts the SDK flow, and the result arrives later through
 * LoginCallback. A successful login resets the shared user record and fills it from the account
 * callback. A real-name lookup then adds isRealName and age before a credential is posted.
 * Purchases read the same record for the payer's openId, and the pay result code picks a success,
 * cancel, pending or failure event.
 */
package com.privetec.sdk.vivo

import android.app.Activity
import android.os.Bundle
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IStore
import com.privetec.sdk.combo.interfaces.IdPParameters
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.account.VivoCredential
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.combo.model.error.cause.operation.StoreError
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PurchaseOptions
import com.privetec.sdk.combo.model.payment.StoreContext
import com.privetec.sdk.combo.model.payment.VivoPurchaseOptions
import com.privetec.sdk.combo.model.payment.VivoStoreContext
import com.privetec.sdk.combo.utils.loginCancel
import com.privetec.sdk.combo.utils.loginSuccess
import com.privetec.sdk.combo.utils.logoutSuccess
import com.privetec.sdk.combo.utils.purchaseFail
import com.privetec.sdk.combo.utils.purchasePending
import com.privetec.sdk.combo.utils.purchaseSuccess
import com.privetec.sdk.combo.utils.quitFail
import com.privetec.sdk.combo.utils.quitSuccess
import com.privetec.sdk.combo.utils.setupSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.postDelayed
import com.vivo.unionsdk.open.VivoAccountCallback
import com.vivo.unionsdk.open.VivoExitCallback
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoRealNameInfoCallback
import com.vivo.unionsdk.open.VivoUnionSDK
import kotlinx.coroutines.MainScope

class Vivo : IIdP, IStore, ILifeCycle {

    private val tag = "ViDistro#"

    /**
     * A single record shared by the login callbacks and the pay path. LoginCallback mutates it in
     * place and it is never replaced, so getPayInfo sees whatever the latest login wrote.
     */
    @Volatile
    private var user: User = User()


    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        VivoUnionSDK.onPrivacyAgreed(activity)
        // Only LoginCallback posts login events, so without this registration a login() call would
        // never surface a result on the Bus.
        VivoUnionSDK.registerAccountCallback(activity, LoginCallback(activity))
        OrderHandler.registerOrderEventHandler(activity)
    }

    override fun setup(activity: Activity, idPParameters: IdPParameters) {
        // idPParameters is not read. Setup always reports success after a fixed 5000 ms delay on a
        // new main-thread scope, and it has no failure path.
        MainScope().postDelayed(5000L) {
            Bus.setupSuccess()
        }
    }

    override fun login(activity: Activity) {
        LogUtils.d({ tag }) { "login(...) called" }
        // The call is fire-and-forget: the outcome comes back through the LoginCallback registered
        // in onCreate.
        VivoUnionSDK.login(activity)
    }

    override fun quit(activity: Activity) {
        LogUtils.d({ tag }) { "quit(...) called" }
        // The exit callback decides the event: cancel maps to quitFail with UserCancelled, and
        // confirm maps to quitSuccess.
        VivoUnionSDK.exit(activity, object : VivoExitCallback {
            override fun onExitCancel() {
                LogUtils.d({ tag }) { "onExitCancel" }
                Bus.quitFail(Errors.create(UserCancelled()))
            }

            override fun onExitConfirm() {
                LogUtils.d({ tag }) { "onExitConfirm" }
                Bus.quitSuccess()
            }
        })
    }

    override fun isFeatureAvailable(feature: Feature): Boolean {
        // Only QUIT and PRODUCT_QUANTITY are reported available; every other feature answers
        // false.
        return when (feature) {
            Feature.QUIT -> true
            Feature.PRODUCT_QUANTITY -> true
            else -> false
        }
    }

    override fun <T : PurchaseOptions> purchase(activity: Activity, order: Order, purchaseOptions: T) {
        // Options of any other PurchaseOptions type are rejected with an InvalidArgumentsError
        // naming the expected type, and nothing is sent to the SDK.
        if (purchaseOptions !is VivoPurchaseOptions) {
            val e = Errors.create(
                InvalidArgumentsError(
                    "VivoPurchaseOptions",
                    purchaseOptions.toString()))
            Bus.purchaseFail(e)
            return
        }
        startToPay(activity, purchaseOptions, order)
    }

    override fun getStoreContext(): StoreContext {
        return VivoStoreContext()
    }

    private fun queryRealNameInfo(activity: Activity) {
        LogUtils.d({ tag }) { "queryRealNameInfo(...) called" }
        // Either callback finishes the login by posting the credential; the success path first
        // copies isRealName and age into user.
        VivoUnionSDK.getRealNameInfo(activity, object : VivoRealNameInfoCallback {
            override fun onGetRealNameInfoSucc(isRealName: Boolean, age: Int) {
                LogUtils.d({ tag }) { "onGetRealNameInfoSucc(...) called : [ isRealName = $isRealName , age = $age ]" }
                user.isRealName = isRealName
                user.age = age
                callbackLoginSucceeded()
            }

            // Login still succeeds when this lookup fails; `isRealName` and `age` then keep the
            // defaults that `onVivoAccountLogin` set for the new account.
            override fun onGetRealNameInfoFailed() {
                LogUtils.e({ tag }) { "onGetRealNameInfoFailed() called" }
                callbackLoginSucceeded()
            }

        })
    }

    private fun callbackLoginSucceeded() {
        // The credential is built from user at call time, so onVivoAccountLogin must fill openId,
        // name and authToken before the real-name lookup starts.
        val credential = VivoCredential(
            user.openId,
            user.name,
            user.authToken,
            user.isRealName,
            user.age)
        Bus.loginSuccess(credential)
    }

    private fun startToPay(
        activity: Activity,
        options: VivoPurchaseOptions,
        order: Order) {
        val payInfo = getPayInfo(options)
        LogUtils.d({ tag }) { "startToPay(...) called, VivoPayInfo: [ $payInfo ]" }
        // Only code 0 reports the SDK transNo to OrderHandler. The success message carries the
        // merchant order number from options rather than transNo.
        VivoUnionSDK.payV2(activity, payInfo) { resultCode, resultInfo ->
            LogUtils.d({ tag }) { "pay finished, [ $resultCode , $resultInfo ]" }
            // vivo result codes: 0 success, -1 cancelled, -100 unknown status
            when (resultCode) {
                0 -> {
                    LogUtils.d({ tag }) { "pay succeeded" }
                    OrderHandler.reportCurrentOrderComplete(resultInfo.transNo)
                    Bus.purchaseSuccess(PurchaseSuccessMessage(options.cpOrderNumber))
                }

                -1 -> {
                    LogUtils.e({ tag }) { "pay cancelled" }
                    Bus.purchaseFail(Errors.create(UserCancelled()))
                }

                -100 -> {
                    LogUtils.e({ tag }) { "pay unknonw status" }
                    // -100 is treated as pending rather than failed: a StoreError carrying the
                    // order and the code text is posted through purchasePending.
                    val e = StoreError(order, "vivo", resultCode.toString()).convertInternalError()
                    Bus.purchasePending(e)
                }

                else -> {
                    LogUtils.e({ tag }) { "pay failed code = $resultCode" }
                    // Any other code, for example -2, becomes a StoreError with "vivo" and "-2"
                    // and is posted through purchaseFail.
                    val e = StoreError(order, "vivo", resultCode.toString()).convertInternalError()
                    Bus.purchaseFail(e)
                }
            }
        }
    }

    private fun getPayInfo(options: VivoPurchaseOptions): VivoPayInfo {
        return VivoPayInfo.Builder().run {
            // extUid holds whatever openId the latest login stored, which is blank when the login
            // callback received a null openId.
            setExtUid(user.openId)

            setAppId(options.appId)
            setCpOrderNo(options.cpOrderNumber)
            setOrderAmount(options.orderAmount.toString())
            setProductName(options.productName)
            setProductDesc(options.productDesc)
            setVivoSignature(options.signature)
            setNotifyUrl(options.notifyUrl)
            // Optional fields go through takeIf, so blank text becomes null. A roleId of "  " is
            // passed as null, while "42" passes unchanged.
            setExpireTime(options.expireTime.takeIf { it.isNotBlank() })
            setRoleLevel(options.level.takeIf { it.isNotBlank() })
            setVipLevel(options.vip.takeIf { it.isNotBlank() })
            setBalance(options.balance.takeIf { it.isNotBlank() })
            setParty(options.party.takeIf { it.isNotBlank() })
            setRoleId(options.roleId.takeIf { it.isNotBlank() })
            setRoleName(options.roleName.takeIf { it.isNotBlank() })
            setServerName(options.serverName.takeIf { it.isNotBlank() })
            setExtInfo(options.extInfo.takeIf { it.isNotBlank() })

            build()
        }
    }

    override fun getVersion(): String {
        return "1.23.0"
    }

    inner class LoginCallback(private val activity: Activity) : VivoAccountCallback {

        override fun onVivoAccountLogin(userName: String?, openId: String?, authToken: String?) {
            LogUtils.d({ tag }) { "login successfully, [ openId = $openId , userName = $userName , userName = $userName ]" }
            // OrderHandler gets the raw openId, which may be null, before user is updated; user
            // then stores "" for each null value.
            OrderHandler.queryAndProcessAsync(openId)
            user.run {
                this.openId = openId ?: ""
                this.name = userName ?: ""
                this.authToken = authToken ?: ""
                // isRealName and age are reset so values from an earlier account cannot carry into
                // this credential if the lookup fails.
                this.isRealName = false
                this.age = 0
            }
            // This call must follow the field updates, because the lookup's callbacks build the
            // credential from user.
            queryRealNameInfo(activity)
        }

        override fun onVivoAccountLogout(code: Int) {
            // Every logout code, whatever its value, is reported as logoutSuccess.
            LogUtils.e({ tag }) { "onAccountLogout(...) called, code = $code" }
            Bus.logoutSuccess()
        }

        override fun onVivoAccountLoginCancel() {
            LogUtils.e({ tag }) { "onAccountLoginCancel(...) called" }
            Bus.loginCancel()
        }

    }

}
