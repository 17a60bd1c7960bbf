/*
 * Sorts vacuum mode option objects by speed rank, from quiet up to max, but only when the
 * capability instance is work_speed; unknown values rank last, and every other instance ranks all
 * options equally, so the stable sortedBy leaves their order unchanged.
 */
package com.ralnenia.smarthomepanel

import org.json.JSONObject

internal fun List<JSONObject>.sortVacuumModes(capability: HomeCapability): List<JSONObject> =
    sortedBy { child ->
        if (capability.instance == "work_speed") {
            when (child.optString("value")) {
                "quiet", "min", "minimum", "low" -> 0
                "normal", "medium" -> 1
                "turbo", "high" -> 2
                "max", "maximum" -> 3
                else -> 4
            }
        } else {
            0
        }
    }
