package com.example.ble_demo.model

// 测试状态数据类
data class MpptTestStatus(
    val isRunning: Boolean = false,
    val remainingTime: Int = 0,
    val maxPowerPoint: MaxPowerPoint? = null
)
