package com.example.ble_demo.ble

/**
 * 过滤后的设备列表数据类
 * 包含目标设备、其他设备和过滤统计信息
 */
data class FilteredDeviceList(
    val targetDevices: List<BleDevice>,
    val otherDevices: List<BleDevice>,
    val showOtherDevices: Boolean,
    val totalDevicesCount: Int
)
