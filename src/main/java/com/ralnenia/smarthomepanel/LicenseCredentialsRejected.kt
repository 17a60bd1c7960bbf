/*
 * Thrown by request when the license server answers HTTP 403.
 */
package com.ralnenia.smarthomepanel

internal class LicenseCredentialsRejected : Exception()
