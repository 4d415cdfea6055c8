// Stand-in for the Google Mobile Ads SDK (play-services-ads can't be had here): only the classes
// and members that the app calls. There is no ad server: every load fails with "No fill" unless a
// test's own call sets fill; as with the SDK, a load answers on the main thread after it returns. A
// shown ad stays on screen until the test closes it.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    /** Whether loads answer with an ad; only tests set it. */
    var fill = false

    /** Every ad shown, in order; the test closes the one on screen. */
    val shown = mutableListOf<FullScreenAd>()

    /**
     * Calls the listener at once on the caller's thread; the SDK calls it later, when
     * initialization has finished.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }

    internal fun <T> load(ad: () -> T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        val filled = fill
        Handler(Looper.getMainLooper()).post { if (filled) loaded(ad()) else failed(LoadAdError("No fill")) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/** What the app-open and rewarded ads share: shown until [close]. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    internal var rewardListener: OnUserEarnedRewardListener? = null

    /**
     * Only records the ad and reports it shown; the SDK opens a full-screen activity over the
     * given activity.
     */
    fun show(activity: Activity) {
        MobileAds.shown.add(this)
        fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    /** Closes the ad as its viewer would, after earning [reward] when one is given. */
    fun close(reward: RewardItem? = null) {
        if (reward != null) rewardListener?.onUserEarnedReward(reward)
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
