/*
 * One measurement taken at a given PWM value; the voltages default to zero.
 */
package com.example.ble_demo.ble

data class PwmScanSample(
    val pwm: Int,
    val batteryPower: Float,
    val solarPower: Float,
    val batteryVoltage: Float = 0f,
    val solarVoltage: Float = 0f,
    val sampleIndex: Int
)
