/*
 * Reads the device's preferred language and switches the app's resources and default Locale to
 * another language code; getSystemLanguage ignores any such switch because it reads the system
 * resources.
 */
package com.privetec.sdk.core.utils

import android.content.Context
import android.content.res.Resources
import java.util.Locale

/**
 * 系统语言与应用语言
 */
object LanguageLocalization {
    /**
     * 系统首选语言的语言代码，如 "zh"、"en"；读设备的系统配置，setAppLanguage 不改它
     */
    fun getSystemLanguage(context: Context): String =
        Resources.getSystem().configuration.locales[0].language

    /**
     * 把 context 与应用的资源语言切换为 code
     */
    @Suppress("DEPRECATION")
    fun setAppLanguage(context: Context, code: String) {
        // Only the language part is set, so "zh" gives a locale with no region.
        val locale = Locale(code)
        // The default Locale is process-wide, so date and number formatting everywhere follow the
        // new language as well.
        Locale.setDefault(locale)
        // The set keeps a single entry when the context is the application context itself and both
        // share one Resources object.
        setOf(context.resources, context.applicationContext.resources).forEach { resources ->
            val configuration = resources.configuration
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
