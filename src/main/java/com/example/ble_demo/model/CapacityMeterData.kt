package com.example.ble_demo.model

/**
 * 电量计量数据模型
 */
data class CapacityMeterData(
    val todayGeneration: Float = 0f,   // 今日发电量
    val todayConsumption: Float = 0f,  // 今日用电量
    val totalGeneration: Float = 0f,   // 累计发电量
    val totalConsumption: Float = 0f   // 累计用电量
)
