/*
 * Decides whether the UI shows simplified Chinese or English, and applies that choice to a
 * Context. A server-provided mode string is checked first. The value cn or en fixes the language.
 * The value i18n defers to the user's saved preference, which either fixes the language or follows
 * the system locale. The preference is kept as an int in its own SharedPreferences file. Until
 * setup runs, the preference is FollowSystem and the resolved code is CN.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Context
import com.privetec.sdk.api.model.options.LanguagePreference
import com.privetec.sdk.combo.model.UIMode
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import java.util.Locale

object LanguageManager {

    private const val TAG = "LanguageManager"
    private const val LANGUAGE_PREFERENCE_KEY = "com_combosdk_language_preference"
    private const val LANGUAGE_FILENAME = "language_preference"

    /**
     * Changed only by setup, which loads the stored value, and by setLanguagePreference.
     */
    internal var curLanguagePreference = LanguagePreference.FollowSystem
        private set

    /**
     * Resolved language. It stays CN until a mode check runs, and an unrecognised mode leaves it
     * as it was.
     */
    private var curLanguageCode = LanguageCode.CN

    /**
     * Copied from GlobalParameters once, when this object is first initialised. The shown code
     * never reassigns it, so toSupportLanguageCode always uses that first value.
     */
    private var sdkUiMode = GlobalParameters.sdkUiMode

    enum class LanguageMode(val mode: String) {
        I18N("i18n"),
        CN("cn"),
        EN("en");
    }

    /**
     * iso639Code is what getLanguageCode reports (zh-cn or en), while toLocalCode gives the bare
     * Locale language (zh or en) that is passed to LanguageLocalization.
     */
    enum class LanguageCode(val iso639Code: String) {
        CN("zh-cn"),
        EN("en");

        fun toLocalCode():String{
            return when(this){
                CN -> Locale.SIMPLIFIED_CHINESE.language
                EN -> Locale.ENGLISH.language
            }
        }
    }

    /**
     * Both Chinese locales report the language zh, so the map ends up with only two keys, zh and
     * en.
     */
    private val languageCodeMap: Map<String, LanguageCode> = mapOf(
        Locale.CHINESE.language to LanguageCode.CN,
        Locale.SIMPLIFIED_CHINESE.language to LanguageCode.CN,
        Locale.ENGLISH.language to LanguageCode.EN
    )

    /**
     * 返回当前语言的ISO639语言缩写代码
     */
    fun getLanguageCode(): String {
        val code = curLanguageCode.iso639Code
        LogUtils.d({ TAG }, { "getLanguageCode:$code" })
        return code
    }

    fun setLanguagePreference(
        activity: Activity,
        languagePreference: LanguagePreference
    ) {
        // The choice is kept in memory and persisted before the full mode check reruns. Under a cn
        // or en server mode, the new preference is saved but does not change the displayed
        // language.
        curLanguagePreference = languagePreference
        setSharePreferenceLanguage(activity, languagePreference)
        checkLanguageMode(activity)
    }

    fun getLanguagePreference(): LanguagePreference {
        LogUtils.d({ TAG }, { "getLanguagePreference:$curLanguagePreference" })
        return curLanguagePreference
    }

    /**
     * 初始化语言配置
     */
    internal fun setup(context: Context?) {
        // A null context is ignored, which leaves the default preference and code untouched.
        context?.run {
            curLanguagePreference = getSharePreferenceLanguage(this)
            LogUtils.d(TAG, "curLanguagePreference:$curLanguagePreference")
            checkLanguageMode(this)
        }
    }

    /**
     * 根据拉取信息匹配语言模式
     * i18n 跟随系统语言
     * cn 只显示简体中文
     * en 只显示英文
     */
    private fun checkLanguageMode(context: Context) {
        val mode = GlobalParameters.getStringValue(
            "sdk_language_mode",
            LanguageMode.I18N.mode
        )
        LogUtils.d(TAG, "checkLanguageMode:$mode")
        // Any mode other than cn, en or i18n skips the update, so the previous code and resource
        // language stay in effect.
        when (mode) {
            LanguageMode.CN.mode -> {
                curLanguageCode = LanguageCode.CN
                updateLanguageEnv(context)
            }
            LanguageMode.EN.mode -> {
                curLanguageCode = LanguageCode.EN
                updateLanguageEnv(context)
            }
            LanguageMode.I18N.mode -> {
                checkLanguagePreference(context)
            }
            else -> {
                //nothing to do
            }
        }
    }

    /**
     * 根据上次保存的语言偏好配置匹配语言
     */
    private fun checkLanguagePreference(context: Context) {
        //默认跟随系统语言
        when (curLanguagePreference) {
            LanguagePreference.ChineseSimplified -> {
                curLanguageCode = LanguageCode.CN
                updateLanguageEnv(context)
            }
            LanguagePreference.English -> {
                curLanguageCode = LanguageCode.EN
                updateLanguageEnv(context)
            }
            LanguagePreference.FollowSystem -> {
                checkSystemLanguage(context)
            }
            else -> {
                //nothing to do
            }
        }
    }
    /**
     * 检查系统语言设置，如果支持则跟随设置，否则向下兼容
     */
    private fun checkSystemLanguage(context: Context) {
        val systemLanguage = LanguageLocalization.getSystemLanguage(context)
        LogUtils.d(TAG, "systemLanguage:$systemLanguage")
        curLanguageCode = toSupportLanguageCode(systemLanguage)
        updateLanguageEnv(context)
    }

    /**
     * 将系统语言代码转为支持的SDK语言代码
     * @param language：系统语言代码
     */
    private fun toSupportLanguageCode(language: String): LanguageCode {
        // Example: the system language fr is not in the map, so it becomes CN when the UI mode is
        // CHINA and EN otherwise. The language zh always yields CN.
        return languageCodeMap[language] ?: if (sdkUiMode == UIMode.CHINA) {
            LanguageCode.CN
        } else {
            LanguageCode.EN
        }
    }

    /**
     * 更新App对应的语言环境，调用更新函数后context对应的资源文件会自动切换
     * @param context 原context
     */
    fun updateLanguageEnv(context: Context) {
        // Applies whatever curLanguageCode currently holds, so an outside caller gets the last
        // resolved language and no new check is made.
        val localLanguageCode = curLanguageCode.toLocalCode()
        LogUtils.d({ TAG }, { "updateLanguageEnv:$localLanguageCode" })
        LanguageLocalization.setAppLanguage(context, localLanguageCode)
    }

    private fun getSharePreferenceLanguage(context: Context): LanguagePreference {
        // A missing entry reads as the FollowSystem value.
        val languageInt = SharePreferenceUtils.getInt(
            LANGUAGE_PREFERENCE_KEY,
            LanguagePreference.FollowSystem.value,
            context,
            LANGUAGE_FILENAME
        )
        return languageInt.toLanguagePreference()
    }

    private fun Int.toLanguagePreference(): LanguagePreference {
        // These numbers must match the value each preference writes in setSharePreferenceLanguage.
        // Any unknown stored int, such as 7, falls back to FollowSystem.
        return when (this) {
            0 -> LanguagePreference.FollowSystem
            1 -> LanguagePreference.ChineseSimplified
            2 -> LanguagePreference.English
            else -> LanguagePreference.FollowSystem
        }
    }

    private fun setSharePreferenceLanguage(
        context: Context,
        language: LanguagePreference
    ) {
        SharePreferenceUtils.putInt(
            LANGUAGE_PREFERENCE_KEY,
            language.value,
            context,
            LANGUAGE_FILENAME
        )
    }
}
