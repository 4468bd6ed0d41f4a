/*
 * Draws the top bar with a localized title and three action buttons, each of which only forwards
 * taps to a caller callback. The title arrives as a StringResources key rather than display text.
 * isQuickConnectActive alone controls how the quick-connect button looks and whether it is
 * enabled, so the busy state lasts exactly as long as the caller keeps that flag true. The
 * Bluetooth button shows connectionState through both its icon and its tint.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.ConnectionState

/**
 * 顶部导航栏：标题（StringResources 的 key）、一键连接、蓝牙页面与系统设置入口。
 * 蓝牙图标随连接状态变化；一键连接进行中显示转圈且不可再点。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SolarTopAppBar(
    title: String,
    currentLanguage: String,
    onSettingsClick: () -> Unit,
    onBluetoothClick: () -> Unit,
    onQuickConnect: () -> Unit,
    connectionState: ConnectionState,
    isQuickConnectActive: Boolean
) {
    // The actions keep a fixed order: quick connect, the Bluetooth page, then system settings.
    TopAppBar(
        title = { Text(StringResources.getString(title, currentLanguage), fontWeight = FontWeight.Bold) },
        actions = {
            IconButton(onClick = onQuickConnect, enabled = !isQuickConnectActive) {
                // While active, the button is disabled and its icon becomes a spinner, so it gives
                // feedback and blocks repeat taps in the same place; the spinner has no content
                // description.
                if (isQuickConnectActive) {
                    // The spinner is kept small with a thin stroke so it fits inside the icon
                    // button.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.FlashOn, contentDescription = StringResources.getString("quickConnect", currentLanguage))
                }
            }
            IconButton(onClick = onBluetoothClick) {
                // For example, CONNECTED gives the connected icon with a colored tint, CONNECTING
                // gives the searching icon in gray, and any other state gives the disabled icon in
                // gray.
                Icon(
                    imageVector = when (connectionState) {
                        ConnectionState.CONNECTED -> Icons.Default.BluetoothConnected
                        ConnectionState.CONNECTING -> Icons.AutoMirrored.Filled.BluetoothSearching
                        else -> Icons.Default.BluetoothDisabled
                    },
                    contentDescription = StringResources.getString("bluetoothSettings", currentLanguage),
                    tint = if (connectionState == ConnectionState.CONNECTED) Color(0xFF2196F3) else Color.Gray
                )
            }
            IconButton(onClick = onSettingsClick) {
                Icon(Icons.Default.Settings, contentDescription = StringResources.getString("systemSettings", currentLanguage))
            }
        }
    )
}
