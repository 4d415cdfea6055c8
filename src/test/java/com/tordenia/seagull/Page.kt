/*
 * Helpers for tests that play the web page's side. startMainActivity takes the activity through
 * create, start and resume, and webRequest builds what the client intercepts. Page calls bridges
 * through the Android interface and reads back the onBridgeResult script that each answer
 * evaluates. Answers posted to the main looper appear only once it idles, which send and
 * lastScript do; answers from other threads need awaitAnswer.
 */
package com.tordenia.seagull

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the Android host does. */
fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** A GET of [url] as the WebView asks its client for it. */
fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Plays the page's script: calls bridges through the object that MainActivity gave the WebView as Android. */
class Page(val activity: MainActivity) {
    private val webView = shadowOf(activity.webView)
    private var nextId = 0

    /** The object that MainActivity gave the WebView as Android. */
    val android = webView.getJavascriptInterface("Android") as WebAppInterface

    /** Calls bridge.method(params) as the page's callBridge does; returns the callback id. */
    fun send(bridge: String, method: String, params: String = "{}"): String {
        // Ids count from 1 for each Page, so they are unique only within one Page.
        val id = "${++nextId}"
        android.call(bridge, method, params, id)
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** The latest script evaluated into the page, when it answers callback [id]. */
    fun answer(id: String): JSONObject? {
        // For id 3, the script onBridgeResult("3",{"result":true}) gives {"result":true}.
        val prefix = "onBridgeResult(\"$id\","
        val script = lastScript ?: return null
        // Only the latest script is checked, so an earlier answer is lost once any other script is
        // evaluated.
        return if (script.startsWith(prefix)) JSONObject(script.removePrefix(prefix).removeSuffix(")")) else null
    }

    /** Waits up to ten seconds for an answer given from a bridge's own thread. */
    fun awaitAnswer(id: String): JSONObject? {
        repeat(200) {
            answer(id)?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Gives null when the bridge answers later, from another thread, or not at all.
     */
    fun call(bridge: String, method: String, params: String = "{}") = answer(send(bridge, method, params))

    /** The latest script evaluated into the page, once the main looper is idle. */
    val lastScript: String?
        get() {
            shadowOf(Looper.getMainLooper()).idle()
            return webView.lastEvaluatedJavascript
        }
}
