/*
 * Three named states for the direction of battery energy flow: charging, discharging or idle.
 */
package com.example.ble_demo.ui.components

enum class BatteryFlowState {
    CHARGING,
    DISCHARGING,
    IDLE
}
