package com.example.ble_demo.ble

import android.bluetooth.BluetoothDevice

/**
 * 蓝牙设备信息
 */
data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val device: BluetoothDevice
)
