package com.example.ble_demo.model

/**
 * 太阳能板数据
 */
data class SolarPanelData(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val power: Float = 0f,
    val todayGeneration: Float = 0f,
    val totalGeneration: Float = 0f
)
