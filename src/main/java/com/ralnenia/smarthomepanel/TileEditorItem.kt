/*
 * Renders one row of a lazy list for choosing an app, showing a radio button, the app's icon, its
 * title and its package name. Each row looks up its app by index in the shared items list. Every
 * row reads the same selected state, which holds a component string. Because each radio button
 * compares its own component against that one value, at most one row shows as checked after
 * recomposition.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class TileEditorItem(
    private val items: List<LaunchableApp>,
    private val selected: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = TileEditorSelect(app, selected))
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            RadioButton(
                selected = selected.value == app.component,
                onClick = TileEditorSelect(app, selected),
            )

            InstalledIcon(
                component = app.component,
                modifier = Modifier
                    .padding(8.dp)
                    .size(32.dp),
                false,
            )

            Column(
                modifier = Modifier
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(app.title)
                // Package name: the component up to the first '/'
                Text(
                    text = app.component.substringBefore('/'),
                    style = MaterialTheme.typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
