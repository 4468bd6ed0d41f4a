package com.example.ble_demo.model

// ============================================================
// Data Classes
// ============================================================
data class UsbData(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val isOn: Boolean = false,
    val outputVoltage: UsbVoltage = UsbVoltage.V5_0,
    val currentLimit: Float = 2.0f,
    val lowVoltageDisconnect: Float = 10.5f,
    val lowVoltageReturn: Float = 12.0f
)
