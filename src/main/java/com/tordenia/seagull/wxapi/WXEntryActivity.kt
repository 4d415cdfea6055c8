/*
 * Turns WeChat's answers into page callbacks. onCreate hands the intent to the running
 * MainActivity's wxApi, which calls onResp, and the activity then closes at once. onResp builds
 * {"result": ok}, plus the code for a login, and gives it to WeChatBridge or PayBridge.
 */
package com.tordenia.seagull.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tordenia.seagull.MainActivity
import com.tordenia.seagull.bridge.PayBridge
import com.tordenia.seagull.bridge.WeChatBridge
import kotlin.jvm.functions.Function1
import org.json.JSONObject

/**
 * WeChat starts this activity with its answer to a login (and WXPayEntryActivity with its answer to
 * a payment); the answer goes to the callback that the running MainActivity's bridge saved.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no MainActivity running, the answer is dropped; finish runs either way, so this
        // activity never stays on screen.
        MainActivity.running?.wxApi?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        val bridges = MainActivity.running?.bridges ?: return
        val res = JSONObject()
        // Only ERR_OK counts as success; a user cancel gives false.
        res.put("result", resp.errCode == BaseResp.ErrCode.ERR_OK)
        // Answers other than login and payment reach no callback.
        if (resp is SendAuth.Resp) {
            res.put("code", resp.code)
            ((bridges["WeChatBridge"] as WeChatBridge).localCallback as Function1<JSONObject, Unit>).invoke(res)
        } else if (resp is PayResp) {
            ((bridges["PayBridge"] as PayBridge).wechatPayCallback as Function1<JSONObject, Unit>).invoke(res)
        }
    }
}
