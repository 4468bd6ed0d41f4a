/*
 * Derives load-output protection thresholds and auto on/off voltages from the battery preset that
 * BatteryConfigPresets returns for a battery type, system voltage and 24 V lithium series.
 * Voltages are rounded to one decimal. Delay and temperature fields are fixed. Overcurrent follows
 * the caller's maxCurrent when one is given.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SystemVoltage
import kotlin.math.pow
import kotlin.math.round

object LoadParamPresets {

    data class AutoDefaults(
        val protectionLowVoltage: Float,
        val protectionLowReturn: Float,
        val protectionUltraLowStandby: Float,
        val autoOnVoltage: Float,
        val autoOffVoltage: Float,
        val autoVoltageDelay: Int,
        val protectionOvercurrent: Float,
        val protectionOverheat: Int,
        val protectionOverheatRecovery: Int
    )

    /**
     * Scales, rounds to the nearest integer, then scales back. For example, 11.96 with 1 decimal
     * gives 119.6, which rounds to 120 and becomes 12.0.
     */
    private fun roundTo(value: Float, decimals: Int): Float {
        val scale = 10.0.pow(decimals).toFloat()
        return round(value * scale) / scale
    }

    fun getAutoDefaults(
        batteryType: BatteryType,
        systemVoltage: SystemVoltage,
        preferred24VSeries: Lithium24VSeries = Lithium24VSeries.S8,
        maxCurrent: Float? = null
    ): AutoDefaults {
        val batteryConfig = BatteryConfigPresets.getPresetConfig(batteryType, systemVoltage, preferred24VSeries)
        val lowDisconnect = roundTo(batteryConfig.lowVoltageDisconnect, 1)
        val lowReturn = roundTo(batteryConfig.lowVoltageReturn, 1)
        val autoOnVoltage = lowReturn
        // Auto-off sits midway between disconnect and return. For example, 11.0 and 12.6 give
        // 11.8.
        val autoOffVoltage = roundTo((lowDisconnect + lowReturn) / 2.0f, 1)
        // Standby is 2 V below disconnect, floored at 0. For example, 11.0 gives 9.0, and 1.5
        // gives 0.0.
        val ultraLowStandby = roundTo((lowDisconnect - 2.0f).coerceAtLeast(0.0f), 1)
        // With no maxCurrent supplied, overcurrent protection defaults to 30 A.
        val overcurrent = maxCurrent ?: 30.0f

        return AutoDefaults(
            protectionLowVoltage = lowDisconnect,
            protectionLowReturn = lowReturn,
            protectionUltraLowStandby = ultraLowStandby,
            autoOnVoltage = autoOnVoltage,
            autoOffVoltage = autoOffVoltage,
            autoVoltageDelay = 3000,
            protectionOvercurrent = overcurrent,
            protectionOverheat = 75,
            protectionOverheatRecovery = 65
        )
    }
}
