/*
 * Immutable value pairing a labeled voltage with a color, a curve progress and separate text
 * progress and vertical offset values.
 */
package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.Color

data class CurvePointMarker(
    val label: String,
    val voltage: Float,
    val progress: Float,
    val color: Color,
    val textProgress: Float,
    val textOffsetY: Float
)
