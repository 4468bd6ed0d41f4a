package com.example.ble_demo.model

/**
 * 负载控制模式枚举，与 [LoadData.mode] 对应。
 */
enum class LoadMode {
    MANUAL,         // 手动模式
    /**
     * Uses LoadData autoOnVoltage, autoOffVoltage and autoVoltageDelay.
     */
    AUTO,           // 电压控制模式
    SEGMENT_TIMER   // 分段时间模式
}
