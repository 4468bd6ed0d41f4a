/*
 * Holds one history sample of battery voltage, charge current, PWM percentage and whether its
 * timestamp is valid.
 */
package com.example.ble_demo.model

data class VoltHistoryPoint(
    val timestampSec: Long,
    val batteryVoltageV: Float,
    val chargeCurrentA: Float,
    val pwmPercent: Int,
    val timeValid: Boolean
)
