// Stand-in for the vivo sign-in/billing SDK (com.vivo.unionsdk), used because the real one can't be had here.
package com.vivo.unionsdk.open

/** The order data handed to [VivoUnionSDK.payV2]; fields stay exactly as set on the [Builder]. */
data class VivoPayInfo(
    val extUid: String?,
    val appId: String?,
    val cpOrderNo: String?,
    val orderAmount: String?,
    val productName: String?,
    val productDesc: String?,
    val vivoSignature: String?,
    val notifyUrl: String?,
    val expireTime: String?,
    val roleLevel: String?,
    val vipLevel: String?,
    val balance: String?,
    val party: String?,
    val roleId: String?,
    val roleName: String?,
    val serverName: String?,
    val extInfo: String?,
) {
    class Builder {
        private var extUid: String? = null
        private var appId: String? = null
        private var cpOrderNo: String? = null
        private var orderAmount: String? = null
        private var productName: String? = null
        private var productDesc: String? = null
        private var vivoSignature: String? = null
        private var notifyUrl: String? = null
        private var expireTime: String? = null
        private var roleLevel: String? = null
        private var vipLevel: String? = null
        private var balance: String? = null
        private var party: String? = null
        private var roleId: String? = null
        private var roleName: String? = null
        private var serverName: String? = null
        private var extInfo: String? = null

        fun setExtUid(value: String?) = apply { extUid = value }
        fun setAppId(value: String?) = apply { appId = value }
        fun setCpOrderNo(value: String?) = apply { cpOrderNo = value }
        fun setOrderAmount(value: String?) = apply { orderAmount = value }
        fun setProductName(value: String?) = apply { productName = value }
        fun setProductDesc(value: String?) = apply { productDesc = value }
        fun setVivoSignature(value: String?) = apply { vivoSignature = value }
        fun setNotifyUrl(value: String?) = apply { notifyUrl = value }
        fun setExpireTime(value: String?) = apply { expireTime = value }
        fun setRoleLevel(value: String?) = apply { roleLevel = value }
        fun setVipLevel(value: String?) = apply { vipLevel = value }
        fun setBalance(value: String?) = apply { balance = value }
        fun setParty(value: String?) = apply { party = value }
        fun setRoleId(value: String?) = apply { roleId = value }
        fun setRoleName(value: String?) = apply { roleName = value }
        fun setServerName(value: String?) = apply { serverName = value }
        fun setExtInfo(value: String?) = apply { extInfo = value }

        fun build() = VivoPayInfo(
            extUid, appId, cpOrderNo, orderAmount, productName, productDesc, vivoSignature,
            notifyUrl, expireTime, roleLevel, vipLevel, balance, party, roleId, roleName,
            serverName, extInfo,
        )
    }
}
