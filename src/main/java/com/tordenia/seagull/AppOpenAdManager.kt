/*
 * Loads and shows two kinds of full-screen Google Mobile Ads on one ComponentActivity: app open
 * ads and rewarded ads. Each show method first runs a load step that either reuses the cached ad
 * or requests a new one, and it shows the ad only inside that step's callback. A single
 * isShowingOpenAd flag is set before either kind is shown and is cleared by the full-screen
 * callbacks, so while any ad is on screen both show methods return without doing anything. A
 * cached ad is cleared when it is dismissed or fails to show, so each instance is shown at most
 * once.
 */
package com.tordenia.seagull

import android.util.Log
import androidx.activity.ComponentActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Date

/** Manages app open ads and rewarded ads. */
class AppOpenAdManager(activity: ComponentActivity) {
    /**
     * Serves as the context for both loads and as the host activity for both shows.
     */
    private var activityActive: ComponentActivity = activity
    private var appOpenAd: AppOpenAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Keeps loadAd from starting an overlapping app open request; it is set before the request and
     * cleared in both load callbacks.
     */
    private var isLoadingOpenAd = false
    /**
     * Used for both ad kinds: it is true from just before show() until the dismiss or show-failure
     * callback clears it.
     */
    private var isShowingOpenAd = false
    private var loadTime: Long = 0
    /**
     * Makes showRewardedAd return early while a rewarded request is running.
     */
    private var isLoadingRewardedAd = false

    fun showOpenAd() {
        if(isShowingOpenAd)return
        loadAd("ca-app-pub-0000000000000000/1111111111"){success ->
            if (success) {
                // The callback is installed before show, so dismissal or failure clears the cached
                // ad and the flag, and the next call then loads a fresh ad.
                appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        appOpenAd = null
                        isShowingOpenAd = false
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        appOpenAd = null
                        isShowingOpenAd = false
                    }

                    override fun onAdShowedFullScreenContent() {}
                }
                // The flag is set before show, so a call made while the ad is on screen stops at
                // the guard.
                isShowingOpenAd = true
                appOpenAd?.show(activityActive)
            }
        }
    }

    /**
     * A failed load reports (0, "No fill") at once. A shown ad reports only on dismissal and only
     * if a reward was earned. A show failure reports nothing.
     */
    fun showRewardedAd(callBack:(Int,String)->Unit) {
        if (isShowingOpenAd || isLoadingRewardedAd) return
        loadRewardedAd("ca-app-pub-0000000000000000/2222222222"){success ->
            if (success) {
                // The reward listener fills these captured locals before dismissal. For example, a
                // reward item with amount 10 and type "coins" leads to callBack(10, "coins") when
                // the ad is dismissed.
                var hasReward = false
                var rewardAmount = 0
                var rewardType = ""
                rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // An ad shows only once: the shown instance is dropped, and if preloading
                        // the next ad fails, the next showRewardedAd loads again.
                        rewardedAd = null
                        loadRewardedAd("ca-app-pub-0000000000000000/2222222222"){}
                        isShowingOpenAd = false
                        // If the reward event never fired, hasReward is still false and this show
                        // produces no callback.
                        if(hasReward)callBack(rewardAmount,rewardType)
                    }
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        rewardedAd = null
                        isShowingOpenAd = false
                    }
                    override fun onAdShowedFullScreenContent() {}
                }

                isShowingOpenAd = true
                rewardedAd?.show(activityActive) { rewardItem ->
                    rewardAmount = rewardItem.amount
                    rewardType = rewardItem.type
                    hasReward = true
                }
            } else {
                callBack(0,"No fill")
            }
        }
    }

    /** Request an ad. */
    private fun loadAd(adUnitId:String,callBack:(success:Boolean)->Unit) {
        // Reports success without loading when an ad is cached. While a load is running it returns,
        // and that load's callback answers.
        if (isLoadingOpenAd) return
        if (appOpenAd != null) {
            callBack(true)
            return
        }
        isLoadingOpenAd = true
        val request = AdRequest.Builder()
            .build()
        AppOpenAd.load(
            activityActive, adUnitId, request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    // The ad is stored before callBack runs, so showOpenAd's callback finds
                    // appOpenAd set when it installs its listener and shows.
                    appOpenAd = ad
                    isLoadingOpenAd = false
                    loadTime = Date().time
                    callBack(true)
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("AppOpenAdManager", loadAdError.message)
                    isLoadingOpenAd = false
                    callBack(false)
                }
            }
        )
    }

    /**
     * Reports success at once when an ad is cached. Otherwise it requests one, stores it in
     * rewardedAd and reports the result through callBack.
     */
    fun loadRewardedAd(adUnitId:String,callBack:(success:Boolean)->Unit) {
        if (rewardedAd != null) {
            callBack(true)
        }else {
            // Stays raised for the duration of the request, so showRewardedAd's guard returns
            // early until one of the load callbacks clears it.
            isLoadingRewardedAd = true
            val request = AdRequest.Builder().build()
            RewardedAd.load(
                activityActive, adUnitId, request,
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        isLoadingRewardedAd = false
                        loadTime = Date().time
                        callBack(true)
                    }
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.d("AppOpenAdManager", loadAdError.message)
                        isLoadingRewardedAd = false
                        callBack(false)
                    }
                }
            )
        }
    }
}
