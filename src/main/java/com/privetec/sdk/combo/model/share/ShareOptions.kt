package com.privetec.sdk.combo.model.share

/**
 * 分享选项基类
 */
abstract class ShareOptions
