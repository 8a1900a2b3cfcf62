package com.privetec.sdk.combo.model

/**
 * 插件模块；moduleName 与凭证的 idp 相同，IdPManager 以此匹配模块
 */
enum class Module(val moduleName: String) {
    PRIVETEC_ACCOUNT("privetec"),
    GUEST("guest"),
    TAPTAP("taptap"),
    VIVO("vivo"),
    UPUSH("upush")
}
