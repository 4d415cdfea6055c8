/*
 * Lets the page close the app by finishing the hosting activity; no reply is sent.
 */
package com.tordenia.seagull.bridge

import com.tordenia.seagull.BridgeCommon
import kotlin.reflect.KFunction
import org.json.JSONObject

class ProgramBridge: BridgeCommon() {
    fun exit(params: JSONObject, callBack: KFunction<Unit>) {
        mContext.finish()
    }
}
