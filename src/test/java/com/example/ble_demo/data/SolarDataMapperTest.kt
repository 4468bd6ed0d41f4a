/*
 * Checks SolarDataMapper. mapToControllerData merges a BluetoothSolarData snapshot into the
 * current SolarControllerData; battery and load config blocks apply only when their received flags
 * are set, and otherwise the current values are kept. mapTimeData turns the device time and sync
 * status into SystemTimeData.
 */
package com.example.ble_demo.data

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemTimeData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolarDataMapperTest {

    @Test
    fun realtimeAndConfigBlocksMapIntoControllerData() {
        val current = SolarControllerData()
        // Both config blocks are marked as received, so the mapper applies battery type 4 and the
        // load settings.
        val bt = BluetoothSolarData(
            batteryVoltage = 13.1f, batterySoc = 77, chargeState = "BULK", chargeCurrent = 2f,
            loadStatus = "ON", temperature = 31f, mpptAlgorithm = "P&O", mpptStatus = "RUNNING",
            batteryConfigReceived = true, batteryType = 4,
            loadConfigReceived = true, loadControlMode = 2, loadLowVoltageDisconnect = 11.5f, loadOverCurrentDelay = 800
        )
        val mapped = SolarDataMapper.mapToControllerData(bt, current)

        assertEquals(13.1f, mapped.battery.voltage, 0.001f)
        assertEquals(77, mapped.battery.capacity)
        assertEquals(ChargingStage.BULK, mapped.battery.chargingStage)
        // BULK with 2 A of current counts as charging.
        assertTrue(mapped.battery.isCharging)
        // charging stopped by protection, with no current
        assertFalse(SolarDataMapper.mapToControllerData(bt.copy(chargeState = "PROTECTION", chargeCurrent = 0f), current).battery.isCharging)
        assertEquals(SolarDataMapper.convertBatteryType(4), mapped.battery.type)
        assertTrue(mapped.load.isOn)
        // loadControlMode 2 maps to LoadMode.AUTO.
        assertEquals(LoadMode.AUTO, mapped.load.mode)
        assertEquals(11.5f, mapped.load.protectionLowVoltage, 0.001f)
        assertEquals(800, mapped.load.protectionOvercurrentDelay)
        assertEquals(31f, mapped.temperature.internal, 0.001f)
        assertEquals("RUNNING", mapped.mppt.state)
    }

    @Test
    fun configBlocksAreKeptUntilTheyArrive() {
        // The current data holds GEL, while the snapshot carries type 4 without
        // batteryConfigReceived.
        val current = SolarControllerData().let { it.copy(battery = it.battery.copy(type = BatteryType.GEL)) }
        val mapped = SolarDataMapper.mapToControllerData(
            BluetoothSolarData(batteryType = 4, chargeEnabled = false, chargeState = "BULK", chargeCurrent = 3f), current
        )
        assertEquals(BatteryType.GEL, mapped.battery.type)
        // chargeEnabled false overrides BULK with 3 A, so the battery is not charging.
        assertFalse(mapped.battery.isCharging)
        assertEquals(current.load.protectionLowVoltage, mapped.load.protectionLowVoltage, 0.001f)
    }

    @Test
    fun deviceTimeMapsWithItsOffsetAndSyncState() {
        // The device clock is one minute ahead of the host.
        val deviceTime = System.currentTimeMillis() + 60_000L
        val time = SolarDataMapper.mapTimeData(
            BluetoothSolarData(deviceTime = deviceTime, timeSyncStatus = "SYNCED", timeZone = "UTC+2"), SystemTimeData()
        )
        assertEquals(deviceTime, time.deviceTime)
        // timeDifference is device time minus now; the range from 59000 to 60000 ms allows for
        // time that passes before the mapper runs.
        assertTrue(time.timeDifference in 59_000L..60_000L)
        assertTrue(time.isTimeSynced)
        assertEquals("UTC+2", time.timeZone)
        // UNSYNCED leaves isTimeSynced false.
        assertFalse(SolarDataMapper.mapTimeData(BluetoothSolarData(timeSyncStatus = "UNSYNCED"), SystemTimeData()).isTimeSynced)
    }
}
