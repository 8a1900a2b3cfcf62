package com.privetec.sdk.vivo

/**
 * 登录用户信息
 */
internal data class User(
    @Volatile
    var openId: String = "",
    var name: String = "",
    var authToken: String = "",
    var isRealName: Boolean = false,
    var age: Int = 0,
)
