/*
 * Lists the battery condition values that a BatteryData status can take.
 */
package com.example.ble_demo.model

enum class BatteryStatus {
    NORMAL,
    LOW,
    CRITICAL,
    OVERVOLTAGE,
    UNDERVOLTAGE,
    MISMATCH,
    DISCONNECT
}
