/*
 * One credential type per login provider. Each subtype fixes its idp string in the super call and
 * writes its own fields under snake_case keys. IdPManager matches that idp against module names.
 */
package com.privetec.sdk.combo.model.account

import org.json.JSONObject

/**
 * 登录凭证；idp 与模块的 moduleName 相同
 */
abstract class Credential(val idp: String) {
    /**
     * 凭证字段，随登录请求发给 Combo 服务端
     */
    abstract fun toJson(): JSONObject
}

/**
 * vivo 登录凭证
 */
data class VivoCredential(
    val openId: String,
    val name: String,
    val token: String,
    val realName: Boolean,
    val age: Int
) : Credential("vivo") {
    /**
     * Every field is sent, so the server receives the real-name result and age together with the
     * token.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("open_id", openId).put("name", name).put("token", token)
        .put("real_name", realName).put("age", age)
}

/**
 * Privetec 账号登录凭证
 */
data class PrivetecCredential(val userId: String, val token: String) : Credential("privetec") {
    override fun toJson(): JSONObject = JSONObject().put("user_id", userId).put("token", token)
}

/**
 * TapTap 登录凭证
 */
data class TapTapCredential(val openId: String, val token: String) : Credential("taptap") {
    override fun toJson(): JSONObject = JSONObject().put("open_id", openId).put("token", token)
}
