/*
 * Builds fixed example snapshots of controller state for previews and placeholders, in two shapes:
 * the structured model tree and the flat Bluetooth record with string status fields. Each call
 * constructs and returns a new object, so callers may hold or compare results without sharing
 * state. Readings in the two samples agree on battery, solar, load and temperature values, so
 * screens built on either type show matching numbers. Derived figures stay consistent with their
 * inputs, and threshold pairs keep the on value above the off value so hysteresis-based displays
 * look sensible.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.model.UsbData
import com.example.ble_demo.model.UsbVoltage
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * 示例数据工厂。
 */
object SampleData {

    /**
     * Returns a connected controller with a lithium 12 V battery in the bulk stage. The battery
     * config is taken from BatteryConfigPresets using the same type and system voltage, so it
     * cannot drift from those two fields. The four timer segments are all disabled with zero
     * fields, giving timer screens a full list to render.
     */
    fun sampleControllerData(): SolarControllerData {
        // Powers match volts times amps: solar 18.5 × 5.2 = 96.2 W and load 12.7 × 2.1 ≈ 26.7 W.
        // Threshold pairs keep a gap: auto on 13.0 above off 11.5, low return 12.6 above cut-off
        // 11.2 above standby 10.5, overheat 85 above recovery 80, and USB return 12.0 above
        // disconnect 10.5.
        return SolarControllerData(
            isConnected = true,
            battery = BatteryData(
                voltage = 12.8f,
                current = 4.8f,
                capacity = 85,
                status = BatteryStatus.NORMAL,
                isCharging = true,
                chargingStage = ChargingStage.BULK,
                type = BatteryType.LITHIUM,
                systemVoltage = SystemVoltage.V12,
                config = BatteryConfigPresets.getPresetConfig(BatteryType.LITHIUM, SystemVoltage.V12)
            ),
            solarPanel = SolarPanelData(
                voltage = 18.5f,
                current = 5.2f,
                power = 96.2f,
                todayGeneration = 15.5f,
                totalGeneration = 1256.8f
            ),
            load = LoadData(
                voltage = 12.7f,
                current = 2.1f,
                power = 26.7f,
                isOn = true,
                mode = LoadMode.AUTO,
                autoOnVoltage = 13.0f,
                autoOffVoltage = 11.5f,
                autoVoltageDelay = 300,
                timerSegments = listOf(
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0)
                ),
                protectionEnabled = true,
                protectionLowVoltage = 11.2f,
                protectionLowReturn = 12.6f,
                protectionUltraLowStandby = 10.5f,
                protectionOvercurrent = 30.0f,
                protectionOverheat = 85,
                protectionOverheatRecovery = 80
            ),
            usb = UsbData(
                voltage = 5.0f,
                current = 1.5f,
                isOn = true,
                outputVoltage = UsbVoltage.V5_0,
                currentLimit = 3.0f,
                lowVoltageDisconnect = 10.5f,
                lowVoltageReturn = 12.0f
            ),
            temperature = TemperatureData(
                internal = 25.5f,
                external = 28.2f,
                status = TemperatureStatus.NORMAL
            ),
            deviceInfo = DeviceInfo(
                productModel = "太阳能控制器",
                softwareVersion = "1.0",
                hardwareVersion = "2.2.2",
                manufacturer = "ACME",
                productId = "ACME_SOLAR_001"
            )
        )
    }

    /**
     * Battery, solar, load and temperature readings match sampleControllerData so both previews
     * agree. batterySoc (61) differs from the controller sample's capacity (85).
     */
    fun sampleBluetoothData(): BluetoothSolarData {
        // Status fields are plain strings; chargeState "BULK" and batteryStatus "NORMAL" spell the
        // enum names used in the controller sample.
        return BluetoothSolarData(
            batteryVoltage = 12.8f,
            chargeCurrent = 4.8f,
            batterySoc = 61,
            chargeState = "BULK",
            batteryStatus = "NORMAL",
            solarVoltage = 18.5f,
            solarCurrent = 5.2f,
            solarPower = 96.2f,
            loadStatus = "CONN",
            loadVoltage = 12.7f,
            loadCurrent = 2.1f,
            loadPower = 26.7f,
            temperature = 25.5f,
            usbStatus = "ON"
        )
    }
}
