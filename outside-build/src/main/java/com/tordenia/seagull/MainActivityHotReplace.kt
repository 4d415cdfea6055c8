/*
 * Moves hot replacement onto the IO dispatcher, suspending the caller until hotReplaceBody
 * returns.
 */
package com.tordenia.seagull

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun hotReplace(newDirectory : File,it: MainActivity, replaceCache: MainActivity) {
    withContext(Dispatchers.IO) {
        hotReplaceBody(newDirectory, it, replaceCache)
    }
}
