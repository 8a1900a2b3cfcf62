/*
 * Robolectric tests that drive ComboSDK and the Bus and check what reaches the game: the
 * listener's recorded calls, posted bus messages, shown dialogs and saved preferences. The tests
 * reset GlobalParameters through setParameter or setup, and they change the server's replies
 * through its fields, such as blockedExternalIds, unavailable and fangchenmiTtls. Dialogs are
 * inspected through ShadowDialog.getLatestDialog, so each check reads whichever dialog opened
 * last, and waitUntil and idleFor let the asynchronous sign-ins and timers finish.
 */
package com.privetec.sdk

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.privetec.sdk.api.ComboSDK
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.model.CheckIdentityExistsMessage
import com.privetec.sdk.combo.model.DeleteLoginInfoMessage
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.KickOutMessage
import com.privetec.sdk.combo.model.LinkAccountMessage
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
import com.privetec.sdk.combo.model.UpdateGameFailMessage
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.UpdateGameSuccessMessage
import com.privetec.sdk.combo.model.account.IdP
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.model.account.TapTapCredential
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.combo.model.error.cause.operation.LoginError
import com.privetec.sdk.combo.model.payment.VivoStoreContext
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.combo.view.FangchenmiAlertDialog
import com.privetec.sdk.core.bus.Bus
import com.vivo.unionsdk.open.VivoUnionSDK
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.getLastIdP
import com.privetec.sdk.core.utils.isRecentLogined
import com.privetec.sdk.core.utils.setIsRecentLogined
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.EnumMap

@RunWith(RobolectricTestRunner::class)
class IdPManagerTest : SdkTest() {

    /**
     * Casts the newest dialog, so it throws ClassCastException when that dialog is not an
     * AlertDialog, such as the global login picker.
     */
    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.content() = findViewById<TextView>(R.id.combo_alert_dialog_tv_content).text.toString()

    private fun AlertDialog.button() = findViewById<Button>(R.id.combo_alert_dialog_btn_known)

