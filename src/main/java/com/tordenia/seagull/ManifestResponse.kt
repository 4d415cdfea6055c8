/*
 * A kotlinx-serializable record pairing a manifest version with a file string.
 */
package com.tordenia.seagull

import kotlinx.serialization.Serializable

@Serializable
data class ManifestResponse(val version: String, val file: String)
