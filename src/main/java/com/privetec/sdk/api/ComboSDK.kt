/*
 * Single entry point for the game. One Vivo instance serves as identity provider, store and
 * lifecycle receiver, and a VivoAds instance handles ads. setup must run first: it fixes the
 * context, parameters and listener, loads the plug-in modules into IdPManager and PushManager,
 * then sets up each manager. The other methods forward straight to a manager or plug-in. Results
 * come back through Callback's listener or as Bus messages.
 */
package com.privetec.sdk.api

import android.app.Activity
import android.os.Bundle
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.interfaces.IAd
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IPush
import com.privetec.sdk.combo.interfaces.IStore
import com.privetec.sdk.combo.manager.AnnouncementsManager
import com.privetec.sdk.combo.manager.ComplainManager
import com.privetec.sdk.combo.manager.GiftCodeManager
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.manager.LanguageManager
import com.privetec.sdk.combo.manager.LocalServerManager
import com.privetec.sdk.combo.manager.PushManager
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.RoleInfo
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.account.IdP
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PurchaseOptions
import com.privetec.sdk.combo.model.payment.StoreContext
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.upush.UPush
import com.privetec.sdk.vivo.Vivo
import com.privetec.sdk.vivo.ads.VivoAds
import java.util.EnumMap

/**
 * SDK 入口：创建并加载本发布包的插件（vivo、upush），初始化各管理器，并转发游戏的调用。
 * 插件的 setup、支付与广告结果以 Bus 消息发出，由游戏订阅。
 */
object ComboSDK {
    /**
     * The same instance is reused as store, lifecycle receiver and VIVO identity module.
     */
    private val vivo = Vivo()
    private val ads: IAd = VivoAds()
    private val store: IStore = vivo
    private val lifeCycles: List<ILifeCycle> = listOf(vivo)

    /**
     * @param parameters 游戏参数，如 game_id、combo_server_url、sdk_ui_mode
     * @param listener 游戏的回调
     */
    fun setup(activity: Activity, parameters: Map<String, String>, listener: Callback.Listener) {
        // Set first, because later code reads ApplicationContextProvider, for example when
        // AnnouncementsManager builds its WebView.
        ApplicationContextProvider.setup(activity)
        // Must be stored before getStringValue and getBooleanValue below read them.
        GlobalParameters.setup(parameters)
        Callback.listener = listener
        // Only VIVO is loaded as an identity module, and only UPUSH as a push module on the next
        // line.
        IdPManager.loadModules(EnumMap<Module, IIdP>(Module::class.java).apply { put(Module.VIVO, vivo) })
        PushManager.loadModules(EnumMap<Module, IPush>(Module::class.java).apply { put(Module.UPUSH, UPush()) })
        // Read once and handed to the identity, complaint and gift-code managers.
        val gameId = GlobalParameters.getStringValue("game_id")
        LanguageManager.setup(activity)
        IdPManager.setup(activity, gameId)
        ComplainManager.setup(activity, gameId)
        GiftCodeManager.setup(activity, gameId)
        // The push manager gets the vivo module name as its distro, not the push module's name.
        PushManager.setup(activity, Module.VIVO.moduleName)
        LocalServerManager.loadFiles(activity)
        // The local HTTP server starts only when sdk_localhost_http_server_enabled is true. The
        // files are loaded either way.
        if (GlobalParameters.getBooleanValue("sdk_localhost_http_server_enabled")) {
            LocalServerManager.checkAndStartServer(activity)
        }
        ads.setup(activity, "")
    }

    /**
     * Only plug-ins in lifeCycles get onCreate, which here means just the Vivo instance.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) =
        lifeCycles.forEach { it.onCreate(activity, savedInstanceState) }

    /**
     * Only IdPManager is told; lifeCycles get no onDestroy call.
     */
    fun onDestroy() = IdPManager.onDestroy()

    fun login(activity: Activity) = IdPManager.login(activity)

    fun logout(activity: Activity) = IdPManager.logout(activity)

    fun quit(activity: Activity) = IdPManager.quit(activity)

    fun reportCreateRole(roleInfo: RoleInfo) = IdPManager.reportCreateRole(roleInfo)

    fun reportEnterGame(roleInfo: RoleInfo) = IdPManager.reportEnterGame(roleInfo)

    fun resetGuest(activity: Activity): Boolean = IdPManager.resetGuest(activity)

    fun isFeatureAvailable(feature: Feature): Boolean = IdPManager.isFeatureAvailable(feature)

    fun updateGame(activity: Activity, options: UpdateGameOptions) = IdPManager.updateGame(activity, options)

    fun isIdpAvailable(idp: IdP): Boolean = IdPManager.isIdpAvailable(idp)

    fun disableLogin(idp: IdP): Boolean = IdPManager.disableLogin(idp)

    fun getUser(): User? = IdPManager.getUser()

    fun getModuleVersionNames(): Map<String, String> = IdPManager.getModuleVersionNames()

    fun contactSupport(activity: Activity) = IdPManager.contactSupport(activity)

    /**
     * Generic over PurchaseOptions, so each store takes its own subtype, such as
     * VivoPurchaseOptions. The outcome arrives on the Bus, not as a return value.
     */
    fun <T : PurchaseOptions> purchase(activity: Activity, order: Order, options: T) =
        store.purchase(activity, order, options)

    fun getStoreContext(): StoreContext = store.getStoreContext()

    fun openAnnouncements(activity: Activity, url: String) = AnnouncementsManager.openAnnouncements(activity, url)

    /**
     * Preload and show outcomes both come back as Bus messages, such as PreloadAdSuccessMessage or
     * ShowAdFailMessage.
     */
    fun preloadAd(activity: Activity, adInfo: AdInfo) = ads.preloadAd(activity, adInfo)

    fun showAd(activity: Activity, adInfo: AdInfo) = ads.showAd(activity, adInfo)
}
