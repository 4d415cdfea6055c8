package com.tordenia.seagull

import android.webkit.JavascriptInterface

class WebAppInterface(private val mContent: MainActivity) {
    /**
     * Only methods with this annotation can be called from page JavaScript.
     */
    @JavascriptInterface
    fun exit() {
        mContent.finish()
    }
}
