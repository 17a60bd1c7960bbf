/*
 * Plain value holding an integer x, y origin with a width and height.
 */
package com.ralnenia.smarthomepanel

data class ImageCrop(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
