package com.privetec.sdk.api.model.options

/**
 * 举报选项；width、height 为页面占屏幕的百分比，为空时 100
 */
data class ComplainOptions(
    val targetType: String,
    val targetId: String,
    val targetName: String,
    val serverId: Int,
    val roleId: String,
    val roleName: String,
    val category: String? = null,
    val width: Int? = null,
    val height: Int? = null
)
