/*
 * Routes account operations such as login, logout, quit, game updates, role reports and support to
 * identity-provider modules kept in an EnumMap keyed by Module, and turns the results those
 * modules post on the Bus into Callback calls to the game. loadModules must run first, because
 * idPMap is lateinit and every other method reads it; setup and login then cache a weak reference
 * to the Activity that withActivity later uses for every dialog. A credential from onLoginSuccess
 * or onLinkAccountSuccess goes through signIn, which saves its IdP and runs performSignIn in a
 * main-dispatcher coroutine; the outcome then reaches signInSuccess or signInFail. State shared
 * across calls is user, the cached activity, fangchenmiDialog and the main-looper handler that
 * carries kickOutRunnable.
 */
package com.privetec.sdk.combo.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.IIdPFeature
import com.privetec.sdk.combo.interfaces.IPrivetecAccount
import com.privetec.sdk.combo.interfaces.IdPParameters
import com.privetec.sdk.combo.model.CheckIdentityExistsMessage
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.KickOutMessage
import com.privetec.sdk.combo.model.LinkAccountMessage
import com.privetec.sdk.combo.model.LoginCancelMessage
import com.privetec.sdk.combo.model.LoginEvent
import com.privetec.sdk.combo.model.LoginFailMessage
import com.privetec.sdk.combo.model.LogoutFailMessage
import com.privetec.sdk.combo.model.LogoutSuccessMessage
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.QuitFailMessage
import com.privetec.sdk.combo.model.QuitSuccessMessage
import com.privetec.sdk.combo.model.RegisterEvent
import com.privetec.sdk.combo.model.RoleInfo
import com.privetec.sdk.combo.model.SwitchAccountSuccessMessage
import com.privetec.sdk.combo.model.UIMode
import com.privetec.sdk.combo.model.UpdateGameFailMessage
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.UpdateGameSuccessMessage
import com.privetec.sdk.combo.model.UserEvent
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.IdP
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.model.account.TapTapCredential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.model.error.cause.FeatureNotAvailable
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.error.cause.operation.LoginError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.deleteLoginInfo
import com.privetec.sdk.combo.view.FangchenmiAlertDialog
import com.privetec.sdk.combo.view.GlobalLoginDialog
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.getLastIdP
import com.privetec.sdk.core.utils.isRecentLogined
import com.privetec.sdk.core.utils.setIsRecentLogined
import com.privetec.sdk.core.utils.setLastIdP
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import java.util.EnumMap

internal object IdPManager {

    private const val tag: String = "IdPManager"

    /**
     * Reading this before loadModules throws UninitializedPropertyAccessException. EnumMap
     * iterates in Module's declaration order, so every "first module" choice below follows that
     * order.
     */
    private lateinit var idPMap: EnumMap<Module, IIdP>
    /**
     * Bound to the main looper. onDestroy and onLogoutSuccess remove kickOutRunnable from it so a
     * pending kick-out dialog does not fire after teardown or logout.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so this object does not keep a finished Activity alive; once the reference is
     * cleared or collected, withActivity silently does nothing.
     */
    private var loginCacheActivity: WeakReference<Activity>? = null

    private const val IDP_MUST_LINK_PRIVETEC = "idp_must_link_privetec"
    private const val INVALID_CREDENTIAL = "invalid_credential"
    private const val ACCESS_DENIED = "access_denied"
    private const val GAME_AGE_RESTRICTED = "game_age_restricted"
    private const val FANG_CHEN_MI_TIME_RESTRICTED = "fangchenmi_time_restricted"
    private const val FANG_CHEN_MI_AGE_RESTRICTED = "fangchenmi_age_restricted"
    /**
     * Server error codes that signInFail treats as client errors. A match shows the client error
     * dialog and skips both the server retry dialog and the failure callback.
     */
    private val interceptSignInErrorList = setOf(
        FANG_CHEN_MI_TIME_RESTRICTED,
        FANG_CHEN_MI_AGE_RESTRICTED,
        GAME_AGE_RESTRICTED,
        ACCESS_DENIED,
        IDP_MUST_LINK_PRIVETEC,
        INVALID_CREDENTIAL
    )

