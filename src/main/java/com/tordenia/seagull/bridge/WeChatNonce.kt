package com.tordenia.seagull.bridge

import kotlinx.serialization.Serializable

/** The pay server's answer to /wechatPay/nonceStr: the order fields of WeChat's PayReq. */
@Serializable
data class WeChatNonce(val prepayId: String, val nonceStr: String, val timeStamp: String, val paySign: String)
