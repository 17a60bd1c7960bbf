/*
 * Wraps a per-item key lambda as an index-based key lookup over items.
 */
package com.ralnenia.smarthomepanel

class DisplaySettingsItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
