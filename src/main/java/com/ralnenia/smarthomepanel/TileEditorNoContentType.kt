package com.ralnenia.smarthomepanel

/**
 * Content type of the tile editor's app rows: null for every value, whatever is passed in.
 */
internal object TileEditorNoContentType : (Any?) -> Any? {
    /**
     * Every row shares one content type, so the lazy list may reuse any app row for any other.
     */
    override fun invoke(value: Any?) = null
}