    /**
     * Presses the known button on whatever dialog opened last; the fangchenmi dialogs are expected
     * to use the same button id.
     */
    private fun pressOkOnLatestDialog() =
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.combo_alert_dialog_btn_known).performClick()

    /**
     * Replaces every parameter with game_id, the test server url and one key; mapOf keeps the last
     * of duplicate keys, so setParameter("combo_server_url", x) points the client at x.
     */
    private fun setParameter(key: String, value: String) =
        GlobalParameters.setup(mapOf("game_id" to "g1", "combo_server_url" to server.url, key to value))

    /**
     * China mode: the first login registers a new user through vivo, reports one RegisterEvent,
     * saves vivo as the last IdP and sets the recent-login flag; a second login then produces a
     * LoginEvent instead.
     */
    @Test
    fun startSetsUpAndChinaLoginSignsInThroughVivoThenARecentLoginSignsInAgain() {
        val user = loginVivo("china-1")
        assertTrue(user.isNewUser)
        assertEquals(user, IdPManager.getUser())
        assertEquals(listOf(RegisterEvent(user.comboId, "vivo")), bus.all<RegisterEvent>())
        assertEquals("vivo", SharePreferenceUtils.getLastIdP(activity))
        assertTrue(SharePreferenceUtils.isRecentLogined(activity))

        // Clearing listener.user lets waitUntil detect the next successful login.
        listener.user = null
        ComboSDK.login(activity)
        waitUntil { listener.user != null }
        assertEquals(listOf(LoginEvent(user.comboId, "vivo")), bus.all<LoginEvent>())
    }

    /**
     * Global mode: login opens the picker instead of signing in, and its single button, for the
     * only loaded IdP, completes the login; afterwards the newest dialog must be closed.
     */
    @Test
    fun globalLoginOpensTheDialogWhoseButtonLogsIn() {
        setParameter("sdk_ui_mode", "global")
        VivoUnionSDK.account = VivoUnionSDK.Account("player", "global-1", "t")
        ComboSDK.login(activity)
        val buttons = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.combo_global_login_buttons)
        assertEquals(1, buttons.childCount)
        buttons.getChildAt(0).performClick()
        waitUntil { listener.user != null }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // last IdP but no recent login: the dialog again; with a recent login: straight in
        SharePreferenceUtils.setIsRecentLogined(activity, false)
        ComboSDK.login(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        SharePreferenceUtils.setIsRecentLogined(activity, true)
        listener.user = null
        ComboSDK.login(activity)
        waitUntil { listener.user != null }

        // a failure that is neither a client nor a server error reopens the dialog
        GlobalParameters.setup(mapOf("sdk_ui_mode" to "global", "combo_server_url" to server.url + "/missing"))
        ComboSDK.login(activity)
        waitUntil { ShadowDialog.getLatestDialog().isShowing }
        // The failed login also clears the recent-login flag, so the next global login would show
        // the picker again.
        assertFalse(SharePreferenceUtils.isRecentLogined(activity))
    }

    /**
     * With guest auto-login enabled in global mode, login must open no dialog at all, so
     * getLatestDialog stays null.
     */
    @Test
    fun globalGuestAutoLoginOpensNoDialog() {
        GlobalParameters.setup(mapOf("sdk_ui_mode" to "global", "guest_auto_login_enabled" to "true"))
        ComboSDK.login(activity)
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Sign-in failures lead to different outcomes: a denied account and an unavailable server each
     * show an alert whose button retries, an unreachable url shows the network error text, and the
     * /missing path reaches the listener.
     */
    @Test
    fun signInFailuresAreSorted() {
        // Blocking this id makes the first sign-in fail; the block is cleared before OK is
        // pressed, so the retry succeeds.
        server.blockedExternalIds += "blocked-1"
        VivoUnionSDK.account = VivoUnionSDK.Account("player", "blocked-1", "t")
        ComboSDK.login(activity)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("access denied", latestAlert().content())
        assertEquals("OK", latestAlert().button().text)
        server.blockedExternalIds.clear()
        latestAlert().button().performClick()
        waitUntil { listener.user != null }

        // While the server is unavailable the alert offers Retry; restoring the server before
        // pressing it lets the retried sign-in complete.
        server.unavailable = true
        listener.user = null
        ComboSDK.login(activity)
        waitUntil { latestAlert().content() == "service unavailable" }
        assertEquals("Retry", latestAlert().button().text)
        server.unavailable = false
        latestAlert().button().performClick()
        waitUntil { listener.user != null }

        // The test expects no answer at this url, so post throws NetWorkError, whose message
        // starts with "Network error".
        setParameter("combo_server_url", "http://127.0.0.1:1")
        ComboSDK.login(activity)
        waitUntil { latestAlert().content().startsWith("Network error") }

        setParameter("combo_server_url", server.url + "/missing")
        ComboSDK.login(activity)
        // Here the cause reaches the listener as onLoginFail with the class name ServerError.
        waitUntil { listener.calls.contains("onLoginFail:ServerError") }
    }

    /**
     * Bus messages from plug-ins turn into listener calls in posting order, and the final list
     * checks every one of them.
     */
    @Test
    fun busResultsReachTheGame() {
        val user = loginVivo("bus-1")
        // Of the two LoginFailMessages, the listener records only one onLoginFail:LoginError, and
        // this ACCOUNT_INVALID one is expected to show an alert.
        Bus.post(LoginFailMessage(Errors.create(LoginError(LoginError.ErrorType.ACCOUNT_INVALID))))
        assertEquals("Log in again", latestAlert().button().text)
        Bus.post(LoginFailMessage(Errors.create(LoginError(LoginError.ErrorType.UNKNOWN))))
        // A kick-out with true clears the signed-in user.
        Bus.post(KickOutMessage(true))
        assertNull(IdPManager.getUser())
        loginVivo("bus-1")
        // A switch-account success is expected to reach the game as onKickOut:false.
        Bus.post(SwitchAccountSuccessMessage())
        Bus.post(LogoutFailMessage(Errors.create(UserCancelled())))
        Bus.post(QuitSuccessMessage())
        Bus.post(QuitFailMessage(Errors.create(UserCancelled())))
        Bus.post(UpdateGameSuccessMessage())
        Bus.post(UpdateGameFailMessage(Errors.create(UserCancelled())))
        loginVivo("bus-1")
        // The logout reports the comboId from the first bus-1 login, so the test relies on the
        // server giving bus-1 the same comboId each time; the logout also clears the user.
        Bus.post(LogoutSuccessMessage())
        assertEquals(
            listOf(
                "onLoginSuccess", "onLoginFail:LoginError", "onKickOut:true", "onLoginSuccess",
                "onKickOut:false", "onLogoutFail:UserCancelled", "onQuit", "onQuitFail:UserCancelled",
                "onUpdateGameSuccess", "onUpdateGameFail:UserCancelled", "onLoginSuccess",
                "onLogout:${user.comboId}"
            ), listener.calls
        )
        assertNull(IdPManager.getUser())
    }

    /**
     * With only the vivo module loaded, feature, IdP, store and version queries answer from that
     * module, report calls stay silent and updateGame fails with FeatureNotAvailable; after an
     * empty module map is loaded, quit and login fail the same way.
     */
    @Test
    fun callsGoToTheLoadedModules() {
        val user = loginVivo("calls-1")
        assertTrue(ComboSDK.isFeatureAvailable(Feature.QUIT))
        assertFalse(ComboSDK.isFeatureAvailable(Feature.PRIVETEC_ACCOUNT))
        assertTrue(ComboSDK.isIdpAvailable(IdP.VIVO))
        assertFalse(ComboSDK.isIdpAvailable(IdP.TAPTAP))
        assertTrue(ComboSDK.disableLogin(IdP.VIVO))
        assertFalse(ComboSDK.resetGuest(activity))
        assertEquals(mapOf("vivo" to "1.23.0"), ComboSDK.getModuleVersionNames())
        assertTrue(ComboSDK.getStoreContext() is VivoStoreContext)
        ComboSDK.reportCreateRole(RoleInfo("r1", "hero"))
        ComboSDK.reportEnterGame(RoleInfo("r1", "hero"))
        ComboSDK.contactSupport(activity)
        ComboSDK.updateGame(activity, UpdateGameOptions())
        ComboSDK.logout(activity)
        // Report calls and contactSupport add no listener calls, so only these three appear.
        assertEquals(listOf("onLoginSuccess", "onUpdateGameFail:FeatureNotAvailable", "onLogout:${user.comboId}"), listener.calls)

        // An empty EnumMap leaves no module loaded.
        IdPManager.loadModules(EnumMap<Module, IIdP>(Module::class.java))
        ComboSDK.quit(activity)
        ComboSDK.login(activity)
        // drop(3) skips the calls recorded in the first half.
        assertEquals(listOf("onQuitFail:FeatureNotAvailable", "onLoginFail:FeatureNotAvailable"), listener.calls.drop(3))
    }

    /**
     * Identity checks and linking: a check for an unlinked TapTap id fails with
     * FeatureNotAvailable, a check during a server outage fails with ServerError, and once tap-1
     * is linked, a check for it signs in the linked user.
     */
    @Test
    fun identityCheckAndLinking() {
        Bus.post(CheckIdentityExistsMessage(TapTapCredential("tap-1", "t"), "tap-1"))
        waitUntil { listener.calls.isNotEmpty() }
        assertEquals("onLoginFail:FeatureNotAvailable", listener.calls[0])
        // a failed check is a login failure, not a sign-in of the unchecked credential
        server.unavailable = true
        Bus.post(CheckIdentityExistsMessage(TapTapCredential("tap-2", "t"), "tap-2"))
        waitUntil { listener.calls.size == 2 }
        assertEquals("onLoginFail:ServerError", listener.calls[1])
        server.unavailable = false

        // Linking signs in as the first credential's account, so the user's externalId is priv-1.
        Bus.post(LinkAccountMessage(PrivetecCredential("priv-1", "t"), TapTapCredential("tap-1", "t")))
        waitUntil { listener.user != null }
        val linked = listener.user!!
        assertEquals("priv-1", linked.externalId)
        listener.user = null
        Bus.post(CheckIdentityExistsMessage(TapTapCredential("tap-1", "t"), "tap-1"))
        waitUntil { listener.user != null }
        assertEquals(linked.comboId, listener.user!!.comboId)

        // tap-1 is already linked, so linking it to priv-2 fails: plug-ins are asked to delete
        // priv-2's local login info, and an alert explains the conflict.
        Bus.post(LinkAccountMessage(PrivetecCredential("priv-2", "t"), TapTapCredential("tap-1", "t")))
        waitUntil { bus.all<DeleteLoginInfoMessage>().isNotEmpty() }
        assertEquals("priv-2", bus.all<DeleteLoginInfoMessage>()[0].externalId)
        assertEquals("linked user already exists", latestAlert().content())
    }

    /**
     * Fangchenmi flow for a minor with a server TTL of 2: the tip dialog comes before
     * onLoginSuccess, a kick-out dialog appears after 2000 ms, and the kick-out reaches the game
     * within the next 11000 ms whether or not OK is pressed; a logout or onDestroy before then
     * cancels it.
     */
    @Test
    fun fangchenmiTipThenKickOutAfterTheTtl() {
        server.fangchenmiTtls["minor-1"] = 2
        // Posting a credential on the bus starts sign-in directly, as loginSuccess does.
        Bus.post(PrivetecCredential("minor-1", "t"))
        waitUntil { ShadowDialog.getLatestDialog() is FangchenmiAlertDialog }
        // Nothing reaches the game until OK is pressed on the tip.
        assertTrue(listener.calls.isEmpty())
        pressOkOnLatestDialog()
        assertEquals(listOf("onLoginSuccess"), listener.calls)

        idleFor(2000)
        val kickOut = ShadowDialog.getLatestDialog()
        assertEquals("Your playtime for today is over.",
            kickOut.findViewById<TextView>(R.id.combo_fangchenmi_tv_content).text.toString())
        // The kick-out waits for its countdown, so the listener sees it only after this second
        // idle.
        idleFor(11000)
        assertEquals(listOf("onLoginSuccess", "onKickOut:true"), listener.calls)
        assertNull(IdPManager.getUser())

        // a player who presses OK is kicked out once, also after the countdown's time
        Bus.post(PrivetecCredential("minor-1", "t"))
        // Comparing with the previous dialog makes the test wait for the new tip rather than find
        // the old kick-out dialog.
        waitUntil { ShadowDialog.getLatestDialog() !== kickOut }
        pressOkOnLatestDialog()
        idleFor(2000)
        val pressedKickOut = ShadowDialog.getLatestDialog()
        // Pressing OK on the kick-out dialog must not kick out twice; the list shows one
        // onKickOut:true for this round.
        pressOkOnLatestDialog()
        idleFor(11000)
        assertEquals(listOf("onLoginSuccess", "onKickOut:true", "onLoginSuccess", "onKickOut:true"), listener.calls)

        // a logout cancels the pending kick-out
        Bus.post(PrivetecCredential("minor-1", "t"))
        waitUntil { ShadowDialog.getLatestDialog() !== pressedKickOut }
        pressOkOnLatestDialog()
        Bus.post(LogoutSuccessMessage())
        val afterLogout = ShadowDialog.getLatestDialog()
        // 3000 ms passes the 2000 ms TTL, and the newest dialog is unchanged, so no kick-out
        // dialog opened.
        idleFor(3000)
        assertTrue(ShadowDialog.getLatestDialog() === afterLogout)

        // the game activity's end cancels the pending kick-out too
        Bus.post(PrivetecCredential("minor-1", "t"))
        waitUntil { ShadowDialog.getLatestDialog() !== afterLogout }
        pressOkOnLatestDialog()
        ComboSDK.onDestroy()
        val afterDestroy = ShadowDialog.getLatestDialog()
        // 14000 ms covers the TTL plus the countdown, and the last call is still the login, so
        // onDestroy also cancelled the kick-out.
        idleFor(14000)
        assertTrue(ShadowDialog.getLatestDialog() === afterDestroy)
        assertEquals("onLoginSuccess", listener.calls.last())
    }
}
