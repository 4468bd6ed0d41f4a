package com.example.ble_demo.model

/**
 * Declaration order is not charging order: PRECHARGE, the BatteryData default, sits after FLOAT.
 */
enum class ChargingStage {
    BULK,        // 充电阶段 (恒流)
    ABSORPTION,  // 吸收阶段 (恒压)
    FLOAT,       // 浮充阶段
    PRECHARGE,   // 预充阶段
    EQUALIZATION,// 均衡阶段
    PROTECTION   // 保护模式
}
