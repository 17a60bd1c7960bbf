package com.ralnenia.smarthomepanel

// Gives every grid item the same (null) content type.
object GridNoContentType : Function1<Any?, Any?> {
    /**
     * A null type for all items lets any item's layout be reused by any other.
     */
    override fun invoke(item: Any?) = null
}
