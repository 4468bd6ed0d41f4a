/*
 * Holds a capacity test's progress; state is free text, defaulting to IDLE.
 */
package com.example.ble_demo.model

data class BatteryTestStatus(
    val state: String = "IDLE",
    val currentAh: Float = 0f,
    val measuredCapacityAh: Float = 0f,
    val durationSec: Int = 0,
    val pointCount: Int = 0
)
