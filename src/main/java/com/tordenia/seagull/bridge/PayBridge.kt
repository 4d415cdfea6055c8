/*
 * Runs Alipay and WeChat Pay flows for a product named by the page. Each starts a thread that
 * fetches order data from payServer with the blocking syncOkHttpRequest, strips newlines from the
 * reply and hands it to the payment SDK. Alipay's outcome is posted back to the caller on the main
 * thread, while wechatPay only stores its callback in wechatPayCallback and sends the request.
 */
package com.tordenia.seagull.bridge

import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.tordenia.seagull.BridgeCommon
import com.tencent.mm.opensdk.modelpay.PayReq
import java.net.URLEncoder
import kotlin.jvm.functions.Function1
import kotlin.reflect.KFunction
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PayBridge: BridgeCommon() {
    lateinit var wechatPayCallback: KFunction<Unit>

    fun alipay(params: JSONObject, callBack: KFunction<Unit>) {
        val product = params.getString("product")
        val mainHandler = Handler(Looper.getMainLooper())

        Thread(Runnable {
            // The product name is URL-encoded so spaces or an ampersand in it cannot break the
            // query string.
            val httpRes = syncOkHttpRequest("${payServer()}/alipay/appPay?product=${URLEncoder.encode(product, "UTF-8")}").replace(
                "\n",
                ""
            )

            val alipay = PayTask(mContext)
            val result = alipay.payV2(httpRes, true)

            val res = JSONObject()
            // Only resultStatus "9000" counts as paid; any other status replies result false.
            if (result.get("resultStatus") == "9000") {
                res.put("result",true)
            } else {
                res.put("result",false)
            }
            // Posting to the main looper makes the callback run on the UI thread rather than on
            // this worker thread.
            mainHandler.post {
                (callBack as Function1<JSONObject, Unit>).invoke(res)
            }
        }).start()
    }

    fun wechatPay(params: JSONObject, callBack: KFunction<Unit>) {
        wechatPayCallback = callBack
        val product = params.getString("product")
        val wxApi = mContext.wxApi

        Thread(Runnable {
            val wxResponseStr = syncOkHttpRequest("${payServer()}/wechatPay/nonceStr?product=${URLEncoder.encode(product, "UTF-8")}").replace("\n", "") // 请求后台
            // The server reply must decode as WeChatNonce; its prepayId, nonceStr, timeStamp and
            // paySign fill the signed fields of the request.
            val wxBackObj = Json.decodeFromString<WeChatNonce>(wxResponseStr)
            val wxRequest = PayReq()
            wxRequest.appId = "YOUR_WECHAT_APP_ID"
            wxRequest.partnerId = "YOUR_WECHAT_PARTNER_ID"
            wxRequest.prepayId = wxBackObj.prepayId
            wxRequest.nonceStr = wxBackObj.nonceStr
            wxRequest.timeStamp = wxBackObj.timeStamp
            wxRequest.packageValue = "Sign=WXPay"
            wxRequest.sign = wxBackObj.paySign
            wxApi.sendReq(wxRequest)
        }).start()
    }
}

/** The pay server's base address: the system property pay.server, by default the production server. */
fun payServer(): String = System.getProperty("pay.server", "https://api.payments.example")

fun syncOkHttpRequest(url: String): String {
    val client = OkHttpClient()
    val request = Request.Builder()
        .url(url)
        .build()
    // use closes the response; a non-2xx status or a missing body throws RuntimeException instead
    // of returning.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw RuntimeException("Unexpected code $response")
        return response.body?.string() ?: throw RuntimeException("Empty response body")
    }
}
