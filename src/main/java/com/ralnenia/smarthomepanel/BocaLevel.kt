/*
 * Status levels that pick the icon and tint in StatusLabel and stateColor.
 */
package com.ralnenia.smarthomepanel

enum class BocaLevel { IDLE, ACTIVE, WARNING, CRITICAL, OFFLINE, LOADING }
