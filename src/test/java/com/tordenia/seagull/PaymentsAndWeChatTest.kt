/*
 * Tests the payment and WeChat flows end to end. A MockWebServer plays the pay server, with its
 * address set as the pay.server system property before each test. A proxy around
 * MainActivity.wxApi records what the app sends to WeChat, and answerFromWeChat starts an entry
 * activity with an intent the real SDK accepts. Each test checks the request path, the request
 * sent to WeChat, and the page's answer, which comes only once WeChat answers.
 */
package com.tordenia.seagull

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tordenia.seagull.wxapi.WXEntryActivity
import com.tordenia.seagull.wxapi.WXPayEntryActivity
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentsAndWeChatTest {
    private val payServer = MockWebServer()

    @Before
    fun startPayServer() {
        payServer.start()
        // The trailing slash is removed so the address ends at the port and app paths such as
        // /alipay/appPay follow it directly.
        System.setProperty("pay.server", payServer.url("/").toString().removeSuffix("/"))
    }

    @After
    fun stopPayServer() {
        payServer.shutdown()
        // Cleared so that later tests in the same JVM don't see the address of a stopped server.
        System.clearProperty("pay.server")
    }

    /** Records each request the app sends to WeChat, then hands it to the real SDK. */
    private fun recordWeChatRequests(activity: MainActivity): List<BaseReq> {
        // Synchronized because sendReq may be called from a bridge's own thread, as the wait in
        // the wechatPay test allows.
        val sent = Collections.synchronizedList(mutableListOf<BaseReq>())
        val sdk = activity.wxApi
        // WXEntryActivity reads MainActivity.running's wxApi when an answer arrives, so it goes
        // through this proxy as well; every call still reaches the SDK.
        activity.wxApi = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent.add(args[0] as BaseReq)
            method.invoke(sdk, *(args ?: emptyArray()))
        } as IWXAPI
        return sent
    }

    /** Starts [entry] with [resp] as WeChat's app does, in the form the SDK's handleIntent checks. */
    private fun answerFromWeChat(entry: Class<out Activity>, resp: BaseResp) {
        val content = "weixin://answer"
        val sdkVersion = 0x28000000
        val extras = Bundle().also { resp.toBundle(it) }
        // The SDK's handleIntent checks these extras before it calls onResp: the answer, the
        // token, content, SDK version, package, and a checksum over the last three.
        val intent = Intent().putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"))
        // setup runs onCreate, which hands the intent to wxApi and then finishes.
        Robolectric.buildActivity(entry, intent).setup()
    }

    @Test
    fun alipayFetchesTheOrderAndAnswersUnpaidWithoutAlipay() {
        payServer.enqueue(MockResponse().setBody("app_id=2021&biz_content=gold\n"))
        val page = Page(startMainActivity())
        val id = page.send("PayBridge", "alipay", """{"product":"gold coins"}""")
        // The product is sent form-encoded, so the space in "gold coins" becomes +.
        assertEquals("/alipay/appPay?product=gold+coins", payServer.takeRequest(10, TimeUnit.SECONDS)!!.path)
        // Uses awaitAnswer because the answer follows a network call; with no Alipay app present,
        // the result is false.
        assertFalse(page.awaitAnswer(id)!!.getBoolean("result"))
    }

    @Test
    fun wechatPaySendsThePayReqAndWeChatsAnswerReachesThePage() {
        payServer.enqueue(MockResponse().setBody("""{"prepayId":"wx201","nonceStr":"n0nce","timeStamp":"1765860000","paySign":"5ign"}"""))
        val activity = startMainActivity()
        val sent = recordWeChatRequests(activity)
        val page = Page(activity)
        val id = page.send("PayBridge", "wechatPay", """{"product":"gold"}""")
        assertEquals("/wechatPay/nonceStr?product=gold", payServer.takeRequest(10, TimeUnit.SECONDS)!!.path)
        // Polls for up to ten seconds, because the PayReq is sent only after the order has been
        // fetched.
        repeat(200) { if (sent.isEmpty()) Thread.sleep(50) }
        val req = sent.single() as PayReq
        // The server's paySign becomes the request's sign, and packageValue is Sign=WXPay.
        assertEquals(listOf("wx201", "n0nce", "1765860000", "5ign", "Sign=WXPay"),
            listOf(req.prepayId, req.nonceStr, req.timeStamp, req.sign, req.packageValue))
        assertNull(page.answer(id))

        answerFromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        assertTrue(page.answer(id)!!.getBoolean("result"))
        // The saved callback stays in place after the first answer, so a later cancel answers
        // false for the same id.
        answerFromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertFalse(page.answer(id)!!.getBoolean("result"))
    }

    @Test
    fun loginSendsAnAuthRequestAndWeChatsCodeReachesThePage() {
        val activity = startMainActivity()
        val sent = recordWeChatRequests(activity)
        val page = Page(activity)
        val id = page.send("WeChatBridge", "login")
        // The SendAuth.Req has been sent by the time send returns, so no wait is needed.
        assertEquals("snsapi_userinfo", (sent.single() as SendAuth.Req).scope)

        answerFromWeChat(WXEntryActivity::class.java, SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            code = "c0de"
        })
        val answer = page.answer(id)!!
        assertTrue(answer.getBoolean("result"))
        assertEquals("c0de", answer.getString("code"))
    }
}