    /**
     * The lint check is suppressed because a singleton holds a dialog that references a Context;
     * onDestroy nulls it.
     */
    @SuppressLint("StaticFieldLeak")
    internal var fangchenmiDialog: FangchenmiAlertDialog? = null
    /**
     * One shared instance, because Handler.removeCallbacks only removes a Runnable that is
     * identical to the one posted.
     */
    internal val kickOutRunnable: Runnable = Runnable { showFangchenmiKickOutDialog() }

    private const val CURRENT_USER_ALREADY_LINKED = "current_user_already_linked"
    private const val LINKED_USER_ALREADY_EXISTS = "linked_user_already_exists"
    private const val IDP_UNSUPPORTED_LINK = "idp_unsupported_link"
    /**
     * Codes that linkIdentityFail treats as client errors; INVALID_CREDENTIAL appears in both
     * sets.
     */
    private val interceptLinkIdentityErrorList = setOf(
        INVALID_CREDENTIAL,
        CURRENT_USER_ALREADY_LINKED,
        LINKED_USER_ALREADY_EXISTS,
        IDP_UNSUPPORTED_LINK
    )

    /**
     * Set while a user is signed in and nulled by clearUser. loginSuccess dereferences it with !!,
     * so it must be set before loginSuccess runs.
     */
    internal var user: User? = null

    internal fun loadModules(idPMap: EnumMap<Module, IIdP>) {
        this.idPMap = idPMap
        Bus.register(this@IdPManager)
    }

    /**
     * Replaces the cached activity, then passes the same game id to every loaded module's setup.
     */
    fun setup(activity: Activity, gameId: String) {
        loginCacheActivity?.clear()
        loginCacheActivity = WeakReference(activity)
        idPMap.forEach { entry ->
            entry.value.setup(activity, IdPParameters(gameId))
        }
    }

    /**
     * After unregistering, module results no longer reach the game. idPMap and user are left as
     * they are.
     */
    fun onDestroy() {
        LogUtils.d({ "onDestroy called" }, { "clear kickOutRunnable" })
        Bus.unregister(this@IdPManager)
        fangchenmiDialog = null
        handler.removeCallbacks(kickOutRunnable)
    }

    /**
     * An empty module map fails at once with FeatureNotAvailable, so the game always gets an
     * answer in that case.
     */
    fun login(activity: Activity) {
        loginCacheActivity?.clear()
        loginCacheActivity = WeakReference(activity)
        if (idPMap.isEmpty()) {
            LogUtils.e(tag, "login idPMap.isEmpty")
            val error = InternalError(
                FeatureNotAvailable()
            )
            Callback.onLoginFail(error)
            return
        }
        val sdkUiMode = GlobalParameters.sdkUiMode
        LogUtils.d({ "login called" }, { "uiMode = $sdkUiMode" })
        // Any other UI mode falls through with no login attempt and no callback.
        when (sdkUiMode) {
            UIMode.CHINA -> {
                chinaLogin(activity)
            }
            UIMode.GLOBAL -> {
                globalLogin(activity)
            }
            else -> {
            }
        }
    }

    /**
     * 中国登录逻辑
     */
    private fun chinaLogin(activity: Activity) {
        // Auto-login needs both a stored IdP and the recent flag. Otherwise PRIVETEC_ACCOUNT is
        // preferred, then the first module in EnumMap order, which is Module's declaration order.
        LogUtils.i(tag, "called chinaLogin")
        val lastIdP = getLastIdP(activity)
        val isRecentLoggedIn = SharePreferenceUtils.isRecentLogined(activity)
        LogUtils.i(tag, "chinaLogin lastIdP = $lastIdP,isRecentLoggedIn = $isRecentLoggedIn")
        // 有上次登录的 idp 且近期登录过，则尝试自动执行登录
        if (lastIdP != null && isRecentLoggedIn) {
            // If the stored IdP's module is not loaded or the activity is gone, this does nothing
            // and sends no callback.
            login(lastIdP)
        } else {
            // 引导登录
            if (idPMap[Module.PRIVETEC_ACCOUNT] != null) {
                LogUtils.i(tag, "login privetec_account")
                idPMap[Module.PRIVETEC_ACCOUNT]?.login(activity)
            } else {
                LogUtils.i(tag, "login With First Available IdP")
                idPMap.values.firstOrNull()?.login(activity)
            }
        }
    }

