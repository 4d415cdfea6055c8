/*
 * Checks MainActivity's setup and what its MyWebViewClient and simpler bridges do. The WebView is
 * the content view and loads index.html under the dist prefix. Requests under that prefix are
 * served from bundled assets or from a file under cacheDir/replaceApp/dist. The safe-area style is
 * added once the page finishes, and Language, ProgramBridge and WeChatBridge answer from the
 * device state.
 */
package com.tordenia.seagull

import android.content.pm.PackageInfo
import android.view.ViewGroup
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dist = "https://api.sample-host.example/dist/"

    @Test
    fun startShowsTheBundledPage() {
        val activity = startMainActivity()
        assertSame(activity.webView, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.webViewClient is MyWebViewClient)
        assertEquals(dist + "index.html", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun distUrlsAreServedFromAssetsOrTheirReplacement() {
        val activity = startMainActivity()
        val client = activity.webView.webViewClient
        // The query string is ignored when the file is found: index.html?v=2 serves index.html as
        // text/html.
        val page = client.shouldInterceptRequest(activity.webView, webRequest(dist + "index.html?v=2"))!!
        assertEquals("text/html", page.mimeType)
        // The bundled page defines onBridgeResult, the function that Page.answer expects bridge
        // answers to call.
        assertTrue(page.data.reader().readText().contains("function onBridgeResult"))

        // A file at cacheDir/replaceApp/dist/css/app.css is served for dist/css/app.css, with its
        // MIME type taken from the extension.
        val copy = File(activity.cacheDir, "replaceApp/dist/css/app.css")
        copy.parentFile!!.mkdirs()
        copy.writeText("body{}")
        val css = client.shouldInterceptRequest(activity.webView, webRequest(dist + "css/app.css?v=2"))!!
        assertEquals("text/css", css.mimeType)
        assertEquals("body{}", css.data.reader().readText())

        // A path with neither an asset nor a copy gives null, which leaves the WebView to fetch
        // it; a URL on another host is not intercepted either.
        assertNull(client.shouldInterceptRequest(activity.webView, webRequest(dist + "js/missing.js")))
        assertNull(client.shouldInterceptRequest(activity.webView, webRequest("https://elsewhere.example/dist/index.html")))
    }

    @Test
    fun pageFinishAddsTheSafeAreaStyle() {
        val activity = startMainActivity()
        activity.webView.webViewClient.onPageFinished(activity.webView, dist + "index.html")
        val script = Page(activity).lastScript!!
        assertTrue(script, script.startsWith("document.head.innerHTML += '<style>:root{--safe-area-inset-top:"))
    }

    @Test
    fun languageAnswersTheDefaultLocale() {
        // Locale.setDefault is process-wide, so the old default is restored even when an assertion
        // fails.
        val saved = Locale.getDefault()
        try {
            for (locale in listOf(Locale.FRANCE, Locale.JAPAN)) {
                Locale.setDefault(locale)
                // Each locale gets a new activity, and the answer is that locale's language code:
                // fr, then ja.
                val answer = Page(startMainActivity()).call("Language", "system")!!
                assertTrue(answer.getBoolean("result"))
                assertEquals(locale.language, answer.getString("language"))
            }
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun exitFinishesTheActivityFromTheBridgeAndFromAndroidExit() {
        val page = Page(startMainActivity())
        page.send("ProgramBridge", "exit")
        assertTrue(page.activity.isFinishing)

        val other = Page(startMainActivity())
        // Calling exit on the interface object itself finishes the activity, just as the bridge
        // call does.
        other.android.exit()
        assertTrue(other.activity.isFinishing)
    }

    @Test
    fun weChatIsInstalledAnswersWhetherAndWhichVersion() {
        val page = Page(startMainActivity())
        assertFalse(page.call("WeChatBridge", "isInstalled")!!.getBoolean("result"))

        // Registering com.tencent.mm with the shadow package manager makes WeChat count as
        // installed, and its versionName is answered as version.
        shadowOf(page.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            versionName = "8.0.50"
        })
        val answer = page.call("WeChatBridge", "isInstalled")!!
        assertTrue(answer.getBoolean("result"))
        assertEquals("8.0.50", answer.getString("version"))
    }
}
