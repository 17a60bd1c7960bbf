/*
 * Works like the off action but passes true; the command goes out as a one-item commandMany batch,
 * or not at all when it is null.
 */
package com.ralnenia.smarthomepanel

internal class WaterSystemOn(
    private val device: HomeDevice,
    private val controller: HomeController
) : Function0<Unit> {
    override fun invoke() {
        waterCommand(
            device,
            true,
            controller.waterInverted(device.id)
        )?.let {
            controller.commandMany(listOf(it))
        }
    }
}
