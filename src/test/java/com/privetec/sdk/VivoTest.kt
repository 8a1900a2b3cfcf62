/*
 * Drives the vivo channel through ComboSDK: delayed setup success, login credentials with
 * real-name data, cancel, logout and quit callbacks, purchase result codes, recovery of missed
 * orders, and reward-video ads. Outcomes are read from the RecordingListener's calls, the
 * BusRecorder's messages, and fields that VivoUnionSDK and UnifiedVivoRewardVideoAd record, such
 * as lastPayInfo, reportedOrders, queriedOpenIds and lastLoadedPositionId. SdkTest's @Before
 * resets both of those classes before setting up with vivo_media_id, so each test starts from
 * their reset values.
 */
package com.privetec.sdk

import com.privetec.sdk.api.ComboSDK
import com.privetec.sdk.combo.model.PreloadAdFailMessage
import com.privetec.sdk.combo.model.PreloadAdSuccessMessage
import com.privetec.sdk.combo.model.PurchaseFailMessage
import com.privetec.sdk.combo.model.PurchasePendingMessage
import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.SetupSuccessMessage
import com.privetec.sdk.combo.model.ShowAdFailMessage
import com.privetec.sdk.combo.model.ShowAdSuccessMessage
import com.privetec.sdk.combo.model.account.VivoCredential
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.operation.AdError
import com.privetec.sdk.combo.model.error.cause.operation.StoreError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PurchaseOptions
import com.privetec.sdk.combo.model.payment.VivoPurchaseOptions
import com.privetec.sdk.vivo.ads.VivoAds
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd
import com.vivo.unionsdk.open.OrderResult
import com.vivo.unionsdk.open.VivoUnionSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VivoTest : SdkTest() {
    private val order = Order("o1", "gem")
    /**
     * Amount 600 reaches the pay info as the string "600", roleId reaches it as "r1", and no role
     * name is given, so roleName stays null.
     */
    private val options = VivoPurchaseOptions(
        "app", "cp-1", 600, "gem", "a gem", "sig", "https://game.test/notify", roleId = "r1"
    )

    override fun parameters() = mapOf("vivo_media_id" to "media-1")

    /**
     * Names the error's cause class; the !! throws if the error carries no cause.
     */
    private fun InternalError.causeName() = cause!!.javaClass.simpleName

    @Test
    fun onCreateRegistersAndSetupSucceedsAfterFiveSeconds() {
        assertTrue(VivoUnionSDK.privacyAgreed)
        assertTrue(VivoUnionSDK.accountCallback != null && VivoUnionSDK.missOrderEventHandler != null)
        idleFor(4999)
        assertTrue(bus.all<SetupSuccessMessage>().isEmpty())
        idleFor(1)
        assertEquals(1, bus.all<SetupSuccessMessage>().size)
    }

    @Test
    fun loginPostsTheCredentialAndAFailedRealNameLookupKeepsNoEarlierValues() {
        // The pair fills the credential's real-name flag and age, here true and 16.
        VivoUnionSDK.realNameInfo = true to 16
        loginVivo("adult-1")
        assertEquals(VivoCredential("adult-1", "player", "token-adult-1", true, 16), bus.all<VivoCredential>()[0])
        // When the lookup returns nothing, the next credential gets false and 0 rather than
        // carrying over 16.
        VivoUnionSDK.realNameInfo = null
        loginVivo("other-1")
        assertEquals(VivoCredential("other-1", "player", "token-other-1", false, 0), bus.all<VivoCredential>()[1])
    }

    @Test
    fun cancelAndLogoutReachTheGame() {
        // This first login runs before loginVivo sets an account and is reported as
        // onLoginFail:UserCancelled.
        ComboSDK.login(activity)
        val user = loginVivo("logout-1")
        // Logging out from the vivo side reaches the game as onLogout with the signed-in comboId.
        VivoUnionSDK.logout(0)
        assertEquals(listOf("onLoginFail:UserCancelled", "onLoginSuccess", "onLogout:${user.comboId}"), listener.calls)
    }

    @Test
    fun quitConfirmedOrCancelled() {
        // With exitConfirms at its reset value the quit counts as cancelled; after it is set to
        // true, the second quit reports onQuit.
        ComboSDK.quit(activity)
        VivoUnionSDK.exitConfirms = true
        ComboSDK.quit(activity)
        assertEquals(listOf("onQuitFail:UserCancelled", "onQuit"), listener.calls)
    }

    @Test
    fun purchaseResults() {
        loginVivo("buyer-1")
        // Under the reset result code the purchase fails as UserCancelled, yet the pay info was
        // still sent, with the open id as extUid.
        ComboSDK.purchase(activity, order, options)
        assertEquals("UserCancelled", bus.all<PurchaseFailMessage>()[0].error.causeName())
        val payInfo = VivoUnionSDK.lastPayInfo!!
        assertEquals("buyer-1", payInfo.extUid)
        assertEquals("600", payInfo.orderAmount)
        assertEquals("r1", payInfo.roleId)
        assertNull(payInfo.roleName)

        VivoUnionSDK.payResultCode = 0
        // Code 0 succeeds: the transaction number is reported once with flag false, and the
        // success message carries the options' second argument, "cp-1".
        ComboSDK.purchase(activity, order, options)
        assertEquals(listOf(listOf(VivoUnionSDK.lastTransNo!!) to false), VivoUnionSDK.reportedOrders)
        assertEquals(listOf(PurchaseSuccessMessage("cp-1")), bus.all<PurchaseSuccessMessage>())

        VivoUnionSDK.payResultCode = -100
        // -100 is treated as pending and any other nonzero code, such as 7, as a failure; each
        // keeps its code as a StoreError code string, and the failure sits at index 1 after the
        // earlier cancellation.
        ComboSDK.purchase(activity, order, options)
        assertEquals("-100", bus.all<PurchasePendingMessage>()[0].error.convert(StoreError::class.java)!!.code)
        VivoUnionSDK.payResultCode = 7
        ComboSDK.purchase(activity, order, options)
        assertEquals("7", bus.all<PurchaseFailMessage>()[1].error.convert(StoreError::class.java)!!.code)

        VivoUnionSDK.reset()
        // Options that are not VivoPurchaseOptions fail as InvalidArgumentsError before any pay
        // call, so lastPayInfo stays null after the reset.
        ComboSDK.purchase(activity, order, object : PurchaseOptions() {})
        assertEquals("InvalidArgumentsError", bus.all<PurchaseFailMessage>()[2].error.causeName())
        assertNull(VivoUnionSDK.lastPayInfo)
    }

    @Test
    fun missedOrdersAreQueriedAfterLoginAndReportedOnce() {
        // Null results and null or blank order ids are dropped, so only m1 and m2 are reported,
        // together and once, with flag true (a live purchase used false). The query runs after
        // login in the background, hence the wait.
        VivoUnionSDK.missedOrders = listOf(OrderResult("m1"), null, OrderResult(" "), OrderResult(null), OrderResult("m2"))
        loginVivo("missed-1")
        waitUntil { VivoUnionSDK.reportedOrders.isNotEmpty() }
        assertEquals(listOf("missed-1"), VivoUnionSDK.queriedOpenIds)
        assertEquals(listOf(listOf("m1", "m2") to true), VivoUnionSDK.reportedOrders)

        // A login with an empty open id triggers no new missed-order query.
        VivoUnionSDK.account = VivoUnionSDK.Account("player", "", "t")
        ComboSDK.login(activity)
        assertEquals(listOf("missed-1"), VivoUnionSDK.queriedOpenIds)
    }

    @Test
    fun adsPreloadAndShow() {
        val adInfo = AdInfo("placement-1", "vivo-unit-1")
        // Preloading loads the vivo unit id as the position id; with clickOnShow set, showAd posts
        // START, CLICKED, REWARDED and CLOSED in that order.
        ComboSDK.preloadAd(activity, adInfo)
        assertEquals(listOf(PreloadAdSuccessMessage("placement-1")), bus.all<PreloadAdSuccessMessage>())
        assertEquals("vivo-unit-1", UnifiedVivoRewardVideoAd.lastLoadedPositionId)
        UnifiedVivoRewardVideoAd.clickOnShow = true
        ComboSDK.showAd(activity, adInfo)
        assertEquals(
            listOf(ShowAdStatus.START, ShowAdStatus.CLICKED, ShowAdStatus.REWARDED, ShowAdStatus.CLOSED),
            bus.all<ShowAdSuccessMessage>().map { it.status }
        )
    }

    @Test
    fun adErrorsReachTheirChannelWithMappedTypes() {
        val adInfo = AdInfo("placement-1", "vivo-unit-1")
        // Each load error code is paired with the type it should map to; 1, outside the listed
        // codes, maps to UNKNOWN_ERROR. mapOf keeps insertion order, so the failures line up with
        // values().
        val codes = mapOf(
            402111 to AdError.ErrorType.PLACEMENT_ID_CONFIG_ERROR,
            40218 to AdError.ErrorType.NO_AD,
            40217 to AdError.ErrorType.REQUESTS_TOO_OFTEN,
            40215 to AdError.ErrorType.REQUEST_ERROR,
            1 to AdError.ErrorType.UNKNOWN_ERROR
        )
        codes.keys.forEach {
            UnifiedVivoRewardVideoAd.loadErrorCode = it
            ComboSDK.preloadAd(activity, adInfo)
        }
        assertEquals(codes.values.toList(),
            bus.all<PreloadAdFailMessage>().map { it.error.convert(AdError::class.java)!!.errorType })
        // loadErrorCode is still 1 here, so the show fails and posts a single ShowAdFailMessage.
        ComboSDK.showAd(activity, adInfo)
        assertEquals(1, bus.all<ShowAdFailMessage>().size)

        // init fails on a blank media id, and the show never loads
        UnifiedVivoRewardVideoAd.reset()
        com.privetec.sdk.combo.parmeters.GlobalParameters.setup(emptyMap())
        VivoAds().showAd(activity, adInfo)
        // Index 1 follows the show failure at index 0.
        assertEquals(AdError.ErrorType.PLACEMENT_ID_CONFIG_ERROR,
            bus.all<ShowAdFailMessage>()[1].error.convert(AdError::class.java)!!.errorType)
        assertNull(UnifiedVivoRewardVideoAd.lastLoadedPositionId)
    }
}
