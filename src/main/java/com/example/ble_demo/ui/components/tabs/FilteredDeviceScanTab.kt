/*
 * Lists scanned BLE devices from a FilteredDeviceList in two groups: the target devices always,
 * and the other devices only when the list's showOtherDevices flag is set. The caller owns that
 * flag. The header button only calls onToggleFilter, and the group expands once the caller
 * supplies a new list. While connected, a battery status card sits on top. Every connect button is
 * enabled only in the DISCONNECTED state, so any other state, such as CONNECTING or CONNECTED,
 * disables them all.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.FilteredDeviceList
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.BluetoothSignalIcon
import com.example.ble_demo.ui.components.cards.BatteryStatusCard

/**
 * 设备扫描选项卡：目标设备列表、可展开的其他设备列表，连接后显示电池状态
 */
@Composable
fun FilteredDeviceScanTab(
    devices: FilteredDeviceList,
    connectionState: ConnectionState,
    solarData: BluetoothSolarData,
    onConnectToDevice: (BleDevice) -> Unit,
    onToggleFilter: () -> Unit,
    language: String = "zh"
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This is added before the empty check, so the battery card stays visible even when both
        // device lists are empty.
        if (connectionState == ConnectionState.CONNECTED) {
            item { BatteryStatusCard(solarData, language) }
        }
        // When both lists are empty, nothing has been discovered, and only the hint is shown.
        if (devices.targetDevices.isEmpty() && devices.otherDevices.isEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(StringResources.getString("noDevicesDiscovered", language), color = Color.Gray, fontSize = 16.sp)
                    Text(StringResources.getString("clickScanToStart", language), color = Color.Gray, fontSize = 13.sp)
                }
            }
            // This returns from the LazyColumn content lambda only, so the item list ends here;
            // without it, an empty target header and the other-devices toggle would follow the
            // hint.
            return@LazyColumn
        }
        // The header is built as label, " (", count, then the deviceCount string and ")"; for
        // example, three targets give "label (3" + deviceCount + ")".
        item {
            Text(
                "${StringResources.getString("targetDevices", language)} (${devices.targetDevices.size}" +
                    "${StringResources.getString("deviceCount", language)})",
                fontWeight = FontWeight.Bold
            )
        }
        // Keyed by address so that each row keeps its state when the list reorders; LazyColumn
        // keys must be unique across the whole column, so an address may appear only once across
        // both lists.
        items(devices.targetDevices, key = { it.address }) { device ->
            DeviceRow(device, connectionState == ConnectionState.DISCONNECTED, onConnectToDevice, language)
        }
        item {
            // The count is shown even when the group is collapsed, so the number of hidden
            // non-target devices stays visible.
            TextButton(onClick = onToggleFilter) {
                Text(
                    "${StringResources.getString("otherDevices", language)} (${devices.otherDevices.size}" +
                        "${StringResources.getString("deviceCount", language)})"
                )
                // The arrow points up when the group is expanded and down when it is collapsed.
                Icon(if (devices.showOtherDevices) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
            }
        }
        if (devices.showOtherDevices) {
            items(devices.otherDevices, key = { it.address }) { device ->
                DeviceRow(device, connectionState == ConnectionState.DISCONNECTED, onConnectToDevice, language)
            }
        }
    }
}

/**
 * Draws one device card with name, address, RSSI text and signal icon, plus a connect button.
 * canConnect decides whether the button can be pressed, and a tap hands the whole BleDevice back.
 */
@Composable
private fun DeviceRow(device: BleDevice, canConnect: Boolean, onConnect: (BleDevice) -> Unit, language: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank name, whether empty or only spaces, falls back to the localized
                // unknownDevice text.
                Text(device.name.ifBlank { StringResources.getString("unknownDevice", language) }, fontWeight = FontWeight.Medium)
                Text(device.address, color = Color.Gray, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The RSSI is shown as received, in dBm, next to an icon drawn from the same
                    // value.
                    Text("${StringResources.getString("signalStrength", language)}: ${device.rssi} dBm", color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.width(6.dp))
                    BluetoothSignalIcon(device.rssi)
                }
            }
            Button(onClick = { onConnect(device) }, enabled = canConnect) {
                Text(StringResources.getString("connect", language))
            }
        }
    }
}
