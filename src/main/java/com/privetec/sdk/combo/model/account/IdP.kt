/*
 * Public provider enum, mapped to plug-in modules by matching domain against moduleName.
 */
package com.privetec.sdk.combo.model.account

import com.privetec.sdk.combo.model.Module

/**
 * 身份提供方；domain 与凭证的 idp 相同
 */
enum class IdP(val domain: String) {
    PRIVETEC("privetec"),
    GUEST("guest"),
    TAPTAP("taptap"),
    VIVO("vivo");

    /**
     * first throws NoSuchElementException when no Module has that name. Each of the four domains
     * here has a match.
     */
    fun toModule(): Module = Module.values().first { it.moduleName == domain }

    companion object {
        /**
         * 未知或为空的 domain 返回 null
         */
        fun fromDomain(domain: String?): IdP? = values().firstOrNull { it.domain == domain }
    }
}
