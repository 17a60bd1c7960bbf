/*
 * Names the four tablet layout sizes, from compact up to expanded.
 */
package com.ralnenia.smarthomepanel

internal enum class NovaHomeLayoutMode {
    COMPACT_TABLET,
    STANDARD_TABLET,
    LARGE_TABLET,
    EXPANDED_TABLET
}