    /**
     * 国际登录逻辑
     */
    private fun globalLogin(activity: Activity) {
        LogUtils.i(tag, "called globalLogin")
        val lastIdP = getLastIdP(activity)
        // The flag is read from GlobalParameters under this key.
        val isGuestAutoLogin =
            GlobalParameters.getBooleanValue(
                "guest_auto_login_enabled"
            )
        val isRecentLoggedIn = SharePreferenceUtils.isRecentLogined(activity)
        LogUtils.i(
            tag, "lastIdP = $lastIdP, guestAutoLoginEnabled = $isGuestAutoLogin, " +
                    "isRecentLoggedIn = $isRecentLoggedIn"
        )
        // The first matching branch wins. For example, a stored GUEST IdP that is not recent opens
        // the selection dialog with its last credential, even when guest auto-login is on, because
        // the lastIdP branch is checked first.
        when {
            lastIdP != null -> {
                if (isRecentLoggedIn) {
                    LogUtils.i(tag, "globalLogin login lastIdP = $lastIdP")
                    login(lastIdP)
                } else {
                    LogUtils.i(tag, "Open login option selection view lastIdP = $lastIdP")
                    // getLastCredential returns null when that IdP's module is not loaded, and the
                    // dialog is then shown without a credential.
                    GlobalLoginDialog.show(activity, getLastCredential(lastIdP))
                }
            }
            // 开启游客自动登录且近期未登录
            isGuestAutoLogin && !isRecentLoggedIn -> {
                LogUtils.i(tag, "globalLogin guest")
                login(IdP.GUEST)
            }
            // 引导登录
            else -> {
                LogUtils.i(tag, "Open login option selection view")
                GlobalLoginDialog.show(activity)
            }
        }
    }

    /**
     * 将登录结果通知给对应的 Idp
     */
    internal fun signInCompletion(
        isSucceed: Boolean,
        credential: Credential,
        error: InternalError? = null
    ) {
        LogUtils.i(tag, "signInCompletion idp = ${credential.idp} error = $error")
        // Matches the credential's idp string against each module's moduleName. Every matching
        // module is notified, and no match means no notification.
        for (entry in idPMap.entries) {
            if (entry.key.moduleName == credential.idp) {
                entry.value.signInCompletion(isSucceed, credential, error)
            }
        }
    }

    /**
     * Only the GUEST module can reset, so the result stays false when that module is absent.
     */
    fun resetGuest(activity: Activity): Boolean {
        var result = false
        idPMap.forEach { entry ->
            if (entry.key == Module.GUEST) {
                result = entry.value.resetGuest(activity)
            }
        }
        if (result) {
            // Clearing the recent flag stops the next login from silently signing the old guest
            // back in. In GLOBAL mode with guest auto-login on, that login then runs a fresh guest
            // login.
            SharePreferenceUtils.setIsRecentLogined(activity, false)
        }
        LogUtils.i(tag, "resetGuest result = $result")
        return result
    }

    /**
     * Runs against the cached activity and does nothing if that activity is gone or the IdP's
     * module is not loaded.
     */
    fun login(idp: IdP) {
        withActivity {
            idPMap[idp.toModule()]?.login(this)
        }
    }

