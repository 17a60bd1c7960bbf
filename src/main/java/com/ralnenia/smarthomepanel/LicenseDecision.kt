/*
 * Outcome of a license check; parseDecision sets lease only for allowed TEST replies.
 */
package com.ralnenia.smarthomepanel

internal data class LicenseDecision(
    val status: LicenseStatus,
    val allowed: Boolean,
    val reason: String?,
    val lease: LicenseLease? = null,
)
