/*
 * Classifies a temperature as NORMAL, HIGH or LOW; TemperatureData defaults to NORMAL.
 */
package com.example.ble_demo.model

enum class TemperatureStatus {
    NORMAL, HIGH, LOW
}
