/*
 * Checks that the SDK's chosen language is saved, applied to the activity's locale and string
 * lookups, read back on a new setup and overridden by sdk_language_mode. It also checks that push
 * registration yields a device token whose aliases and tags follow sign-in and later push data.
 * Each test starts from the setup done in SdkTest's @Before, with upush enabled.
 */
package com.privetec.sdk

import com.privetec.sdk.api.ComboSDK
import com.privetec.sdk.api.model.options.LanguagePreference
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.manager.LanguageManager
import com.privetec.sdk.combo.manager.PushManager
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.getStringById
import com.upush.sdk.PushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LanguagePushTest : SdkTest() {
    override fun parameters() = mapOf("upush_android_enabled" to "true")

    private fun setupAgain(extra: Map<String, String> = emptyMap()) =
        ComboSDK.setup(activity, parameters() + extra, Callback.listener!!)

    @Test
    fun languagePreferenceIsSavedAppliedAndLoadedAgain() {
        // With no saved preference the code follows the device, which Robolectric runs in English
        // by default.
        assertEquals("en", LanguageManager.getLanguageCode())
        LanguageManager.setLanguagePreference(activity, LanguagePreference.ChineseSimplified)
        assertEquals("zh-cn", LanguageManager.getLanguageCode())
        assertEquals("zh", activity.resources.configuration.locales[0].language)
        assertEquals("确定", getStringById(R.string.combo_acknowledge_button))
        // The choice is persisted as an int, 1 for ChineseSimplified, in the "language_preference"
        // store; an absent entry would read as the default 0.
        assertEquals(1, SharePreferenceUtils.getInt("com_combosdk_language_preference", 0, activity, "language_preference"))

        // following the system again returns to the device's language
        LanguageManager.setLanguagePreference(activity, LanguagePreference.FollowSystem)
        assertEquals("en", LanguageManager.getLanguageCode())
        assertEquals("OK", getStringById(R.string.combo_acknowledge_button))
        LanguageManager.setLanguagePreference(activity, LanguagePreference.English)
        // A fresh setup must reload English from the saved preference, not from memory alone.
        setupAgain()
        assertEquals(LanguagePreference.English, LanguageManager.getLanguagePreference())
        assertEquals("en", LanguageManager.getLanguageCode())

        // the server's language mode overrides the preference
        setupAgain(mapOf("sdk_language_mode" to "cn"))
        // zh-cn here, although English was saved.
        assertEquals("zh-cn", LanguageManager.getLanguageCode())
        LanguageManager.setLanguagePreference(activity, LanguagePreference.ChineseSimplified)
        // The mode wins the other way too: "en" beats a saved ChineseSimplified.
        setupAgain(mapOf("sdk_language_mode" to "en"))
        assertEquals("en", LanguageManager.getLanguageCode())
    }

    /**
     * The qualifier makes the device French, which the SDK does not offer; with FollowSystem,
     * getLanguageCode falls back to zh-cn.
     */
    @Test
    @Config(qualifiers = "fr")
    fun anUnsupportedSystemLanguageFallsBackToChineseInChinaMode() {
        assertEquals(LanguagePreference.FollowSystem, LanguageManager.getLanguagePreference())
        assertEquals("zh-cn", LanguageManager.getLanguageCode())
    }

    @Test
    fun pushRegistersAndASignInSetsAliasesAndTags() {
        // The token already exists from the @Before setup, and registering again for "vivo"
        // returns the same value.
        val token = PushManager.getDeviceToken()!!
        assertEquals(PushService.register(activity, "vivo"), token)
        val user = loginVivo("push-1")
        assertEquals(user.comboId, PushService.aliasesOf(token)["combo_id"])
        assertEquals(setOf("vivo"), PushService.tagsOf(token))

        // Push data merges rather than replaces: empty tags leave tags alone, empty aliases leave
        // aliases alone, so combo_id becomes "other" and "t2" joins "vivo".
        PushManager.setPushData(user.copy(upushAliases = mapOf("combo_id" to "other"), upushTags = emptyArray()))
        PushManager.setPushData(user.copy(upushAliases = emptyMap(), upushTags = arrayOf("t2")))
        assertEquals("other", PushService.aliasesOf(token)["combo_id"])
        assertEquals(setOf("vivo", "t2"), PushService.tagsOf(token))

        // The token depends on current parameters; without the upush flag getDeviceToken gives
        // null.
        GlobalParameters.setup(emptyMap())
        assertNull(PushManager.getDeviceToken())
    }
}
