/*
 * Lazily builds the log message naming the IdP saved as last.
 */
package com.privetec.sdk.combo.manager

/**
 * 保存最近一次登录的 IdP
 */
internal class SetLastIdpMessage(private val lastIdp: String) : () -> String {
    override fun invoke(): String {
        return "setLastIdp = $lastIdp"
    }
}
