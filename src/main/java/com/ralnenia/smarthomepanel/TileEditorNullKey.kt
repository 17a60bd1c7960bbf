package com.ralnenia.smarthomepanel

/**
 * Returns null for every value, whatever is passed in.
 */
internal object TileEditorNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
