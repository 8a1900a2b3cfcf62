/*
 * Lazy tag supplier for retry logging; it always returns IdPManager.
 */
package com.privetec.sdk.combo.manager

/**
 * 重试登录
 */
internal object RetryLogTag : () -> String {
    override fun invoke(): String {
        return "IdPManager"
    }
}
