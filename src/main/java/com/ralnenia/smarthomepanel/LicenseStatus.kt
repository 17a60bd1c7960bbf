/*
 * Enumerates the five license states, declared from PENDING through BLOCKED.
 */
package com.ralnenia.smarthomepanel

enum class LicenseStatus { PENDING, ACTIVE, PURCHASED, TEST, BLOCKED }
