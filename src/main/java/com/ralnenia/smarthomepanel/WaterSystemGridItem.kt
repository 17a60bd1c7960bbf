package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One device card of the water system grid. */
internal fun WaterSystemGridItem(
    items: List<HomeDevice>,
    controller: HomeController,
    cardHeight: Dp
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val device = items[index]
    val waterOn = device.waterControl?.value as? Boolean
    val inverted = controller.waterInverted(device.id)
    val hasControl = controller.canControl(device) && device.waterControl != null
    OpticalGlass(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight),
        cornerRadius = 20.dp
    ) {
        // waterOn is null when the device has no water control or its value is not a Boolean;
        // inverted is the controller's wiring setting for this device. Control is offered only if
        // permitted and a water control exists.
        WaterSystemDetail(
            waterOn = waterOn,
            inverted = inverted,
            waterControl = device.waterControl,
            device = device,
            controller = controller,
            hasControl = hasControl
        )
    }
}
