/*
 * Feeds HomeSnapshot.parse one JSON object shaped like a smart-home user-info reply and checks
 * what each list of the snapshot receives. Households become id-to-name pairs, rooms keep their
 * household id, and the single device takes its household, room and availability from the
 * "household_id", "room" and "state" fields. The thermostat value comes from the range
 * capability's state, the humidity property becomes a HomeReading with its unit, and scenarios
 * keep their active flag. A second, minimal document checks on_off parsing when the state names no
 * instance.
 */
package com.ralnenia.smarthomepanel

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSnapshotTest {
    @Test
    fun parsesUserInfoIntoHomesRoomsDevicesAndScenarios() {
        val snapshot = HomeSnapshot.parse(JSONObject("""{
            "households": [{"id": "h1", "name": "Квартира"}],
            "rooms": [{"id": "r1", "name": "Кухня", "household_id": "h1"}],
            "devices": [{"id": "d1", "name": "Тёплый пол", "household_id": "h1", "room": "r1", "type": "devices.types.thermostat", "state": "offline",
                "capabilities": [
                    {"type": "devices.capabilities.range", "parameters": {"instance": "temperature", "range": {"min": 5, "max": 35}}, "state": {"instance": "temperature", "value": 22.5}},
                    {"type": "devices.capabilities.on_off", "state": null}],
                "properties": [{"type": "devices.properties.float", "parameters": {"instance": "humidity", "unit": "unit.percent"}, "state": {"instance": "humidity", "value": 40}}]}],
            "scenarios": [{"id": "s1", "name": "Ночь", "is_active": true}]}"""))
        assertEquals(listOf("h1" to "Квартира"), snapshot.homes)
        assertEquals(listOf(HomeRoom("r1", "Кухня", "h1")), snapshot.rooms)
        val device = snapshot.devices.single()
        assertEquals(listOf("h1", "r1", "offline"), listOf(device.home, device.room, device.availability))
        // The range capability's state value 22.5 is read as the thermostat value; its min 5 and
        // max 35 are not asserted here.
        assertEquals(22.5, device.thermostat?.value)
        // An on_off capability without a state still gets the "on" instance and no value.
        assertEquals("on" to null, device.onOff?.let { it.instance to it.value })
        // So does one whose state names no instance.
        val lamp = HomeSnapshot.parse(JSONObject("""{"devices": [{"id": "d2", "capabilities": [{"type": "devices.capabilities.on_off", "state": {"value": true}}]}]}""")).devices.single()
        assertEquals("on" to true, lamp.onOff?.let { it.instance to it.value })
        // The reading compares equal to the integer 40, so the parsed number must not be widened
        // to a Double; the last field is null for this property.
        assertEquals(listOf(HomeReading("humidity", 40, "unit.percent", null)), device.readings)
        assertEquals(listOf(HomeScenario("s1", "Ночь", true)), snapshot.scenarios)
    }
}
