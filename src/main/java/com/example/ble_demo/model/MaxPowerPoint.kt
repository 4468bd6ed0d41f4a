package com.example.ble_demo.model

// 存储最大功率点信息的数据类
data class MaxPowerPoint(
    val voltage: Float,
    val current: Float,
    val power: Float,
    val timestamp: Long
)
