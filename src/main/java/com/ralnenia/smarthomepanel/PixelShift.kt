/*
 * Holds an x and y offset, both zero by default.
 */
package com.ralnenia.smarthomepanel

data class PixelShift(val x: Float = 0f, val y: Float = 0f)
