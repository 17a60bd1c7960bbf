/*
 * Renders one lazy-grid cell as an intercom access card for the device at the cell's index, full
 * width and fixed at 104 dp tall, unlike the curtain tile, whose height the caller chooses.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class IntercomGridItem(
    private val items: List<HomeDevice>,
    private val controller: HomeController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val device = items.get(index)
        IntercomAccessCard(
            device,
            controller,
            Modifier
                .fillMaxWidth()
                .height(104.dp)
        )
    }
}
