package com.privetec.sdk.combo.interfaces

/**
 * Privetec 账号插件
 */
interface IPrivetecAccount
