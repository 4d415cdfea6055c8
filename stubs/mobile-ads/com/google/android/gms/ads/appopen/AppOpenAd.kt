// Stand-in for the Google Mobile Ads SDK: see com/google/android/gms/ads/MobileAds.kt.
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class AppOpenAd private constructor() : FullScreenAd() {
    abstract class AppOpenAdLoadCallback {
        abstract fun onAdLoaded(ad: AppOpenAd)
        abstract fun onAdFailedToLoad(loadAdError: LoadAdError)
    }

    companion object {
        /**
         * Ignores the context, ad unit and request; the SDK loads an ad for that unit.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            MobileAds.load(::AppOpenAd, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}
