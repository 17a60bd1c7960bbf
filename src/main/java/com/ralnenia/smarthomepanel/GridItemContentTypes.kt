/*
 * Maps a grid index to the content type the wrapped function gives that list item.
 */
package com.ralnenia.smarthomepanel

class GridItemContentTypes(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items.get(index))
}
