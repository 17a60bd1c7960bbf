/*
 * Lists the three panel pages, each with its Russian display title.
 */
package com.ralnenia.smarthomepanel

enum class PanelPage(val title: String) { APPS("Приложения"), HOME("Мой дом"), SCENARIOS("Сценарии") }
