package com.example.ble_demo.ui.components.atoms

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

@Composable
fun DynamicBatteryIcon(
    soc: Int,
    isCharging: Boolean = false,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(24.dp)) {
        drawDynamicBatteryIcon(soc, isCharging)
    }
}

/**
 * Draws a vertical battery whose fill rises from the bottom with soc, taken as a percent.
 */
private fun DrawScope.drawDynamicBatteryIcon(soc: Int, isCharging: Boolean) {
    val width = size.width
    val height = size.height
    
    // Colors based on battery level and charging state
    val batteryColor = when {
        // Charging takes precedence, so a charging battery is green even at low soc.
        isCharging -> Color(0xFF4CAF50) // Green when charging
        soc >= 80 -> Color(0xFF4CAF50) // Green - High battery
        soc >= 50 -> Color(0xFF2196F3) // Blue - Medium battery
        soc >= 20 -> Color(0xFFFF9800) // Orange - Low battery
        else -> Color(0xFFF44336) // Red - Very low battery
    }
    
    val outlineColor = Color(0xFF757575) // Gray body
    
    // Calculate battery body dimensions
    val batteryWidth = width * 0.8f
    val batteryHeight = height * 0.9f
    val batteryX = (width - batteryWidth) / 2
    val batteryY = (height - batteryHeight) / 2
    
    // Draw battery body (filled rectangle)
    drawRoundRect(
        color = outlineColor,
        topLeft = Offset(batteryX, batteryY),
        size = Size(batteryWidth, batteryHeight),
        cornerRadius = CornerRadius(2.dp.toPx()),
    )
    
    // Draw battery terminal (small rectangle on top)
    val terminalWidth = batteryWidth * 0.3f
    val terminalHeight = height * 0.08f
    val terminalX = (width - terminalWidth) / 2
    val terminalY = batteryY - terminalHeight
    
    drawRoundRect(
        color = outlineColor,
        topLeft = Offset(terminalX, terminalY),
        size = Size(terminalWidth, terminalHeight),
        cornerRadius = CornerRadius(1.dp.toPx()),
    )
    
    // Calculate fill percentage
    val fillPercentage = (soc / 100f).coerceIn(0f, 1f)
    
    // Draw battery fill (partial rectangle based on SOC), inset by 5% of the body on each side
    val fillPaddingX = batteryWidth * 0.05f
    val fillPaddingY = batteryHeight * 0.05f
    val fillWidth = batteryWidth * 0.9f
    // The fill spans at most 90% of the body. For example, soc 50 on a body of height H gives 0.9
    // * H * 0.5 = 0.45 * H.
    val fillHeight = batteryHeight * 0.9f * fillPercentage
    
    if (fillHeight > 0) {
        // Fill from bottom up
        val fillY = batteryY + batteryHeight - fillPaddingY - fillHeight
        
        drawRoundRect(
            color = batteryColor,
            topLeft = Offset(batteryX + fillPaddingX, fillY),
            size = Size(fillWidth, fillHeight),
            cornerRadius = CornerRadius(1.dp.toPx())
        )
    }
}
