/*
 * Wraps one device capability, exposes its value as a finite number, and computes the value a
 * range control would step to next.
 */
package com.ralnenia.smarthomepanel

import kotlin.math.round
import org.json.JSONObject

data class HomeCapability(
    val type: String,
    val instance: String,
    val value: Any?,
    val parameters: JSONObject
) {
    val number: Double? get() = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }
    val bounds: JSONObject? get() = parameters.optJSONObject("range")

    // Moves the value by `direction` precision steps, snapped to the range grid and clamped to min..max.
    fun nextValue(direction: Int): Double? {
        val current = number ?: return null
        if (!parameters.optBoolean("random_access", true)) return null
        val range = bounds ?: return null
        val min = range.optDouble("min", Double.NaN)
        val max = range.optDouble("max", Double.NaN)
        val step = range.optDouble("precision", 1.0)
        if (!min.isFinite() || !max.isFinite() || min > max || !step.isFinite() || step <= 0.0) return null
        // For example, with min 16, max 30, precision 0.5, value 21.3 and direction 1: 5.3/0.5+1 =
        // 11.6, which rounds to 12 and gives 22.
        val rounded = min + round((current - min) / step + direction) * step
        return rounded.coerceIn(min, max)
    }
}
