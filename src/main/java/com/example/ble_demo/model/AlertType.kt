package com.example.ble_demo.model

/**
 * 警报类型
 */
enum class AlertType {
    /**
     * Ordinal follows declaration order, so reordering entries changes ordinal comparisons.
     */
    BATTERY_OVERVOLTAGE,    // 电池过压
    BATTERY_UNDERVOLTAGE,   // 电池欠压
    BATTERY_LOW,            // 电池电量低
    TEMPERATURE_HIGH,       // 温度过高
    TEMPERATURE_LOW,        // 温度过低
    LOAD_PROTECTION,        // 负载保护触发
    CHARGING_ABNORMAL,      // 充电异常
    SYSTEM_INFO             // 系统信息
}
