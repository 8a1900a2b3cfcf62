package com.privetec.sdk.combo.model

/**
 * 更新游戏选项
 */
data class UpdateGameOptions(val forceUpdate: Boolean = false)
