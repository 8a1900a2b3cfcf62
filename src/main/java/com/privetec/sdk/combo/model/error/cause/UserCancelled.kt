package com.privetec.sdk.combo.model.error.cause

/**
 * 用户取消操作
 */
class UserCancelled : Exception("User cancelled")
