/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.ralnenia.smarthomepanel

object NoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
