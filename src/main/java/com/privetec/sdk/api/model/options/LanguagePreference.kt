/*
 * Three language choices, each bound to a fixed Int from 0 to 2.
 */
package com.privetec.sdk.api.model.options

/**
 * 语言偏好，value 为保存的值
 */
enum class LanguagePreference(val value: Int) {
    FollowSystem(0),
    ChineseSimplified(1),
    English(2)
}
