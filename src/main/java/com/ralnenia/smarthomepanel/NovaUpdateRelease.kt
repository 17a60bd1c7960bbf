/*
 * One release: version, APK link, optional SHA-256 digest, size and notes.
 */
package com.ralnenia.smarthomepanel

internal data class NovaUpdateRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val sizeBytes: Long,
    val releaseNotes: String
)
