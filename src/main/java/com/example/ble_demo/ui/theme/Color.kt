package com.example.ble_demo.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 主题色（plain values: the battery icon draws them inside a DrawScope）
val blinkBlue = Color(0xFF1E88E5)
val blinkGreen = Color(0xFF43A047)
val blinkTextPrimary = Color(0xFF1C1B1F)
val blinkTextSecondary = Color(0xFF5F6368)
val batteryNormal = Color(0xFF4CAF50)
val chargingColor = Color(0xFFFFC107)

// 页面背景：自上而下的浅色渐变
val appPageBackgroundBrush = Brush.verticalGradient(listOf(Color(0xFFF3F8FE), Color(0xFFFFFFFF)))
