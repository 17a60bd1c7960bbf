package com.ralnenia.smarthomepanel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A scenario's glass tile on the scenarios page; a tap runs it. Inactive scenarios are dimmed. */
@Composable
fun ScenarioCard(scenario: HomeScenario, options: PanelOptions, icon: ImageVector, index: Int, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    TileEntrance(index, Modifier.fillMaxSize()) {
        GlassTile(Modifier.fillMaxSize().alpha(if (scenario.active) 1f else .5f).pressFeedback(source).clickable(source, null, onClick = onClick), 16.dp, options.tileOpacity) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Icon(icon, null, Modifier.size(28.dp), tint = gold)
                Text(scenario.name, color = white, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Dims the tile under it and shows a spinner while its command is pending. */
@Composable
fun BusyOverlay(modifier: Modifier, cornerRadius: Dp) {
    Box(modifier.fillMaxSize().clip(RoundedCornerShape(cornerRadius)).background(Color.Black.copy(alpha = .45f)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = gold, strokeWidth = 2.dp)
    }
}
