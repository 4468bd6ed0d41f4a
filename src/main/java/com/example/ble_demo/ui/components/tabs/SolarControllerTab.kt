/*
 * Renders the solar controller tab as a single LazyColumn item, whose content comes from a
 * SolarControllerTabItem built on every recomposition from the language, the connection flag and
 * the send callback. The four internal RowScope helpers produce icon-plus-text labels for the
 * realtime, battery, power and status query buttons. All four share one private layout, so every
 * label has the same icon size, spacing and text lookup.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ui.components.StringResources

/** 太阳能控制选项卡：查询命令按钮 (SolarControllerTabItem) */
@Composable
fun SolarControllerTab(
    isConnected: Boolean,
    onSendCommand: (String) -> Unit,
    language: String = "zh"
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        // with() makes the new SolarControllerTabItem the receiver, so its Content is called with
        // this item's LazyItemScope as the extension receiver.
        item { with(SolarControllerTabItem(language, isConnected, onSendCommand)) { Content() } }
    }
}

/**
 * These can be used in any RowScope, such as a Button's content slot; the helpers differ only in
 * their icon and StringResources key.
 */
@Composable
internal fun RowScope.realtimeButtonContent(language: String) = QueryButtonLabel(Icons.Default.Speed, "realtimeData", language)

@Composable
internal fun RowScope.batteryButtonContent(language: String) = QueryButtonLabel(Icons.Default.BatteryFull, "battery", language)

@Composable
internal fun RowScope.powerButtonContent(language: String) = QueryButtonLabel(Icons.Default.Bolt, "power", language)

@Composable
internal fun RowScope.statusButtonContent(language: String) = QueryButtonLabel(Icons.Default.Info, "status", language)

/**
 * The icon has no content description, so the localized text alone labels the button for
 * accessibility.
 */
@Composable
private fun RowScope.QueryButtonLabel(icon: ImageVector, key: String, language: String) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(StringResources.getString(key, language))
}
