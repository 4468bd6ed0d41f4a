/*
 * Immutable alert record whose readings are preformatted strings; the timestamp defaults to epoch
 * milliseconds at construction.
 */
package com.example.ble_demo.model

data class SystemAlert(
    val level: AlertLevel,
    val type: AlertType,
    val title: String,
    val description: String,
    val currentValue: String,  // 当前值（如"28.5℃"）
    val thresholdValue: String, // 阈值（如"25℃"）
    val timestamp: Long = System.currentTimeMillis()
)
