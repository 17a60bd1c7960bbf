/*
 * Wraps a per-item content-type lambda as an index-based lookup over items.
 */
package com.ralnenia.smarthomepanel

class DisplaySettingsContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
