/*
 * Adapts a per-item content-type function into an index-based lambda over items.
 */
package com.ralnenia.smarthomepanel

private class TileEditorContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
