// Stand-in for the Google Mobile Ads SDK: see com/google/android/gms/ads/MobileAds.kt.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener

/**
 * A class that tests can build directly; in the SDK, RewardItem is an interface with getType and
 * getAmount.
 */
class RewardItem(val type: String, val amount: Int)

abstract class RewardedAdLoadCallback {
    abstract fun onAdLoaded(ad: RewardedAd)
    abstract fun onAdFailedToLoad(loadAdError: LoadAdError)
}

class RewardedAd private constructor() : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        rewardListener = listener
        show(activity)
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            MobileAds.load(::RewardedAd, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}
