package com.ralnenia.smarthomepanel

import androidx.annotation.DrawableRes

/** Вариант обоев для выбора. */
data class WallpaperOption(
    val id: String,
    val title: String,
    @field:DrawableRes val imageResId: Int,
    @field:DrawableRes val thumbResId: Int,
    /** Фон меняется по времени суток. */
    val dynamic: Boolean = false,
)
