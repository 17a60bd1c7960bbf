package com.ralnenia.smarthomepanel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap

// Small state accessors used by the panel background and the app card.

private fun appCardScale(scale: State<Float>): Float = scale.value

/**
 * Reads the State when called, so the caller always gets the latest lambda even after
 * recomposition replaces it.
 */
fun appCardAction(action: State<() -> Unit>): () -> Unit = action.value

fun appCardSecondaryAction(action: State<() -> Unit>): () -> Unit = action.value

private fun panelBackgroundOnLoaded(onBackgroundLoaded: State<(ImageBitmap?) -> Unit>): (ImageBitmap?) -> Unit =
    onBackgroundLoaded.value

/**
 * Assigning a null bitmap clears the background.
 */
private fun setBackgroundBitmap(backgroundBitmap: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    backgroundBitmap.value = bitmap
}
