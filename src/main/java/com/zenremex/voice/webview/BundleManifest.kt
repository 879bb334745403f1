/*
 * Parsed manifest fields that BundleManager checks before downloading a bundle.
 */
package com.zenremex.voice.webview

data class BundleManifest(
    val bundleVersion: Int,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val minShellVersion: Int,
    val releaseNotes: String,
    val publishedAt: String,
)
