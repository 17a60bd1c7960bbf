/*
 * Renders the home screen at six fixed window sizes for the IDE preview. Each one uses the same
 * theme colors and typography and the same sample clock, weather and date strings, so only the
 * size changes. Every preview passes novaHomeLayoutInfo the same width and height as its @Preview.
 * Together they cover the compact, standard, large and expanded modes and the low-height branch.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * At 800 × 570 the raw height ratio is exactly 1, so both scales are 1. The mode is
 * STANDARD_TABLET and the dashboard margin is 486 − 164 − 240 = 82 dp, so no floor applies.
 */
@Preview(
    name = "Tab A9 Plus Home",
    backgroundColor = 0xFF000000,
    showBackground = true,
    widthDp = 800,
    heightDp = 570
)
@Composable
private fun TabA9PlusHomePreview() {
    MaterialTheme(
        colorScheme = panelColors(),
        typography = bocaTypography(),
    ) {
        // The layout comes from the fixed numbers below rather than the preview's configuration,
        // so they must match widthDp and heightDp above.
        HomeScreenPreviewContent(
            localTime = "08:12",
            weatherTemperature = "13°",
            dayRow = "Mon 23",
            monthRow = "May",
            yearRow = "2026",
            showWeekdayLanguage = false,
            weekBarDays = listOf(
                "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
            ),
            layoutInfo = novaHomeLayoutInfo(
                windowWidthDp = 800f,
                windowHeightDp = 570f
            )
        )
    }
}
/**
 * At 960 dp this is LARGE_TABLET, and 540 dp stays just above the low-height cutoff. The dashboard
 * margin works out to 456 − 164 − 240 = 52 dp, which the 64 dp floor raises.
 */
@Preview(
    name = "16:9 Home Overlay",
    backgroundColor = 0xFF000000,
    showBackground = true,
    widthDp = 960,
    heightDp = 540
)
@Composable
private fun Wide169HomePreview() {
    MaterialTheme(
        colorScheme = panelColors(),
        typography = bocaTypography(),
    ) {
        HomeScreenPreviewContent(
            localTime = "08:12",
            weatherTemperature = "13°",
            dayRow = "Mon 23",
            monthRow = "May",
            yearRow = "2026",
            showWeekdayLanguage = false,
            weekBarDays = listOf(
                "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
            ),
            layoutInfo = novaHomeLayoutInfo(
                windowWidthDp = 960f,
                windowHeightDp = 540f
            )
        )
    }
}

/**
 * At 1000 × 700 the preview name and the computed mode differ. 1000 dp falls into LARGE_TABLET,
 * and the text scale is clamped from 1.228 down to 1.15.
 */
@Preview(
    name = "Standard Tablet Home",
    backgroundColor = 0xFF000000,
    showBackground = true,
    widthDp = 1000,
    heightDp = 700
)
/**
 * Here the clock row sets the dashboard top instead of the weather row: 65.8 + 92 + 14 gives 171.8
 * dp, which beats 164 dp and leaves a bottom margin of 204.2 dp.
 */
@Composable
private fun StandardTabletPreview() {
    MaterialTheme(
        colorScheme = panelColors(),
        typography = bocaTypography(),
    ) {
        HomeScreenPreviewContent(
            localTime = "08:12",
            weatherTemperature = "13°",
            dayRow = "Mon 23",
            monthRow = "May",
            yearRow = "2026",
            showWeekdayLanguage = false,
            weekBarDays = listOf(
                "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
            ),
            layoutInfo = novaHomeLayoutInfo(
                windowWidthDp = 1000f,
                windowHeightDp = 700f
            )
        )
    }
}

@Preview(
    name = "Compact Window Home",
    backgroundColor = 0xFF000000,
    showBackground = true,
    widthDp = 650,
    heightDp = 540
)
/**
 * At 650 dp this is COMPACT_TABLET, with a 154 dp weather row, 24 dp padding and a 10 dp card gap.
 * The dashboard margin is 456 − 154 − 240 = 62 dp, and the weather end is 462 dp.
 */
@Composable
private fun CompactWindowPreview() {
    MaterialTheme(
        colorScheme = panelColors(),
        typography = bocaTypography(),
    ) {
        HomeScreenPreviewContent(
            localTime = "08:12",
            weatherTemperature = "13°",
            dayRow = "Mon 23",
            monthRow = "May",
            yearRow = "2026",
            showWeekdayLanguage = false,
            weekBarDays = listOf(
                "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
            ),
            layoutInfo = novaHomeLayoutInfo(
                windowWidthDp = 650f,
                windowHeightDp = 540f
            )
        )
    }
}

/**
 * At 1280 dp wide this is the only preview in EXPANDED_TABLET mode, so it covers the 0.38 weather
 * width fraction. The height scale of 1.40 is clamped at both ends.
 */
@Preview(
    name = "Large Tablet Home",
    backgroundColor = 0xFF000000,
    showBackground = true,
    widthDp = 1280,
    heightDp = 800
)
/**
 * With the clock term capped at 92, the dashboard top is 75.2 + 92 + 14 = 181.2 dp. The clock base
 * size is 64 × 1.08 = 69.12.
 */
@Composable
private fun LargeTabletPreview() {
    MaterialTheme(
        colorScheme = panelColors(),
        typography = bocaTypography(),
    ) {
        HomeScreenPreviewContent(
            localTime = "08:12",
            weatherTemperature = "13°",
            dayRow = "Mon 23",
            monthRow = "May",
            yearRow = "2026",
            showWeekdayLanguage = false,
            weekBarDays = listOf(
                "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
            ),
            layoutInfo = novaHomeLayoutInfo(
                windowWidthDp = 1280f,
                windowHeightDp = 800f
            )
        )
    }
}

@Preview(
    name = "Low Height Home",
    backgroundColor = 0xFF000000,
    showBackground = true,
    widthDp = 1000,
    heightDp = 450
)
/**
 * At 450 dp the low-height branch applies: the weather row is 134.48 dp, padding is 29.52 dp and
 * maximum text is 20 sp. The margin goes negative (−0.48) and is raised to 64 dp.
 */
@Composable
private fun LowHeightPreview() {
    MaterialTheme(
        colorScheme = panelColors(),
        typography = bocaTypography(),
    ) {
        HomeScreenPreviewContent(
            localTime = "08:12",
            weatherTemperature = "13°",
            dayRow = "Mon 23",
            monthRow = "May",
            yearRow = "2026",
            showWeekdayLanguage = false,
            weekBarDays = listOf(
                "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
            ),
            layoutInfo = novaHomeLayoutInfo(
                windowWidthDp = 1000f,
                windowHeightDp = 450f
            )
        )
    }
}
