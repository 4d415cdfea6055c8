/*
 * Hosts the web page in a WebView and connects it to native bridges. The bridges are keyed by
 * their class's simple name, so WebAppInterface and WXEntryActivity find them as "GpsBridge",
 * "PayBridge" and so on. onCreate publishes the activity in running, builds wxApi and the WebView,
 * then inits every bridge before the page loads. Permission results and destruction are passed on
 * to the bridges.
 */
package com.tordenia.seagull

import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.preference.PreferenceManager
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tordenia.seagull.bridge.GoogleAdBridge
import com.tordenia.seagull.bridge.GpsBridge
import com.tordenia.seagull.bridge.Language
import com.tordenia.seagull.bridge.PayBridge
import com.tordenia.seagull.bridge.ProgramBridge
import com.tordenia.seagull.bridge.WeChatBridge

class MainActivity : ComponentActivity() {
    lateinit var webView: WebView
    lateinit var wxApi: IWXAPI

    /** The bridges the page reaches through WebAppInterface.call, by class name. */
    val bridges: Map<String, BridgeCommon> =
        listOf(ProgramBridge(), GpsBridge(), Language(), PayBridge(), WeChatBridge(), GoogleAdBridge())
            .associateBy { it::class.java.simpleName }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so that WXEntryActivity, which WeChat starts later, reaches this activity's
        // wxApi and bridges; a newer MainActivity replaces an older one here.
        running = this
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = MyWebViewClient(this)
        // The page reaches native code as window.Android, and WebAppInterface routes each call to
        // a bridge by name.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        setContentView(webView)
        bridges.values.forEach { it.init(webView, this) }
        webView.loadUrl("https://api.sample-host.example/dist/index.html")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the code GpsBridge's request uses (GpsBridgeTest checks it); results for other
        // codes are not handled here.
        if (requestCode == 1) {
            // Tells GpsBridge a lasting denial apart from a first request next time.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("ACCESS_FINE_LOCATION_requested", true).apply()
            // An empty result, as when the request is interrupted, gives false.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            (bridges["GpsBridge"] as GpsBridge).continueCallCallBackSave(granted)
        }
    }

    override fun onDestroy() {
        // Bridges tear down first, while running may still point here; GpsBridgeTest expects
        // location updates to end at this point.
        bridges.values.forEach { it.beforeDestory() }
        // Cleared only when it still points here, so a newer MainActivity created before this one
        // is destroyed stays reachable.
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        /** The MainActivity on screen; WeChat's answers reach its bridges through it. */
        var running: MainActivity? = null
    }
}
