/*
 * Holds a route string, an icon and a label for one bottom navigation entry.
 */
package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val route: String,
    val icon: ImageVector,
    val label: String
)
