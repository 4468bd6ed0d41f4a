/*
 * Renders a Material 3 card that summarizes a Bluetooth connection: a tinted background, a state
 * icon, a bold status line with a target-device line beneath it, and an action area on the right.
 * The ConnectionState value drives every visual choice through separate when expressions. The
 * device line depends only on whether a non-blank address was passed. Labels come from
 * StringResources, keyed by the language code. Clicks go straight to the caller's callbacks, and
 * the card keeps no local state, so it redraws purely from its parameters.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources

/**
 * 连接状态卡片组件
 * 显示蓝牙连接状态以及连接/断开按钮
 *
 * @param connectionState 连接状态
 * @param connectedDeviceName 已连接设备名称（可选）
 * @param connectedDeviceAddress 已连接 MAC 地址（可选）
 * @param onScanClick 扫描按钮点击回调
 * @param onDisconnectClick 断开按钮点击回调
 * @param language 语言代码
 */
@Composable
fun ConnectionStatusCard(
    connectionState: ConnectionState,
    connectedDeviceName: String? = null,
    connectedDeviceAddress: String? = null,
    onScanClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    language: String = "zh"
) {
    // 构建目标设备字符串
    val targetLine =
        StringResources.getString("targetDevice", language).let { baseStr ->
            if (!connectedDeviceAddress.isNullOrBlank()) {
                // A null or blank name falls back to the localized unknown-device label, so an
                // address with no name still gets a complete line.
                val name = connectedDeviceName?.takeIf { it.isNotBlank() }
                    ?: StringResources.getString("unknownDevice", language)
                // The short id keeps the first two colon-separated groups, joined and uppercased.
                // For example, "aa:bb:cc:dd:ee:ff" yields "AABB", giving a line like "base: Name
                // (AABB)". An address with no colons is uppercased whole.
                val short = shortIdFromAddress(connectedDeviceAddress)
                "$baseStr: $name ($short)"
            } else {
                // With no usable address, the line is just the localized base label, with no colon
                // or parentheses.
                baseStr
            }
        }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = when (connectionState) {
                // Each background is the state colour at 10% alpha. DISCONNECTING and any other
                // unmatched state share the red used for DISCONNECTED.
                ConnectionState.CONNECTED -> Color(0xFF4CAF50).copy(alpha = 0.1f)
                ConnectionState.CONNECTING -> Color(0xFFFF9800).copy(alpha = 0.1f)
                else -> Color(0xFFF44336).copy(alpha = 0.1f)
            }
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 蓝牙图标
            Icon(
                imageVector = when (connectionState) {
                    ConnectionState.CONNECTED -> Icons.Default.Bluetooth
                    // The icon and its tint follow the same three-way split as the background, so
                    // a DISCONNECTING card shows the disabled icon in red.
                    ConnectionState.CONNECTING -> Icons.AutoMirrored.Filled.BluetoothSearching
                    else -> Icons.Default.BluetoothDisabled
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = when (connectionState) {
                    ConnectionState.CONNECTED -> Color(0xFF4CAF50)
                    ConnectionState.CONNECTING -> Color(0xFFFF9800)
                    else -> Color(0xFFF44336)
                }
            )

            // The column after this spacer has weight 1f, so it takes the leftover width and the
            // action area stays at the right edge. Long text is ellipsized rather than pushing the
            // button off the card.
            Spacer(modifier = Modifier.width(12.dp))

            // 状态文本
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Unlike the colours, the text tells DISCONNECTING apart from the other
                // non-connected states. Any state not matched here reads as disconnected.
                val statusText = when (connectionState) {
                    ConnectionState.CONNECTED -> StringResources.getString("connected", language)
                    ConnectionState.CONNECTING -> StringResources.getString("connecting", language)
                    ConnectionState.DISCONNECTING -> StringResources.getString("disconnecting", language)
                    else -> StringResources.getString("disconnected", language)
                }

                Text(
                    text = statusText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The device line may wrap to two lines before it is ellipsized, since the name
                // plus the short id can be longer than the status.
                Text(
                    text = targetLine,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // 扫描 / 断开
            when (connectionState) {
                // Only a connected card offers disconnect, drawn in the theme's error colour.
                ConnectionState.CONNECTED -> {
                    Button(
                        onClick = onDisconnectClick,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text(StringResources.getString("disconnect", language))
                    }
                }
                // Only a fully disconnected card offers scanning. States in between, such as
                // CONNECTING or DISCONNECTING, fall through to the spinner below, so no button is
                // shown while a transition is under way.
                ConnectionState.DISCONNECTED -> {
                    // 扫描并连接按钮
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(onClick = onScanClick) {
                            Text(StringResources.getString("scanAndConnect", language))
                        }
                    }
                }
                else -> {
                    // 进度条
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    }
}

// 取 MAC 地址前两段并转为大写作为短标识
private fun shortIdFromAddress(address: String): String =
    address.split(":").take(2).joinToString("").uppercase()
