/*
 * Prints what loading the page and then a file of bridge calls produce, using the tests' own
 * helpers.
 */
package com.tordenia.seagull

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README), not part of the default test run: MainActivity started by Robolectric, and the
 * WebView's part played here. It loads the URL that the activity asked for through its own
 * MyWebViewClient, then passes each line of the file -Dcalls=FILE ("Bridge method {json}") to the
 * page's JS interface and prints what the app evaluates into the page.
 */
@RunWith(RobolectricTestRunner::class)
class SeagullStart {
    @Test
    fun start() {
        val activity = startMainActivity()
        val webView = activity.webView
        val url = shadowOf(webView).lastLoadedUrl
        // served is null when the client doesn't intercept the URL.
        val served = webView.webViewClient.shouldInterceptRequest(webView, webRequest(url))
        println("loaded $url: served ${served?.mimeType}\n${served?.data?.reader()?.readText()}")
        webView.webViewClient.onPageFinished(webView, url)
        val page = Page(activity)
        println("page finished: ${page.lastScript}")

        val calls = System.getProperty("calls") ?: return
        for (line in File(calls).readLines().filter { it.isNotBlank() }) {
            // The added "{}" fills in params for a two-word line: "Language system" gives
            // Language, system, {}. A one-word line still has too few parts and throws.
            val (bridge, method, params) = line.trim().split(" ", limit = 3).plus("{}")
            val before = page.lastScript
            page.send(bridge, method, params)
            println("call $bridge.$method($params)")
            // Waits up to five seconds (100 tries, 50 ms apart) for a new script; strings are
            // compared by identity, so an unchanged script counts as nothing.
            repeat(100) { if (page.lastScript === before) Thread.sleep(50) }
            println("  page evaluated: ${page.lastScript.takeIf { it !== before } ?: "(nothing)"}")
        }
    }
}
