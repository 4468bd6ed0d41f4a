/*
 * Builds the bottom navigation bar from a fixed list of five routes and labels each entry through
 * StringResources in the current language. The caller owns the selection. The bar only highlights
 * the entry whose route equals currentTab and reports taps through onTabSelected, so the highlight
 * moves only after the caller updates currentTab. Renaming a route here needs the same change
 * wherever currentTab is compared.
 */
package com.example.ble_demo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 底部导航栏，路由与 SolarControllerApp 的 when(currentTab) 分支一致。
 */
@Composable
fun SolarBottomNavigation(
    currentTab: String,
    currentLanguage: String,
    onTabSelected: (String) -> Unit
) {
    // The list is rebuilt on every recomposition, so labels follow a language change at once, and
    // its order is the left-to-right order of the bar.
    val items = listOf(
        BottomNavItem("home", Icons.Default.Home, StringResources.getString("home", currentLanguage)),
        BottomNavItem("data", Icons.Default.ShowChart, StringResources.getString("data", currentLanguage)),
        BottomNavItem("capacity", Icons.Default.BatteryChargingFull, StringResources.getString("capacity", currentLanguage)),
        BottomNavItem("info", Icons.Default.Info, StringResources.getString("info", currentLanguage)),
        BottomNavItem("settings", Icons.Default.Settings, StringResources.getString("settings", currentLanguage))
    )
    NavigationBar {
        // A currentTab that matches none of the routes leaves no entry selected.
        items.forEach { item ->
            NavigationBarItem(
                selected = currentTab == item.route,
                onClick = { onTabSelected(item.route) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) }
            )
        }
    }
}
