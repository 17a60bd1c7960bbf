/*
 * Decodes a drawable as a Compose image: the plain panel background when slot is null, otherwise
 * one tile cut from a sheet split into a 4x4 grid.
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Returns the plain panel background, or the given tile of the 4x4 room interiors sheet. */
suspend fun loadRoomImage(slot: Int?, context: Context): ImageBitmap {
    if (slot == null) return BitmapFactory.decodeResource(context.resources, R.drawable.panel_background_clean).asImageBitmap()

    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.room_interiors)
    val tileW = bitmap.width / 4
    val tileH = bitmap.height / 4

    // Slots count row by row, so slot 6 gives column 2 and row 1, that is x = 2 * tileW and y =
    // tileH.
    val x = (slot % 4) * tileW
    val y = (slot / 4) * tileH

    return Bitmap.createBitmap(
        bitmap,
        x,
        y,
        tileW,
        tileH
    ).asImageBitmap()
}
