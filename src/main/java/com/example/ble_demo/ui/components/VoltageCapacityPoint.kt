/*
 * Holds one capacity and voltage pair, with a phase that defaults to 0.
 */
package com.example.ble_demo.ui.components

data class VoltageCapacityPoint(
    val capacity: Float,
    val voltage: Float,
    val phase: Int = 0
)
