package com.ralnenia.smarthomepanel

/**
 * Returns null for every value, whatever is passed in.
 */
private object TileEditorNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
