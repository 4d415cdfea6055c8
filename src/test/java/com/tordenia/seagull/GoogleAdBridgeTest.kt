/*
 * Drives GoogleAdBridge through the page interface. MobileAds.fill decides whether ad loads
 * succeed, and MobileAds.shown records every ad put on screen. openAd must answer true whether or
 * not an ad comes, and must keep to one ad at a time, counting an ad still loading or on screen.
 * rewardedAd answers only when its ad closes, or at once with a "No fill" reward when none loads.
 * noFill resets that global state after each test.
 */
package com.tordenia.seagull

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleAdBridgeTest {
    @After
    fun noFill() {
        MobileAds.fill = false
        MobileAds.shown.clear()
    }

    @Test
    fun openAdShowsOneAdAtATime() {
        val page = Page(startMainActivity())
        // A second call while the first load runs; that load then fails.
        page.android.call("GoogleAdBridge", "openAd", "{}", "0")
        // Both loads fail because fill is false, yet openAd answers true and nothing is shown.
        assertTrue(page.call("GoogleAdBridge", "openAd")!!.getBoolean("result"))
        assertTrue(MobileAds.shown.isEmpty())

        MobileAds.fill = true
        assertTrue(page.call("GoogleAdBridge", "openAd")!!.getBoolean("result"))
        // The ad from the call before is still on screen, so no second ad is shown.
        page.call("GoogleAdBridge", "openAd")
        assertEquals(1, MobileAds.shown.size)

        // Closing the ad frees the slot: the next openAd loads and shows a new ad object.
        MobileAds.shown[0].close()
        page.call("GoogleAdBridge", "openAd")
        assertEquals(2, MobileAds.shown.size)
        assertNotSame(MobileAds.shown[0], MobileAds.shown[1])
    }

    @Test
    fun rewardedAdWithoutFillAnswersNoFill() {
        val answer = Page(startMainActivity()).call("GoogleAdBridge", "rewardedAd")!!
        assertEquals("""{"result":true,"rewardType":"No fill","rewardAmount":0}""", answer.toString())
    }

    @Test
    fun rewardedAdAnswersTheRewardWhenClosed() {
        MobileAds.fill = true
        val page = Page(startMainActivity())
        val rewarded = page.send("GoogleAdBridge", "rewardedAd")
        assertNull(page.answer(rewarded))
        // The callback waits for the close; closing with a reward of type Reward and amount 10
        // answers those two values.
        MobileAds.shown.last().close(RewardItem("Reward", 10))
        assertEquals("""{"result":true,"rewardType":"Reward","rewardAmount":10}""", page.answer(rewarded).toString())

        val closedEarly = page.send("GoogleAdBridge", "rewardedAd")
        MobileAds.shown.last().close()
        // When the ad closes with no reward earned, the callback gets no answer at all.
        assertNull(page.answer(closedEarly))

        val nothingEarned = page.send("GoogleAdBridge", "rewardedAd")
        MobileAds.fill = false
        // An amount of 0 counts as nothing earned and answers result false instead of the reward.
        MobileAds.shown.last().close(RewardItem("Reward", 0))
        assertEquals("""{"result":false}""", page.answer(nothingEarned).toString())
        // The next ad can't be loaded, so the one just shown is not shown again.
        assertEquals("No fill", page.call("GoogleAdBridge", "rewardedAd")!!.getString("rewardType"))
    }

    @Test
    fun loadRewardedAdPreloadsTheNextAd() {
        MobileAds.fill = true
        val page = Page(startMainActivity())
        // The ad loaded here while fill is on is the one that rewardedAd shows after fill is
        // turned off.
        page.send("GoogleAdBridge", "loadRewardedAd")
        MobileAds.fill = false
        page.send("GoogleAdBridge", "rewardedAd")
        assertEquals(1, MobileAds.shown.size)
    }
}
