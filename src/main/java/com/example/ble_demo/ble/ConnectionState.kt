/*
 * Four connection phases, including the transitional CONNECTING and DISCONNECTING.
 */
package com.example.ble_demo.ble

/**
 * 蓝牙连接状态枚举
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
