/*
 * Immutable value pairing a labeled threshold voltage with a color and anchor progress.
 */
package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.Color

data class ThresholdMarker(
    val label: String,
    val voltage: Float,
    val color: Color,
    val anchorProgress: Float
)
