package com.example.ble_demo.model

import com.example.ble_demo.ProjectVersions

/**
 * 设备信息数据类
 * 用于存储控制器的基本设备信息
 */
data class DeviceInfo(
    val productName: String = "太阳能控制器",
    val productModel: String = "未知",
    val productId: String = "未知",
    val hardwareVersion: String = "未知",
    val softwareVersion: String = "未知",
    val protocolVersion: String = ProjectVersions.BLE_PROTOCOL_VERSION,
    val manufacturer: String = "EXAMPLE 示例科技",
    val bluetoothName: String = "",
    val deviceTime: Long = System.currentTimeMillis(),
    val adcChipVersion: String = "未知"
)
