package com.ralnenia.smarthomepanel

/** Ordering of the categories a panel shows. */
object PanelSelection {
    /** The entries of [all] that [order] names, in that order, then the rest of [all] in their own order. */
    fun ordered(all: List<String>, order: List<String>): List<String> = order.filter { it in all }.distinct() + all.filterNot { it in order }
}
