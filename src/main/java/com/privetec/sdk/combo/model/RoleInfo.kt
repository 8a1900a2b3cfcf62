package com.privetec.sdk.combo.model

/**
 * 游戏角色信息
 */
data class RoleInfo(
    val roleId: String,
    val roleName: String,
    val roleLevel: Int = 0,
    val serverId: Int = 0,
    val serverName: String = ""
)
