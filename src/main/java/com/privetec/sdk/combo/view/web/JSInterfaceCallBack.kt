package com.privetec.sdk.combo.view.web

/**
 * JSInterface 把页面的命令交给宿主
 */
interface JSInterfaceCallBack {
    fun close()

    fun captchaResult(captchaId: String, captchaResult: String)

    /**
     * 应答页面，json 为 {"cmd": ..., "response": {...}}
     */
    fun callBack(json: String)
}
