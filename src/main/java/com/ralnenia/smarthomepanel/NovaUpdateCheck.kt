/*
 * The result of an update check: not configured, up to date, no releases, or an available release.
 */
package com.ralnenia.smarthomepanel

internal sealed interface NovaUpdateCheck {
    data object NotConfigured : NovaUpdateCheck
    data object UpToDate : NovaUpdateCheck
    data object NoReleases : NovaUpdateCheck
    data class Available(
        val release: NovaUpdateRelease
    ) : NovaUpdateCheck
}
