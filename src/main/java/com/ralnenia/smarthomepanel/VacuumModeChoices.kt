/*
 * Shows one choice for each mode listed in the capability's parameters, except the dock mode, in
 * the order set by sortVacuumModes. The choice matching the capability's current value is marked
 * selected, and a click sends that mode through the controller.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@OptIn(ExperimentalLayoutApi::class)
class VacuumModeChoices(
    private val cap: HomeCapability,
    private val cleanup: HomeCapability?,
    private val enabled: Boolean,
    private val controller: HomeController,
    private val device: HomeDevice,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        objects(cap.parameters, "modes")
            .filter { it.optString("value") != "dock" }
            .sortVacuumModes(cap)
            .forEach { mode ->
                val value = mode.optString("value")
                // For the cleanup capability, labels come from vacuumModeLabel. Otherwise,
                // synonyms such as low and min share one label and unknown values fall back to
                // instanceLabel. The click lambda is remembered per controller, device, capability
                // and value.
                VacuumModeChoice(if (cap == cleanup) vacuumModeLabel(value) else when (value) {
                    "quiet", "minimum", "min", "low" -> "Тихая"
                    "medium", "normal" -> "Обычная"
                    "turbo", "high" -> "Турбо"
                    "maximum", "max" -> "Максимум"
                    else -> instanceLabel(value)
                }, cap.value == value, enabled, onClick = remember(controller, device, cap, value) { { controller.command(device, cap, value) } })
            }
    }
}
