/*
 * Serves a WebView's requests under one fixed remote prefix from local copies, and injects
 * safe-area CSS variables once a page finishes loading. shouldInterceptRequest maps a matching URL
 * to a relative dist/ path, then opens a file under the activity's cache directory in replaceApp/
 * or, if none exists, the same path from the APK assets, and picks a MIME type from the extension.
 * onPageFinished calls getStatusBarHeight, which in turn calls getGestureHeight, and writes both
 * results into a style element as vh values.
 */
package com.tordenia.seagull

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Uses the MainActivity for its cache directory, resources, window and webView.
 */
class MyWebViewClient(private val mContext: MainActivity) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView, request: WebResourceRequest): WebResourceResponse? {

        val url = request.url.toString(); // 获取请求的url字符串
        // 判断URL是否需要拦截，存在则返回一个WebResourceResponse，否则返回null
        if (url.startsWith("https://api.sample-host.example/dist/")) {
            // For example, a request for the prefix plus app.js?v=2 becomes dist/app.js?v=2.
            val newUrl = url.replace("https://api.sample-host.example/dist/", "dist/", false); // 替换成自己的url
            try {
                val inputStream: InputStream
                val path:String
                if ("dist" == "downLoads") {
                    val localPath = newUrl.split("?")[0]
                    path = view.context.filesDir.path+"/"+localPath
                    inputStream = FileInputStream(File(path))
                // 从本地文件中读取内容
                } else {
                    // The query is cut at the first '?', so dist/app.js?v=2 becomes dist/app.js
                    // for both the file lookup and the MIME choice.
                    path = if (newUrl.contains("?")) { newUrl.split("?")[0] } else { newUrl; }
                    // A file in cacheDir/replaceApp/ overrides the bundled asset at the same
                    // relative path. If neither exists, assets.open throws an IOException and the
                    // request falls back to default handling.
                    val file = File(mContext.cacheDir,"replaceApp/$path")
                    inputStream = if (file.exists()) {
                        FileInputStream(file)
                    } else {
                        view.context.assets.open(path)
                    }
                }

                // 创建一个自定义的 WebResourceResponse，返回包含本地内容的响应
                var mimeType = "text/html"; // MIME 类型
                // Any extension not listed here, such as .jpg or .json, is served as text/html.
                if(path.endsWith(".css")) mimeType = "text/css"
                else if (path.endsWith(".js") || path.endsWith(".mjs")) mimeType = "application/javascript"
                else if (path.endsWith(".png")) mimeType = "image/png"
                else if (path.endsWith(".svg")) mimeType = "image/svg+xml"
                // Every served file gets status 200, UTF-8 and a one-hour immutable cache header,
                // whatever its type.
                return WebResourceResponse(mimeType, "UTF-8",200,"OK",hashMapOf("Cache-Control" to "public, max-age=3600, immutable"),  inputStream);
            } catch (e: IOException) {
                // 出错时返回默认的 WebResourceResponse
                return super.shouldInterceptRequest(view, request);
            }
        } else {
            // 对于其他资源，不进行拦截
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Returns the status bar and gesture heights as percentages of their sum with the display
     * height. For example, 72 px, 48 px and a heightPixels of 2280 give a total of 2400, which
     * yields [3.0, 2.0].
     */
    fun getStatusBarHeight():Array<Float>{
        val resourceId =
            mContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        var statusBarHeight = 0f;
        // The height stays 0 when the platform dimen cannot be found.
        if (resourceId > 0) {
            statusBarHeight =  mContext.resources.getDimensionPixelSize(resourceId).toFloat()
        }
        val gestureHeight = getGestureHeight()

        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        val heightPixels = outMetrics.heightPixels

        val allHeight = heightPixels + statusBarHeight + gestureHeight
        return arrayOf((statusBarHeight*100)/allHeight,(gestureHeight*100)/allHeight)
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        // The results are written as vh, since 1vh is one percent of the viewport height.
        val result = getStatusBarHeight()
        val statusBarHeight = result[0]
        val gestureHeight = result[1]
        super.onPageFinished(view, url)
        // Using += on innerHTML appends to the head, so each finished page load adds one more
        // style element.
        mContext.webView.evaluateJavascript(
            "document.head.innerHTML += '" +
            "<style>:root{--safe-area-inset-top:${statusBarHeight}vh;--safe-area-inset-bottom:${gestureHeight}vh;--safe-area-inset-left:0;--safe-area-inset-right:0}</style>" +
                    "'",null)
    }

    /**
     * Returns a bottom inset in pixels. On API 30 and later it is the smaller of the
     * navigation-bar and system-gesture bottoms, so 132 and 48 give 48.
     */
    fun getGestureHeight():Float{
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30
            val windowMetrics = mContext.getSystemService(WindowManager::class.java).currentWindowMetrics
            val insets = windowMetrics.windowInsets
            val navigationBars = insets.getInsets(WindowInsets.Type.navigationBars())
            val systemGestures = insets.getInsets(WindowInsets.Type.systemGestures())
            val gestureHeight =
                if (systemGestures.bottom > navigationBars.bottom) navigationBars.bottom
                else systemGestures.bottom
            gestureHeight.toFloat()
        } else { // API < 30
            val res = mContext.resources
            val resourceId = res.getIdentifier("config_navBarInteractionMode",
                "integer", "android")
            // The resource lookup only decides whether the insets are read at all. With no window,
            // decor view or root insets, the result is 0.
            if (resourceId > 0) {
                val window = mContext.window
                val decorView = window?.decorView
                val rootWindowInsets = decorView?.let { ViewCompat.getRootWindowInsets(it) }
                val navigationBar = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())
                (navigationBar?.bottom ?: 0).toFloat()
            } else {
                0f
            }
        }
    }
}
