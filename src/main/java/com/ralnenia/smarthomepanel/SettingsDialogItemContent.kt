/*
 * Draws one selectable row of the settings dialog's section list. The row whose text equals
 * section.value gets a gold tint, a gold outline, a left marker bar and brighter medium-weight
 * text. Tint and outline animate between the two states, and a tab-role click hands item and
 * section to SettingsSectionAction.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SettingsDialogItemContent(
    items: List<String>,
    section: MutableState<String>,
    index: Int,
) {
    // index must lie within items, or this throws.
    val item = items[index]
    // Selection is by string equality, so two identical labels would both highlight.
    val selected = section.value == item
    val rowTint by animateColorAsState(
        targetValue = if (selected) gold.copy(alpha = 0.15f) else white.copy(alpha = 0.025f),
        label = "settingsTint",
    )
    val rowBorder by animateColorAsState(
        targetValue = if (selected) gold.copy(alpha = 0.55f) else white.copy(alpha = 0.07f),
        label = "settingsOutline",
    )
    val rowShape = RoundedCornerShape(12.dp)

    // The background fades from left to right down to 35% of the current tint alpha: for example
    // 0.15 to 0.0525 when selected, and 0.025 to 0.00875 when not. clip comes before background so
    // the gradient follows the 12 dp corners. remember(item) keeps one click handler per item
    // across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(rowShape)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        rowTint,
                        rowTint.copy(alpha = rowTint.alpha * 0.35f),
                    ),
                ),
            )
            .border(1.dp, rowBorder, rowShape)
            .clickable(
                role = Role.Tab,
                onClick = remember(item) { SettingsSectionAction(item, section) },
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3×16 dp marker slot stays in place even when transparent, so the text does not shift
        // on selection.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (selected) gold else Color.Transparent),
        )
        // weight(1f) lets the label fill the remaining width and wrap to at most two lines before
        // the ellipsis.
        Text(
            text = item,
            color = if (selected) white else white.copy(alpha = 0.72f),
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 16.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}
