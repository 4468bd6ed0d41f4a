/*
 * Snapshot of a PWM scan: samples so far, the best PWM (null by default) with its powers, and a
 * status text.
 */
package com.example.ble_demo.ble

data class PwmScanState(
    val isRunning: Boolean = false,
    val samples: List<PwmScanSample> = emptyList(),
    val bestPwm: Int? = null,
    val bestBatteryPower: Float = 0f,
    val bestSolarPower: Float = 0f,
    val statusMessage: String = ""
)
