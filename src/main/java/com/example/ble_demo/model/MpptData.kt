package com.example.ble_demo.model

// 定义MPPT数据类
data class MpptData(
    val algorithm: String = "P&O",     // 算法类型
    val state: String = "OFF",         // 状态
    val direction: String = "HOLD",    // 方向
    val oscillationCount: Int = 0,     // 震荡次数
    val stableCount: Int = 0,          // 稳定计数
    val efficiency: Float = 0.0f,      // 效率
    val powerGain: Float = 0.0f,       // 功率增益
    val pwmValue: Int = 0              // PWM输出
)
