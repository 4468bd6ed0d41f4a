/*
 * Provides a reusable small semibold text slot for toggle controls.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Not composable itself: it captures the text and color and returns a composable lambda, so it can
 * be called anywhere, but the result must be invoked inside composition, for example as a slot
 * argument.
 */
internal fun ToggleTextContent(
    toggleText: String,
    toggleTextColor: Color
): @Composable () -> Unit = {
    Text(
        text = toggleText,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = toggleTextColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
