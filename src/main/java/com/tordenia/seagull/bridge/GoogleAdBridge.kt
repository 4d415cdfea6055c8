/*
 * Connects page calls to app-open and rewarded ads through AppOpenAdManager, which init builds
 * from the activity. openAd shows the app-open ad and replies result true at once. rewardedAd
 * turns the reward values given to showRewardedAd's listener into a JSON reply, and loadRewardedAd
 * preloads a rewarded ad for it.
 */
package com.tordenia.seagull.bridge

import android.webkit.WebView
import com.google.android.gms.ads.MobileAds
import com.tordenia.seagull.AppOpenAdManager
import com.tordenia.seagull.BridgeCommon
import com.tordenia.seagull.MainActivity
import kotlin.jvm.functions.Function1
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class GoogleAdBridge: BridgeCommon() {
    private lateinit var adManager: AppOpenAdManager

    override fun init(webView: WebView, mContext: MainActivity) {
        super.init(webView, mContext)

        // adManager is created only here, so every method below needs init to have run first.
        // Otherwise the lateinit access throws.
        adManager = AppOpenAdManager(mContext)
    }

    fun openAd(params: JSONObject, callBack: KFunction<Unit>) {
        // The coroutine is not awaited, so showOpenAd and the reply below run without waiting for
        // Mobile Ads initialization to finish.
        CoroutineScope(Dispatchers.IO).launch{
            MobileAds.initialize(mContext) {}
        }

        adManager.showOpenAd()

        val res =  JSONObject()
        res.put("result", true)
        (callBack as Function1<JSONObject, Unit>).invoke(res)
    }

    fun loadRewardedAd(params: JSONObject, callBack: KFunction<Unit>) {
        adManager.loadRewardedAd("YOUR_REWARDED_AD_UNIT_ID") {}
    }

    fun rewardedAd(params: JSONObject, callBack: KFunction<Unit>) {
        adManager.showRewardedAd {rewardAmount: Int, rewardType: String ->
            val res =  JSONObject()
            // For example, type "Reward" with amount 10 replies true with both values, "No fill"
            // replies true with whatever amount it carries, and "Reward" with amount 0 or any
            // other type replies only result false.
            if (rewardType == "Reward" && rewardAmount > 0) {
                res.put("result", true)
                res.put("rewardType", rewardType)
                res.put("rewardAmount", rewardAmount)
            } else if (rewardType == "No fill") {
                res.put("result", true)
                res.put("rewardType", rewardType)
                res.put("rewardAmount", rewardAmount)
            } else {
                res.put("result", false)
            }
            (callBack as Function1<JSONObject, Unit>).invoke(res)
        }
    }
}
