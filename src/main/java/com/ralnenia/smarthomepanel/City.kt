/*
 * A city with coordinates; description joins its non-blank name and region.
 */
package com.ralnenia.smarthomepanel

data class City(
    val name: String,
    val region: String,
    val latitude: Double,
    val longitude: Double,
) {
    val description: String
        get() = listOf(name, region).filter { it.isNotBlank() }.joinToString(", ")
}
