/*
 * Pairs internal and external readings with a status; the defaults are 25 for each reading and
 * NORMAL.
 */
package com.example.ble_demo.model

data class TemperatureData(
    val internal: Float = 25f, // Default values
    val external: Float = 25f, // Default values
    val status: TemperatureStatus = TemperatureStatus.NORMAL
)
