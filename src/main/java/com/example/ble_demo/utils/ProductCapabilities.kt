package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

/**
 * 产品能力配置
 */
data class ProductCapabilities(
    val model: String,              // 型号，如 "BSC201P"
    val displayName: String,        // 显示名称
    val supportedVoltages: Set<SystemVoltage>,  // 支持的电压等级
    val isMppt: Boolean,            // 是否MPPT控制器
    val maxCurrentA: Float          // 最大电流（A）
)
