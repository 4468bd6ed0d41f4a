/*
 * Holds one timestamp with generation and consumption energy, battery voltage extremes, and peak
 * charge and discharge power.
 */
package com.example.ble_demo.model

data class MonthlyStatRecord(
    val timestamp: Long,
    val generationWh: Float,
    val consumptionWh: Float,
    val batteryMaxVoltage: Float,
    val batteryMinVoltage: Float,
    val batteryMaxChargePower: Float,
    val batteryMaxDischargePower: Float
)
