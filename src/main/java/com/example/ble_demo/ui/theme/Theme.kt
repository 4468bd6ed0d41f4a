/*
 * Defines one light Material 3 color scheme from the theme colors and two theme wrappers that
 * apply it unchanged, so any change here affects both activities.
 */
package com.example.ble_demo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed keep the lightColorScheme defaults.
 */
private val AppColorScheme = lightColorScheme(
    primary = blinkBlue,
    secondary = blinkGreen,
    onSurface = blinkTextPrimary,
    onSurfaceVariant = blinkTextSecondary
)

/** 蓝牙调试器（MainActivity）的主题 */
@Composable
fun Ble_demoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}

/** 太阳能控制器（SolarControllerActivity）的主题 */
@Composable
fun SolarControllerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}
