/*
 * Checks SolarControllerViewModel directly, with no Bluetooth involved. The battery setup guide
 * tests push BluetoothSolarData snapshots through syncDataFromBluetooth and watch the dialog flag,
 * the tab and the dropdown request token. The log test feeds a count and then raw LOG_DATA lines
 * and checks the resulting logEvents list.
 */
package com.example.ble_demo

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.LogEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolarControllerViewModelTest {

    /**
     * All three flags are set; the guide opens only when the config and the setup flag have both
     * arrived and setup is required.
     */
    private val setupRequired = BluetoothSolarData(
        batteryConfigReceived = true, batterySetupFlagReceived = true, batterySetupRequired = true
    )

    @Test
    fun batteryGuideOpensOncePerConnection() {
        val vm = SolarControllerViewModel()
        vm.syncDataFromBluetooth(setupRequired)
        assertTrue(vm.showBatterySetupGuideDialog.value)

        // Leaving the guide for settings closes it, switches to the settings tab and bumps the
        // dropdown token from 0 to 1.
        vm.openBatterySettingsFromGuide()
        assertFalse(vm.showBatterySetupGuideDialog.value)
        assertEquals("settings", vm.currentTab.value)
        assertEquals(1, vm.batteryTypeDropdownExpandRequestToken.value)

        // the same connection does not reopen it; a disconnect re-arms it
        vm.syncDataFromBluetooth(setupRequired)
        assertFalse(vm.showBatterySetupGuideDialog.value)
        vm.updateConnectionStatus(false)
        vm.syncDataFromBluetooth(setupRequired)
        assertTrue(vm.showBatterySetupGuideDialog.value)
    }

    @Test
    fun guideIsDecidedOnlyByACompleteBatteryConfig() {
        val vm = SolarControllerViewModel()
        // Without the setup flag the battery config is incomplete, so no decision is made and the
        // dialog stays closed.
        vm.syncDataFromBluetooth(setupRequired.copy(batterySetupFlagReceived = false))
        assertFalse(vm.showBatterySetupGuideDialog.value)
        vm.syncDataFromBluetooth(setupRequired.copy(batterySetupRequired = false))
        // Once a complete config has said no setup is needed, a later snapshot that says setup is
        // required does not open the guide within the same connection.
        vm.syncDataFromBluetooth(setupRequired)
        assertFalse(vm.showBatterySetupGuideDialog.value)
    }

    @Test
    fun logPagesBecomeSortedLogEvents() {
        val vm = SolarControllerViewModel()
        // Three entries are announced, and the pages below carry indexes 0, 1 and 2.
        vm.handleLogCountResponse(3)
        vm.parseLogDataResponse("\$LOG_DATA,0,1714536000,3,0,1;1,1714539600,1,11000,1")
        // Entry 0 appears again here, and the trailing "bad,entry" cannot be parsed, so it is
        // dropped.
        vm.parseLogDataResponse("\$LOG_DATA,2,1714543200,5,15200,0;0,1714536000,3,0,1;bad,entry")
        vm.parseLogDataResponse("LOG_DATA,3,1714546800,3,0,1")

        val events = vm.logEvents.value
        // type 1 is hidden, index 0 is kept once, the newest comes first, lines without the tag are ignored
        assertEquals(listOf(2, 0), events.map { it.index })
        // The raw value 15200 is shown as "15.20V", that is 15200 divided by 1000 with two
        // decimals.
        assertEquals("15.20V", events[0].value)
        // Entry 2 ends in 0 and comes out with timeValid false; entry 0 ends in 1 and comes out
        // with timeValid true.
        assertFalse(events[0].timeValid)
        assertTrue(events[1].timeValid)
        // Type 5 maps to OVERVOLTAGE and type 3 maps to CHARGING_START.
        assertEquals(listOf(LogEventType.OVERVOLTAGE, LogEventType.CHARGING_START), events.map { it.type })
    }
}
