package com.privetec.sdk.combo.interfaces

/**
 * 身份提供方的初始化参数
 */
data class IdPParameters(val gameId: String)
