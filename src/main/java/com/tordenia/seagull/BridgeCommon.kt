package com.tordenia.seagull

import android.webkit.WebView
import kotlin.reflect.KFunction
import org.json.JSONObject

open class BridgeCommon {
    lateinit var webView: WebView;

    lateinit var mContext: MainActivity;

    open fun init(webView: WebView, mContext: MainActivity) {
        this.webView = webView
        this.mContext = mContext
    }

    open fun beforeDestory() {

    }

    // Looks up a bridge method by name and calls it with the params and a result callback
    public fun runFunc(method: String, params: JSONObject, callBack: KFunction<Unit>) {

        // Throws if no member has this name; the first match is taken, and it must accept (params,
        // callback).
        val func: KFunction<*> = this::class.members.find { it.name == method } as KFunction<*>
        func.call(this, params, callBack)
    }
}
