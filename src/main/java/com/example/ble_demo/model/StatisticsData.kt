package com.example.ble_demo.model

/**
 * 统计数据
 */
data class StatisticsData(
    val dailyGeneration: Float = 0f,
    val monthlyGeneration: Float = 0f,
    val totalGeneration: Float = 0f,
    val dailyConsumption: Float = 0f,
    val monthlyConsumption: Float = 0f,
    val totalConsumption: Float = 0f
)
