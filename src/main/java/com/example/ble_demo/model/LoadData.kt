package com.example.ble_demo.model

/**
 * 负载控制数据类
 * 用于存储负载控制相关的数据
 */
data class LoadData(
    val voltage: Float = 0f,              // 电压 (V)
    val current: Float = 0f,              // 电流 (A)
    val power: Float = 0f,                // 功率 (W)
    val isOn: Boolean = false,            // 负载开关状态（true=开，false=关）

    // 负载工作模式
    val mode: LoadMode = LoadMode.MANUAL,

    // 电压控制模式设置
    val autoOnVoltage: Float = 12.6f,     // 自动打开电压 (V)
    val autoOffVoltage: Float = 11.8f,    // 自动关闭电压 (V)
    val autoVoltageDelay: Int = 3000,     // 电压延时 (ms)

    // 分段时间控制模式设置（4个时段）
    val timerSegments: List<TimerSegment> = listOf(
        TimerSegment(),
        TimerSegment(),
        TimerSegment(),
        TimerSegment()
    ),

    // 负载保护功能设置
    val protectionEnabled: Boolean = true,            // 负载保护点使能
    val protectionLowVoltage: Float = 11.2f,          // 低电压关闭点 (V)
    val protectionLowReturn: Float = 12.6f,           // 低电压保护恢复点 (V)
    val protectionLowDelay: Int = 5000,               // 低电压保护延时 (ms)
    val protectionUltraLowStandby: Float = 10.0f,     // 超低电压待机点 (V)
    val protectionOvercurrent: Float = 30.0f,         // 过流保护点 (A)
    val protectionOvercurrentDelay: Int = 1000,       // 过流保护延时 (ms)
    val protectionOverheat: Int = 75,                 // 过热保护点 (℃)
    val protectionOverheatRecovery: Int = 65          // 过热保护恢复点 (℃)
)
