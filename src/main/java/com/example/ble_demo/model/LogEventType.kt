package com.example.ble_demo.model

// 事件类型枚举
enum class LogEventType {
    /**
     * Entries carry no explicit codes, so each one's ordinal and name follow declaration order and
     * spelling; reordering or renaming changes both.
     */
    CONNECTION, // 连接事件
    DISCONNECTION, // 断开连接事件
    BATTERY_LOW, // 电池电量过低
    BATTERY_FULL, // 电池电量充满
    LOAD_ON, // 负载打开
    LOAD_OFF, // 负载关闭
    USB_ON, // USB接口打开
    USB_OFF, // USB接口关闭
    AUTO_LOAD_ON, // 自动负载打开
    AUTO_LOAD_OFF, // 自动负载关闭
    LOW_VOLTAGE_PROTECTION_ON, // 低压保护开启
    LOW_VOLTAGE_PROTECTION_OFF, // 低压保护关闭
    OVERHEAT_PROTECTION_ON, // 过热保护开启
    OVERHEAT_PROTECTION_OFF, // 过热保护关闭
    OVERVOLTAGE, // 过压事件
    UNDERVOLTAGE, // 欠压事件
    OVERTEMPERATURE, // 过温事件
    CHARGE_STAGE_TRANSITION, // 充电阶段转换
    CHARGING_START, // 开始充电事件
    CHARGING_COMPLETE, // 充电完成事件
    SYSTEM, // 系统事件
    SOLAR_CONNECTED, // 太阳能板接入
    SOLAR_DISCONNECTED, // 太阳能板移除
    BATTERY_PARAM_CHANGED // 电池参数变更
}
