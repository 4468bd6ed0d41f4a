/*
 * Draws a five-bar signal-strength indicator from an RSSI value. The value is sorted into a level
 * from 0 to 4, that level picks one colour, and bars up to the level take that colour while the
 * others stay dim.
 */
package com.example.ble_demo.ui.components.atoms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BluetoothSignalIcon(
    rssi: Int,
    modifier: Modifier = Modifier
) {
    // The first matching branch wins, so each threshold is a lower bound. For example, -65 fails
    // -60 but passes -70, giving level 2.
    val signalLevel = when {
        rssi >= -50 -> 4  // Excellent
        rssi >= -60 -> 3  // Good
        rssi >= -70 -> 2  // Fair
        rssi >= -80 -> 1  // Weak
        else -> 0         // Poor
    }
    
    val signalColor = when (signalLevel) {
        4 -> Color(0xFF4CAF50) // Green - Excellent
        3 -> Color(0xFF8BC34A) // Light Green - Good
        2 -> Color(0xFFFFC107) // Amber - Fair
        1 -> Color(0xFFFF9800) // Orange - Weak
        else -> Color(0xFFFF5722) // Red-Orange - Poor
    }
    
    // Bottom alignment keeps the bars of different heights on a shared baseline.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(1.5.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        for (i in 0 until 5) {
            val barHeight = (i + 1) * 2 + 4 // Different heights for each bar: 6, 8, 10, 12, 14 dp
            // Level n lights n + 1 bars, so level 0 still lights the first bar and level 4 lights
            // all five.
            val isActive = i <= signalLevel
            
            Box(
                modifier = Modifier
                    .width(2.5.dp)
                    .height(barHeight.dp)
                    .background(
                        color = if (isActive) {
                            signalColor.copy(alpha = 0.9f)
                        } else {
                            Color(0x20000000)
                        },
                        shape = RoundedCornerShape(1.dp)
                    )
            )
        }
    }
}
