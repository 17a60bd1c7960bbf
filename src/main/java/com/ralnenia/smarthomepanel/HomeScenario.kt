/*
 * A scenario identified by id, with its name and active flag.
 */
package com.ralnenia.smarthomepanel

data class HomeScenario(
    val id: String,
    val name: String,
    val active: Boolean,
)
