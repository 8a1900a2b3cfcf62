package com.privetec.sdk.combo.model.error.cause

/**
 * 已加载的模块均不支持该功能
 */
class FeatureNotAvailable : Exception("Feature not available")
