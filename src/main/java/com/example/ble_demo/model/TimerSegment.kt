package com.example.ble_demo.model

/**
 * One timer segment: starts at (startHour, startMinute) and runs for
 * durationMinutes.
 */
data class TimerSegment(
    val enabled: Boolean = false,
    val startHour: Int = 18,
    val startMinute: Int = 0,
    val durationMinutes: Int = 480,
)
