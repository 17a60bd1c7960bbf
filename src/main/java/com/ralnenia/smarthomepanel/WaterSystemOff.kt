/*
 * A zero-argument action that builds a water command with false and the device's inversion flag,
 * then sends it alone unless waterCommand returns null.
 */
package com.ralnenia.smarthomepanel

internal class WaterSystemOff(
    private val device: HomeDevice,
    private val controller: HomeController
) : Function0<Unit> {
    override fun invoke() {
        waterCommand(
            device,
            false,
            controller.waterInverted(device.id)
        )?.let {
            controller.commandMany(listOf(it))
        }
    }
}