    fun logout(activity: Activity) {
        LogUtils.i({ "logout called" }, { "options = null" })
        val lastIdP = getLastIdP(activity)
        LogUtils.i({ "logout" }, { "lastIdP = $lastIdP" })
        // A stored IdP whose module is not loaded ends here with no logout and no callback. The
        // first module is used only when no IdP is stored.
        if (lastIdP != null) {
            LogUtils.i(tag, "logout with idp $lastIdP")
            idPMap[lastIdP.toModule()]?.logout(activity)
        } else {
            LogUtils.i(tag, "logout With First Available IdP")
            idPMap.values.firstOrNull()?.logout(activity)
        }
    }

    fun quit(activity: Activity) {
        LogUtils.i({ "quit called" }, { "-" })
        idPMap.forEach {
            val idP =
                it.value
            // forEach is inline, so this return leaves quit itself; the failure callback below is
            // reached only when no module supports QUIT.
            if (idP.isFeatureAvailable(Feature.QUIT)) {
                idP.quit(activity)
                return
            }
        }
        val error = Errors.create(
            FeatureNotAvailable()
        )
        Callback.onQuitFail(error)
    }

    fun reportCreateRole(roleInfo: RoleInfo) {
        LogUtils.i({ "reportCreateRole called" }, { "roleInfo = $roleInfo" })
        // Every module receives the role report, not just the one that signed the user in.
        idPMap.forEach {
            it.value.reportCreateRole(roleInfo)
        }
    }

