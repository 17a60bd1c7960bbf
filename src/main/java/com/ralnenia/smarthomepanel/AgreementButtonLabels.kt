/*
 * Supplies RowScope content for an agreement prompt's two choices, decline and accept, both
 * rendered as 15 sp text.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val agreementDeclineContent: @Composable RowScope.() -> Unit = {
    Text("Не согласен", fontSize = 15.sp)
}

/**
 * Matches the decline label's size, so only the SemiBold weight sets the accept choice apart
 * visually.
 */
internal val agreementAcceptContent: @Composable RowScope.() -> Unit = {
    Text(
        "Согласен и продолжить",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}
