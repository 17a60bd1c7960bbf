package com.ralnenia.smarthomepanel

import java.util.Locale

val defaultCategories = listOf("Вода", "Климат", "Робот-пылесос", "Домофон", "Шторы")

/**
 * Listed rooms sort by their position; unknown names get 100 so they follow every listed room.
 */
fun preferredRoomOrder(name: String): Int {
    val priority = listOf("спальня", "прихожая", "кухня", "коридор", "детская", "гостиная")
    val index = priority.indexOf(name.trim().lowercase(Locale.forLanguageTag("ru")))
    return if (index >= 0) index else 100
}
