package com.privetec.sdk.combo.model.ad

/**
 * 广告位信息：placementId 为 Combo 的广告位，externalPlacementId 为广告平台的广告位
 */
data class AdInfo(val placementId: String, val externalPlacementId: String)
