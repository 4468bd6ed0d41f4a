package com.example.ble_demo

/** 快速连接状态 */
sealed class QuickConnectStatus {
    /** 空闲 */
    object Idle : QuickConnectStatus()
    /** 正在扫描目标设备 */
    object Scanning : QuickConnectStatus()
    /** 正在连接指定设备 */
    data class Connecting(val deviceName: String, val deviceAddress: String) : QuickConnectStatus()
    /** 连接成功 */
    data class Connected(val deviceName: String, val deviceAddress: String) : QuickConnectStatus()
    /** 连接失败 */
    data class Failed(val reason: String) : QuickConnectStatus()
}
