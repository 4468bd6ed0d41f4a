/*
 * Lists the selectable system voltages: AUTO plus four fixed levels.
 */
package com.example.ble_demo.model

enum class SystemVoltage {
    AUTO,
    V12,
    V24,
    V36,
    V48
}
