/*
 * A lease timed on the elapsed-realtime clock within one boot; remainingMillis gives time left, or
 * 0 when its fields are out of range or the boot count differs.
 */
package com.ralnenia.smarthomepanel

import kotlin.ranges.coerceAtLeast

internal data class LicenseLease(val startedElapsedMillis: Long, val durationMillis: Long, val bootCount: Int) {
    fun remainingMillis(nowElapsedMillis: Long, currentBoot: Int): Long {
        // A different boot count resets the elapsed clock, so the lease ends at 0; a duration of 0
        // also counts as expired.
        if (bootCount < 0 || currentBoot != bootCount || durationMillis !in 1..MAX_MILLIS) return 0
        if (startedElapsedMillis < 0 || nowElapsedMillis < startedElapsedMillis) return 0
        // Example: started 1000, duration 60000, now 31000 gives 30000 ms left.
        return (durationMillis - (nowElapsedMillis - startedElapsedMillis)).coerceAtLeast(0)
    }

    companion object { const val MAX_MILLIS = 300_000L }
}
