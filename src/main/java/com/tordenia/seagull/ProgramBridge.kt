/*
 * Bridge whose exit calls finish() on the inherited mContext, ignoring params and never invoking
 * callBack.
 */
package com.tordenia.seagull

import kotlin.reflect.KFunction

import org.json.JSONObject

class ProgramBridge : BridgeCommon() {
    @Suppress("UNUSED_PARAMETER")
    fun exit(params: JSONObject, callBack: KFunction<Unit>) {
        mContext.finish()
    }
}
