/*
 * Draws the full-screen Bluetooth page and wires it to two view models. BluetoothViewModel
 * supplies the connection state, the device lists and the auto-read switches, while
 * SolarControllerViewModel holds the isScanning flag that drives the search button and the
 * searching hint. Starting or stopping a scan therefore touches both, and this page keeps them in
 * step through startScan, stopScan and a timed effect that clears the flag. Flows are collected
 * with lifecycle awareness, so updates pause while the page is below the started state. Connecting
 * always stops scanning first.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.BluetoothSignalIcon
import com.example.ble_demo.ui.components.cards.ConnectionStatusCard
import com.example.ble_demo.utils.ProductCapabilities
import kotlinx.coroutines.delay

/**
 * 蓝牙管理页面（全屏覆盖）：连接状态、设备搜索与连接、自动读取与连接后自动校时开关。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BluetoothManagerPage(
    bluetoothViewModel: BluetoothViewModel,
    solarViewModel: SolarControllerViewModel,
    productCapabilities: ProductCapabilities,
    currentLanguage: String,
    onBack: () -> Unit
) {
    // Each value is read through a delegate, so reading it in the layout below makes that part
    // recompose when the flow emits.
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val connectedDeviceName by bluetoothViewModel.connectedDeviceName.collectAsStateWithLifecycle()
    val connectedDeviceAddress by bluetoothViewModel.connectedDeviceAddress.collectAsStateWithLifecycle()
    val filteredDevices by bluetoothViewModel.filteredDevices.collectAsStateWithLifecycle()
    val isScanning by solarViewModel.isScanning.collectAsStateWithLifecycle()
    val isAutoReadEnabled by bluetoothViewModel.isAutoReadEnabled.collectAsStateWithLifecycle()
    val isMpptAutoReadEnabled by bluetoothViewModel.isMpptAutoReadEnabled.collectAsStateWithLifecycle()
    val isCapTestAutoReadEnabled by bluetoothViewModel.isCapTestAutoReadEnabled.collectAsStateWithLifecycle()
    val autoSyncTimeOnConnect by bluetoothViewModel.autoSyncTimeOnConnect.collectAsStateWithLifecycle()
    // s is a short local lookup for StringResources in the current language, used for every label
    // on the page.
    val s = { key: String -> StringResources.getString(key, currentLanguage) }

    // This sets the scanning flag, then starts the Bluetooth scan; the flag change restarts the
    // LaunchedEffect below, which starts the timeout.
    val startScan = {
        solarViewModel.startScanning()
        bluetoothViewModel.startScan()
    }
    // The reverse order of startScan: the Bluetooth scan stops first, then the flag clears, which
    // also cancels any pending timeout in the effect below.
    val stopScan = {
        bluetoothViewModel.stopScan()
        solarViewModel.stopScanning()
    }
    // 扫描在 SCAN_PERIOD 后自动结束，届时复位扫描标志
    LaunchedEffect(isScanning) {
        // The effect restarts whenever isScanning changes, so a manual stop cancels the waiting
        // delay, and each new scan gets a fresh full period.
        if (isScanning) {
            delay(BleConstants.SCAN_PERIOD)
            // This clears only the SolarControllerViewModel flag; it does not call
            // bluetoothViewModel.stopScan().
            solarViewModel.stopScanning()
        }
    }
    // Every device row goes through this, so scanning is stopped and its flag cleared before the
    // connect request is made.
    val onConnect = { device: BleDevice ->
        stopScan()
        bluetoothViewModel.connectToDevice(device)
    }

    // systemBarsPadding keeps the content clear of the status and navigation bars, since this page
    // covers the whole screen.
    Surface(modifier = Modifier.fillMaxSize().systemBarsPadding(), color = Color(0xFFF5F5F5)) {
        Column {
            TopAppBar(
                title = { Text(s("bluetoothSettings")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The content description is a fixed English string, not a StringResources
                        // lookup.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    // The card's scan button uses startScan, so a scan started from here also sets
                    // the flag and the timeout.
                    ConnectionStatusCard(
                        connectionState = connectionState,
                        connectedDeviceName = connectedDeviceName,
                        connectedDeviceAddress = connectedDeviceAddress,
                        onScanClick = startScan,
                        onDisconnectClick = { bluetoothViewModel.disconnect() },
                        language = currentLanguage
                    )
                }
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // The hint text flips with the current state, and a tap calls
                            // toggleAutoRead, ignoring the new Boolean the Switch reports; the
                            // next two rows work the same way.
                            SettingSwitchRow(
                                s("autoReadRealtime"),
                                s(if (isAutoReadEnabled) "autoReadEnabledHint" else "autoReadDisabledHint"),
                                isAutoReadEnabled
                            ) { bluetoothViewModel.toggleAutoRead() }
                            // MPPT 机型显示 MPPT 文案，其余显示充电控制状态文案
                            val mpptKey = if (productCapabilities.isMppt) "mpptAutoRead" else "controlStatusAutoRead"
                            // The hint key is built by appending "Interval", so it becomes
                            // "mpptAutoReadInterval" or "controlStatusAutoReadInterval".
                            SettingSwitchRow(s(mpptKey), s(mpptKey + "Interval"), isMpptAutoReadEnabled) {
                                bluetoothViewModel.toggleMpptAutoRead()
                            }
                            SettingSwitchRow(s("capacityTestAutoRead"), s("capacityTestAutoReadInterval"), isCapTestAutoReadEnabled) {
                                bluetoothViewModel.toggleCapTestAutoRead()
                            }
                            // Unlike the toggles above, this row passes the Switch's requested
                            // value straight to setAutoSyncTimeOnConnect.
                            SettingSwitchRow(s("autoSyncOnConnect"), s("autoSyncOnConnectHint"), autoSyncTimeOnConnect) {
                                bluetoothViewModel.setAutoSyncTimeOnConnect(it)
                            }
                        }
                    }
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${s("targetDevices")} (${filteredDevices.targetDevices.size}${s("deviceCount")})",
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // One button both starts and stops a scan based on isScanning, so its
                        // label and its action always agree with the flag.
                        TextButton(onClick = { if (isScanning) stopScan() else startScan() }) {
                            Text(s(if (isScanning) "stopSearch" else "searchDevices"))
                        }
                    }
                }
                // With both lists empty, the hint reads "searching" during a scan and
                // "noDevicesDiscovered" otherwise; the headers and the other-devices switch are
                // still shown after it.
                if (filteredDevices.targetDevices.isEmpty() && filteredDevices.otherDevices.isEmpty()) {
                    item {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(s(if (isScanning) "searching" else "noDevicesDiscovered"), color = Color.Gray)
                            Text(s("clickScanToStart"), color = Color.Gray, fontSize = 12.sp)
                        }
                    }
                }
                // Keys carry a "t" prefix here and an "o" prefix for other devices, so the same
                // address in both lists gives two distinct LazyColumn keys.
                items(filteredDevices.targetDevices, key = { "t" + it.address }) { device ->
                    DeviceRow(device, connectionState, currentLanguage, onConnect)
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${s("otherDevices")} (${filteredDevices.otherDevices.size}${s("deviceCount")})",
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // The switch passes its new value to setShowOtherDevices, and the list
                        // below expands only after filteredDevices reports the change.
                        Switch(
                            checked = filteredDevices.showOtherDevices,
                            onCheckedChange = { bluetoothViewModel.setShowOtherDevices(it) }
                        )
                    }
                }
                if (filteredDevices.showOtherDevices) {
                    items(filteredDevices.otherDevices, key = { "o" + it.address }) { device ->
                        DeviceRow(device, connectionState, currentLanguage, onConnect)
                    }
                }
            }
        }
    }
}

/**
 * Draws a title and hint with a trailing switch. The switch is controlled by checked, so it moves
 * only when the caller's state changes after onCheckedChange.
 */
@Composable
private fun SettingSwitchRow(title: String, hint: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(hint, color = Color.Gray, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * This is private to this file and separate from the scan tab's row of the same name; here the
 * signal icon comes first, and the address and RSSI share one line.
 */
@Composable
private fun DeviceRow(
    device: BleDevice,
    connectionState: ConnectionState,
    language: String,
    onConnect: (BleDevice) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            BluetoothSignalIcon(rssi = device.rssi)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(device.name.ifBlank { StringResources.getString("unknownDevice", language) }, fontWeight = FontWeight.Medium)
                // For example, an RSSI of -60 shows as the address, two spaces, then "-60 dBm".
                Text("${device.address}  ${device.rssi} dBm", color = Color.Gray, fontSize = 12.sp)
            }
            // Enabled only when DISCONNECTED, so CONNECTING, CONNECTED or any other state disables
            // the button on every row.
            Button(onClick = { onConnect(device) }, enabled = connectionState == ConnectionState.DISCONNECTED) {
                Text(StringResources.getString("connect", language))
            }
        }
    }
}
