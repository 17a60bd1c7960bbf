/*
 * Renders one lazy-grid cell as a curtain tile for the device at the cell's index, filling the
 * cell's width at the tileHeight the caller supplies.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class CurtainGridItem(
    private val items: List<HomeDevice>,
    private val controller: HomeController,
    private val tileHeight: Dp
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items makes get throw IndexOutOfBoundsException.
        val device = items.get(index)
        CurtainSystemTile(
            device,
            controller,
            Modifier
                .fillMaxWidth()
                .height(tileHeight)
        )
    }
}
