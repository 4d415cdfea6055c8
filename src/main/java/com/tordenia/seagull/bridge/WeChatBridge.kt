/*
 * Checks whether the WeChat app is installed and starts a WeChat authorization login. isInstalled
 * replies at once with result and, when found, the app's versionName. login stores its callback in
 * localCallback and sends a SendAuth request with scope snsapi_userinfo through the activity's
 * wxApi, rather than replying here.
 */
package com.tordenia.seagull.bridge

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.tordenia.seagull.BridgeCommon
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlin.jvm.functions.Function1
import kotlin.reflect.KFunction
import org.json.JSONObject

class WeChatBridge: BridgeCommon() {
    lateinit var localCallback: KFunction<Unit>

    fun isInstalled(params: JSONObject, callBack: KFunction<Unit>) {
        val packageManager = mContext.packageManager
        val res = JSONObject()
        val weChatPackage = "com.tencent.mm"
        // getPackageInfo throws NameNotFoundException when the package is absent, which is caught
        // to reply result false.
        try {
            val pi: PackageInfo = packageManager.getPackageInfo(weChatPackage, PackageManager.GET_ACTIVITIES)
            res.put("result", true)
            res.put("version", pi.versionName)
            (callBack as Function1<JSONObject, Unit>).invoke(res)
        } catch (e: PackageManager.NameNotFoundException) {
            res.put("result", false)
            (callBack as Function1<JSONObject, Unit>).invoke(res)
        }
    }

    fun login(params:JSONObject, callBack: KFunction<Unit>) {
        localCallback = callBack
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        mContext.wxApi.sendReq(req)
    }
}
