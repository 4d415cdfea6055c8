/*
 * Exposes exit and call to page JavaScript; call moves from the JavaScript interface thread to the
 * UI thread, parses params as a JSON object and dispatches to the named bridge.
 */
package com.tordenia.seagull

import android.webkit.JavascriptInterface
import org.json.JSONObject

class WebAppInterface(private val mContext: MainActivity) {
    @JavascriptInterface
    fun exit() {
        mContext.finish()
    }

    /**
     * Runs bridge.method(params) on the UI thread; each answer reaches the page as
     * onBridgeResult(callbackId, result).
     */
    @JavascriptInterface
    fun call(bridge: String, method: String, params: String, callbackId: String) {
        fun callBack(result: JSONObject) {
            mContext.webView.evaluateJavascript("onBridgeResult(${JSONObject.quote(callbackId)},$result)", null)
        }
        mContext.runOnUiThread {
            // A bridge name missing from bridges skips the call, so no reply for that callbackId
            // reaches onBridgeResult.
            mContext.bridges[bridge]?.runFunc(method, JSONObject(params), ::callBack)
        }
    }
}
