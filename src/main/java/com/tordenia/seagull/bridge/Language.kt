/*
 * Reports the default locale's language to the page as result true plus language, for example "en"
 * under an English locale, and also prints it to standard output.
 */
package com.tordenia.seagull.bridge

import com.tordenia.seagull.BridgeCommon
import java.util.Locale
import kotlin.jvm.functions.Function1
import kotlin.reflect.KFunction
import org.json.JSONObject

class Language: BridgeCommon() {
    fun system(params: JSONObject, callBack: KFunction<Unit>) {
        val locale = Locale.getDefault()
        val language: String = locale.language
        println(language)

        val res = JSONObject()
        res.put("result", true)
        res.put("language", language)
        (callBack as Function1<JSONObject, Unit>).invoke(res)
    }
}