    fun reportEnterGame(roleInfo: RoleInfo) {
        LogUtils.i({ "reportEnterGame called" }, { "roleInfo = $roleInfo" })
        idPMap.forEach {
            it.value.reportEnterGame(roleInfo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(credential: Credential) {
        LogUtils.d({ "onLoginSuccess called" }, { "credential = $credential" })
        signIn(credential, SignInSuccessAction(credential))
    }

    /**
     * 登录流程
     */
    internal fun signIn(credential: Credential, successAction: (User) -> Unit) {
        val idp = credential.idp
        LogUtils.d({ "signIn called" }, { "idp = $idp" })
        // 记录登录过的 idp
        LogUtils.d(SignInLogTag, SetLastIdpMessage(idp))
        SharePreferenceUtils.setLastIdP(ApplicationContextProvider.autoContext!!, idp)
        CoroutineScope(Dispatchers.Main).launch {
            performSignIn(credential, successAction)
        }
    }

    /**
     * Shown through the cached activity, so nothing appears if that activity is gone.
     */
    internal fun showFangchenmiTipDialog(successAction: (User) -> Unit, user: User) {
        withActivity(ShowFangchenmiTipAction(successAction, user))
    }

    private fun showFangchenmiKickOutDialog() {
        withActivity(ShowFangchenmiKickOutAction)
    }

    /**
     * Installs KickOutListener on the Know button, then starts the dialog's timer.
     */
    internal fun FangchenmiAlertDialog.setKickOut() {
        setKnowBtnClickListener(KickOutListener)
        setStartTimer()
    }

    /**
     * 登录成功
     */
    internal fun loginSuccess() {
        // Steps run in this order: error tracking, game callback, closing the global dialog, the
        // analytics event, and setting the recent flag. user!! throws here if no user has been
        // set.
        LogUtils.d({ "loginSuccess called" }, { "-" })
        // 设置异常采集 user
        ErrorTrackingManager.setUser(user)
        // 登录成功回调给游戏端
        Callback.onLoginSuccess(user!!)
        // 关闭全局登录弹窗
        GlobalLoginDialog.dismiss()
        // 推送注册或登录事件
        if (user?.isNewUser == true) {
            // A true isNewUser posts RegisterEvent; a false or null value posts LoginEvent.
            // Missing ids are sent as empty strings.
            val registerEvent = RegisterEvent(
                user?.comboId ?: "",
                user?.idp ?: ""
            )
            Bus.post(registerEvent)
        } else {
            val loginEvent = LoginEvent(
                user?.comboId ?: "",
                user?.idp ?: ""
            )
            Bus.post(loginEvent)
        }
        // 设置近期是否登录
        SharePreferenceUtils.setIsRecentLogined(ApplicationContextProvider.autoContext!!, true)
    }

    /**
     * Privetec and TapTap credentials go through the welcome dialog. Other credentials finish the
     * login at once.
     */
    internal fun signInSuccess(credential: Credential) {
        // Privetec 和 TapTap 登录先展示欢迎弹窗
        if (credential is PrivetecCredential || credential is TapTapCredential) {
            // For these two credential types loginSuccess is not called here; the welcome dialog
            // path takes over.
            showWelcomeUserDialog(credential)
        } else {
            loginSuccess()
        }
    }

    internal fun signInFail(
        error: InternalError,
        credential: Credential
    ) {
        // The decision tree works like this. A ServerError whose code is listed in
        // interceptSignInErrorList shows the client dialog and returns without capture or
        // callback. A network error or a status of 500 to 599, for example 503, is captured and
        // shows the server dialog with a retry action. Anything else, such as status 400 with an
        // unlisted code, is captured and then reported by UI mode.
        val sdkUiMode = GlobalParameters.sdkUiMode
        // privetec 错误
        val privetecError = error.convert(
            ServerError::class.java
        )
        // 网络错误
        val networkError = error.convert(
            NetWorkError::class.java
        )
        // 近期登录设置为 false
        if (sdkUiMode == UIMode.GLOBAL) {
            // In GLOBAL mode the recent flag is cleared on every failure, before the error is
            // classified, so the next login opens the selection dialog instead of auto-login.
            SharePreferenceUtils.setIsRecentLogined(ApplicationContextProvider.autoContext!!, false)
        }
        // A missing ServerError falls back to an empty code, which matches none of the listed
        // codes.
        when (isTokenOrAntiAddictionError(privetecError?.error ?: "")) {
            true -> {
                // 客户端错误
                signFailWithClientError(credential, error)
                return
            }
            false -> {
                val range = 500..599
                // A missing statusCode becomes -1, which lies outside 500..599, so only a network
                // error can make it count as a server error.
                val isServerError =
                    networkError != null || (privetecError?.statusCode ?: -1) in range
                // 服务端错误
                if (isServerError) {
                    ErrorTrackingManager.captureException(error)
                    signFailWithServerError(error.errorMsg, RetrySignInAction(credential, error))
                    return
                }
            }
        }
        // Reached only when the error is neither a listed client code nor server-class.
        ErrorTrackingManager.captureException(error)
        when (sdkUiMode) {
            UIMode.CHINA -> {
                Callback.onLoginFail(error)
            }
            // GLOBAL mode does not call onLoginFail here; it only runs SignInFailGlobalAction on
            // the cached activity.
            UIMode.GLOBAL -> withActivity(SignInFailGlobalAction)
            else -> {
            }
        }
    }

    /**
     * Exact, case-sensitive membership test on the server's error code.
     */
    private fun isTokenOrAntiAddictionError(responseError: String): Boolean {
        return responseError in interceptSignInErrorList
    }

    /**
     * PRIVETEC_ACCOUNT counts only when the current user signed in through "privetec" and that module
     * supports it. Any other feature counts if any module supports it.
     */
    fun isFeatureAvailable(feature: Feature): Boolean {
        var isPrivetecFeatureAvailable = false
        if (feature == Feature.PRIVETEC_ACCOUNT) {
            isPrivetecFeatureAvailable =
                user?.idp == "privetec" &&
                        idPMap[Module.PRIVETEC_ACCOUNT]?.isFeatureAvailable(feature) ?: false
        } else {
            // Returns on the first module that supports the feature. Reaching the final return
            // from this branch means no module supports it, so the result is false.
            for (value in idPMap.values) {
                if (value.isFeatureAvailable(feature)) {
                    return true
                }
            }
        }
        return isPrivetecFeatureAvailable
    }

    fun updateGame(activity: Activity, options: UpdateGameOptions) {
        // Only the first module in Module order that supports UPDATE_GAME handles the update.
        for (idP in idPMap.values) {
            if (idP.isFeatureAvailable(Feature.UPDATE_GAME)) {
                idP.updateGame(activity, options)
                return
            }
        }
        val error = Errors.create(FeatureNotAvailable())
        Callback.onUpdateGameFail(error)
    }

    fun isIdpAvailable(idp: IdP): Boolean {
        LogUtils.i(tag, "Call isIdPAvailable() idp = $idp")
        // True only when the module for this IdP was loaded into idPMap.
        return idPMap[idp.toModule()] != null
    }

    /**
     * 禁用指定 Idp 的登录
     * @return 对应 Idp 的结果，Idp 不存在时返回 true
     */
    fun disableLogin(idp: IdP): Boolean {
        // A loaded module that does not implement IIdPFeature also yields true.
        return (idPMap[idp.toModule()] as? IIdPFeature)?.disableLogin() ?: true
    }

    /**
     * 获取 user
     */
    fun getUser(): User? {
        return this.user
    }

    fun getModuleVersionNames(): Map<String, String> {
        val moduleVersionNames = mutableMapOf<String, String>()
        // Keyed by moduleName, so two modules sharing a name would keep only the later version.
        idPMap.forEach { entry ->
            moduleVersionNames[entry.key.moduleName] = entry.value.getVersion()
        }
        return moduleVersionNames
    }

    /**
     * Called from kick-out, logout and account switch. It also clears the recent flag, so the next
     * login does not auto-login.
     */
    private fun clearUser() {
        this.user = null
        // 近期登录信息置为 false
        SharePreferenceUtils.setIsRecentLogined(
            ApplicationContextProvider.autoContext!!,
            false
        )
        Bus.post(UserEvent.Cleared)
    }

    /**
     * Runs the action synchronously on the caller's thread, and only if a cached activity is still
     * reachable.
     */
    private fun withActivity(activityAction: Activity.() -> Unit) {
        loginCacheActivity?.get()?.activityAction()
    }

    /// 登录请求登录失败进行回调给游戏端
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginFail(event: LoginFailMessage) {
        LogUtils.d({ "onLoginFail called" }, { "loginFail error = ${event.error}" })
        // A non-LoginError yields null and goes to the else branch.
        val loginErr = event.error.convert(LoginError::class.java)
        when (loginErr?.type) {
            // 以下错误弹出重新登录弹窗
            LoginError.ErrorType.REAL_NAME_NOT_SUPPORT, LoginError.ErrorType.CORE_SERVICE_CONNECTION_FAIL, LoginError.ErrorType.ACCOUNT_INVALID -> {
                // These three types show the retry dialog instead of calling onLoginFail, and they
                // are not captured.
                showRetryLoginDialog(event.error)
            }
            else -> {
                ErrorTrackingManager.captureException(event.error)
                Callback.onLoginFail(event.error)
            }
        }
    }

    /// 重新登录弹窗
    private fun showRetryLoginDialog(error: InternalError) {
        withActivity(ShowRetryLoginAction(error))
    }

    /// 登录请求被取消进行回调给游戏端
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginCancel(event: LoginCancelMessage) {
        LogUtils.d({ "onLoginCancel called" }, { "event.error = ${event.error}" })
        // A cancellation reaches the game as a login failure and is not sent to error tracking.
        Callback.onLoginFail(event.error)
    }

    /// 操作触发被踢回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginKickOut(event: KickOutMessage) {
        LogUtils.d({ "onLoginKickOut called" }, { "event = $event" })
        // The game is notified before clearUser runs. kickOutRunnable is not removed here, unlike
        // in onLogoutSuccess.
        Callback.onKickOut(event.shouldExit)
        clearUser()
    }

    /// 登出
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutSuccess(event: LogoutSuccessMessage) {
        LogUtils.d({ "onLogoutSuccess called" }, { "event.needCallbackGame = true" })
        // 清除踢出定时任务
        handler.removeCallbacks(kickOutRunnable)
        // 通知游戏端
        Callback.onLogout(user?.comboId ?: "")
        clearUser()
    }

    /// 切换账号成功，以不退出的被踢回调通知游戏端
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSwitchAccountSuccess(event: SwitchAccountSuccessMessage) {
        LogUtils.d({ "onSwitchAccountSuccess called" }, { "event.needCallbackGame = false" })
        // An account switch reaches the game as a kick-out with shouldExit false.
        Callback.onKickOut(false)
        clearUser()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutFail(event: LogoutFailMessage) {
        LogUtils.d({ "onLogoutFail called" }, { "event.error = ${event.error}" })
        ErrorTrackingManager.captureException(event.error)
        Callback.onLogoutFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQuit(msg: QuitSuccessMessage) {
        // A successful quit is only forwarded to the game.
        LogUtils.d({ "onQuit called" }, { "-" })
        Callback.onQuit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQuitFail(event: QuitFailMessage) {
        LogUtils.d({ "onQuitFail called" }, { "error = ${event.error}" })
        // Quit failures are captured, then forwarded.
        ErrorTrackingManager.captureException(event.error)
        Callback.onQuitFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateGameSuccess(event: UpdateGameSuccessMessage) {
        // A successful update is only forwarded to the game.
        LogUtils.i({ "onUpdateGameSuccess called" }, { "-" })
        Callback.onUpdateGameSuccess()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateGameFail(event: UpdateGameFailMessage) {
        LogUtils.e({ "onUpdateGameFail called" }, { "event = ${event.error}" })
        // Update failures are captured, then forwarded.
        ErrorTrackingManager.captureException(event.error)
        Callback.onUpdateGameFail(event.error)
    }

    /**
     * 获取近期登录 Idp
     */
    private fun getLastIdP(activity: Activity): IdP? {
        // Converts the stored domain string with IdP.fromDomain. Callers treat a null result as no
        // previous IdP.
        val lastIdp =
            SharePreferenceUtils.getLastIdP(activity)
        return IdP.fromDomain(lastIdp)
    }

    private fun getLastCredential(idP: IdP?): Credential? {
        // Null when idP is null or its module is not loaded.
        return idP?.toModule()?.let { idPMap[it]?.lastCredential }
    }

    fun contactSupport(activity: Activity) {
        // Only the first module supporting CONTACT_SUPPORT is used. If none supports it, nothing
        // happens and no failure callback is sent, unlike in quit and updateGame.
        for (value in idPMap.values) {
            if (value.isFeatureAvailable(Feature.CONTACT_SUPPORT)) {
                value.contactSupport(activity)
                break
            }
        }
    }

    fun getPrivetecAccount(): IPrivetecAccount? {
        // Null when the module is absent or does not implement IPrivetecAccount.
        return (idPMap[Module.PRIVETEC_ACCOUNT] as? IPrivetecAccount)
    }

    /// 服务端签名错误
    private fun signFailWithServerError(msg: String, action: () -> Unit) {
        // The action passed in is what the server error dialog runs to retry.
        withActivity(ShowServerErrorDialog(msg, action))
    }

    /// 客户端签名错误
    private fun signFailWithClientError(credential: Credential, error: InternalError) {
        // Shown through the cached activity; nothing appears if that activity is gone.
        withActivity(ShowClientErrorDialog(error, credential))
    }

    /**
     * With the Privetec module loaded, this switches account there. Otherwise it restarts the normal
     * login flow.
     */
    internal fun backToLogin(activity: Activity) {
        // With the Privetec module loaded, this calls its switchAccount; otherwise it falls back
        // to login(activity).
        val privetecIdPModule = idPMap[Module.PRIVETEC_ACCOUNT]
        if (privetecIdPModule != null) {
            LogUtils.d({ "backToLogin" }, { "idPMap privetecIdPModule != null" })
            privetecIdPModule.switchAccount(activity)
        } else {
            LogUtils.d({ "backToLogin" }, { "idPMap privetecIdPModule == null" })
            login(activity)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCheckIdentityExists(message: CheckIdentityExistsMessage) {
        // Triggered by a module message and forwarded to identityExists.
        identityExists(message.credential, message.externalId)
    }

    /**
     * 查询账号关联信息是否存在
     */
    private fun identityExists(credential: Credential, externalId: String) {
        // Only TapTap credentials get a named idp; any other credential type sends an empty idp
        // name.
        val idp = when (credential) {
            is TapTapCredential -> "taptap"
            else -> ""
        }
        // The loading dialog is shown before the coroutine starts, so it is visible while
        // checkIdentityExists runs.
        LoadingDialogUtil.show()
        CoroutineScope(Dispatchers.Main).launch {
            checkIdentityExists(idp, externalId, credential)
        }
    }

    internal fun linkAccount(credential: Credential) {
        // Linking requires the Privetec module to implement IIdPFeature. Otherwise the game gets a
        // login failure.
        val idP = idPMap[Module.PRIVETEC_ACCOUNT] as? IIdPFeature
        if (idP != null) {
            idP.linkAccount(credential)
        } else {
            LogUtils.d({ "linkAccount" }, { "idPMap privetecIdPModule == null" })
            val error = Errors.create(FeatureNotAvailable())
            ErrorTrackingManager.captureException(error)
            Callback.onLoginFail(error)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLinkAccountSuccess(message: LinkAccountMessage) {
        // Signs in with the primary credential first; LinkIdentityAction then drives the link with
        // linkCredential.
        signInAndLinkIdentity(message.credential, message.linkCredential)
    }

    private fun signInAndLinkIdentity(credential: Credential, linkCredential: Credential) {
        signIn(credential, LinkIdentityAction(credential, linkCredential))
    }

    /**
     * 绑定第三方账号
     */
    internal fun linkIdentity(
        result: User,
        credential: Credential,
        linkCredential: Credential
    ) {
        // The loading dialog appears before performLinkIdentity starts.
        LoadingDialogUtil.show(300)
        CoroutineScope(Dispatchers.Main).launch {
            // linkCredential is passed before credential, the reverse of this method's parameter
            // order.
            performLinkIdentity(result, linkCredential, credential)
        }
    }

    /**
     * 发起欢迎弹窗
     */
    internal fun showWelcomeUserDialog(credential: Credential) {
        // Shown through the cached activity; nothing appears if that activity is gone.
        withActivity(ShowWelcomeUserAction(credential))
    }

    /**
     * 关联账号失败
     */
    internal fun linkIdentityFail(
        user: User,
        error: InternalError,
        credential: Credential,
        linkCredential: Credential
    ) {
        // Captured on every path, unlike signInFail. For example, "linked_user_already_exists"
        // shows the client dialog for linkCredential and deletes the user's local login info. A
        // 502 status shows the server dialog whose action retries through LinkIdentityFailAction
        // and keeps the local info. Any other error calls onLoginFail and deletes the local info.
        ErrorTrackingManager.captureException(error)
        // privetec 错误
        val privetecError = error.convert(
            ServerError::class.java
        )
        // 网络错误
        val networkError = error.convert(
            NetWorkError::class.java
        )
        when (isLinkIdentityError(privetecError?.error ?: "")) {
            true -> {
                signFailWithClientError(linkCredential, error)
                // 接口请求失败，删除本地登录信息
                Bus.deleteLoginInfo(user.externalId)
            }
            false -> {
                val range = 500..599
                // A missing statusCode becomes -1, so only a network error or a 5xx status counts
                // as a server error.
                val isServerError =
                    networkError != null || (privetecError?.statusCode ?: -1) in range
                // 服务端错误
                if (isServerError) {
                    signFailWithServerError(error.errorMsg, LinkIdentityFailAction(user, credential, linkCredential))
                } else {
                    Callback.onLoginFail(error)
                    // 接口请求失败，删除本地登录信息
                    Bus.deleteLoginInfo(user.externalId)
                }
            }
        }
    }

    /**
     * Exact membership test against the link error codes.
     */
    private fun isLinkIdentityError(responseError: String): Boolean {
        return responseError in interceptLinkIdentityErrorList
    }
}
