/*
 * Maps a grid index to the key computed from the list item there.
 */
package com.ralnenia.smarthomepanel

class GridItemKeys(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items.get(index))
}
