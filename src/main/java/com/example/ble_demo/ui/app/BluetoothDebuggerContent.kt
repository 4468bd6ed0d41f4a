/*
 * Renders the Bluetooth debugger screen: a connection card, a row of five tabs, and the body of
 * whichever tab is selected, all stacked in one full-size column. The StateFlows from
 * BluetoothViewModel are collected as Compose state, so any new value recomposes the screen. Each
 * new solarData value is also passed into a SolarControllerViewModel, which supplies the realtime
 * points and statistics for the data tab. A load protection callback is registered once on the
 * Bluetooth manager; it sets local state that opens an error dialog, and that dialog can send
 * "LOAD_ON" to recover.
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.cards.ConnectionStatusCard
import com.example.ble_demo.ui.components.tabs.AsciiCommunicationTab
import com.example.ble_demo.ui.components.tabs.FilteredDeviceScanTab
import com.example.ble_demo.ui.components.tabs.LogTab
import com.example.ble_demo.ui.components.tabs.SolarControllerTab
import com.example.ble_demo.ui.dialogs.LoadProtectionErrorDialog
import com.example.ble_demo.ui.screens.DataReceiveTab

/**
 * 主要内容组件，包含选项卡和不同的功能界面
 *
 * @param viewModel 蓝牙ViewModel
 * @param modifier Modifier对象，用于控制组件的布局和外观
 * @param language 语言设置
 */
@Composable
fun BluetoothDebuggerContent(
    viewModel: BluetoothViewModel,
    modifier: Modifier = Modifier,
    language: String = "zh" // 添加语言参数
) {
    // 收集ViewModel中的状态
    val connectionState by viewModel.connectionState.collectAsState()
    val discoveredDevices by viewModel.discoveredDevices.collectAsState()
    val filteredDevices by viewModel.filteredDevices.collectAsState()
    val receivedData by viewModel.receivedData.collectAsState()
    val asciiData by viewModel.asciiData.collectAsState()
    val logMessages by viewModel.logMessages.collectAsState()
    val solarData by viewModel.solarData.collectAsState()

    // The realtime records come from the controller's replies as on the app's data tab:
    // BluetoothSolarData through SolarControllerViewModel into its RealtimeDataManager.
    val solarViewModel: SolarControllerViewModel = viewModel()
    val realtimeDataPoints by solarViewModel.realtimeDataPoints.collectAsState()
    val realtimeStatistics by solarViewModel.realtimeStatistics.collectAsState()
    // Because solarData is the key, the effect restarts only when the collected value changes by
    // equality, not on every recomposition. As a result, each new reading is synced into the solar
    // view model once.
    LaunchedEffect(solarData) { solarViewModel.syncDataFromBluetooth(solarData) }

    // 本地状态管理
    var selectedTabIndex by remember { mutableStateOf(0) }
    // The command text lives here and not inside AsciiCommunicationTab. That tab leaves
    // composition when another tab is selected, but this remembered value stays, so typed text
    // survives tab switches.
    var customCommand by remember { mutableStateOf("") }

    // 加载保护错误对话框状态
    var showProtectionErrorDialog by remember { mutableStateOf(false) }
    // The dialog flag and the protection type are kept as two separate states. The dialog is
    // composed only when the flag is true and the type is non-null, and both dismissal paths reset
    // them together.
    var currentProtectionError by remember { mutableStateOf<LoadProtectionType?>(null) }

    // 设置加载保护错误回调
    LaunchedEffect(Unit) {
        // With Unit as the key, this assignment runs once each time the composable enters
        // composition. It replaces whatever handler the manager property held before. The lambda
        // only writes Compose state, and that write makes the next recomposition show the dialog.
        viewModel.bluetoothManager.onLoadProtectionError = { protectionType ->
            currentProtectionError = protectionType
            showProtectionErrorDialog = true
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // 连接状态卡片组件
        ConnectionStatusCard(
            connectionState = connectionState,
            onScanClick = {
                // 先检查权限状态，然后开始扫描
                viewModel.checkPermissionStatus()
                if (!viewModel.hasRequiredPermissions()) {
                    // 这里我们直接调用startScan，让ViewModel处理权限状态
                    viewModel.startScan()
                } else {
                    viewModel.startScan()
                }
            },
            onDisconnectClick = { viewModel.disconnect() }
        )

        // 选项卡导航组件
        TabRow(selectedTabIndex = selectedTabIndex) {
            // The tab order sets the indices 0 to 4. These indices must match the branches of the
            // when block below, or a tab will show the wrong content. For example, Tab 3 here
            // pairs with the DataReceiveTab branch.
            Tab(
                selected = selectedTabIndex == 0,
                onClick = {
                    selectedTabIndex = 0
                },
                text = { Text(getDeviceScanTabTitle(language)) }
            )
            Tab(
                selected = selectedTabIndex == 1,
                onClick = {
                    selectedTabIndex = 1
                },
                text = { Text(getSolarTabTitle(language)) }
            )
            Tab(
                selected = selectedTabIndex == 2,
                onClick = {
                    selectedTabIndex = 2
                },
                text = { Text(getAsciiTabTitle(language)) }
            )
            Tab(
                selected = selectedTabIndex == 3,
                onClick = {
                    selectedTabIndex = 3
                },
                text = { Text(getDataTabTitle(language)) }
            )
            Tab(
                selected = selectedTabIndex == 4,
                onClick = {
                    selectedTabIndex = 4
                },
                text = { Text(getLogTabTitle(language)) }
            )
        }

        // 根据选项卡显示不同内容
        when (selectedTabIndex) {
            // The scan tab lists filteredDevices and not the full discovered list. The filter
            // toggle only asks the view model to change which devices it puts in that flow.
            0 -> {
                FilteredDeviceScanTab(
                    devices = filteredDevices,
                    connectionState = connectionState,
                    solarData = solarData,
                    onConnectToDevice = { device ->
                        viewModel.connectToDevice(device)
                    },
                    onToggleFilter = { viewModel.toggleShowOtherDevices() }
                )
            }
            // Only ConnectionState.CONNECTED counts as connected here. Every other state,
            // including any in-between state, leaves this tab disconnected.
            1 -> SolarControllerTab(
                isConnected = connectionState == ConnectionState.CONNECTED,
                onSendCommand = { command ->
                    viewModel.sendCommand(command)
                }
            )
            2 -> AsciiCommunicationTab(
                asciiData = asciiData,
                isConnected = connectionState == ConnectionState.CONNECTED,
                customCommand = customCommand,
                onCustomCommandChange = {
                    customCommand = it
                },
                onSendCommand = { command ->
                    viewModel.sendCommand(command)
                }
            )
            // The pause flag is collected inline, so it is only subscribed while this tab is
            // composed. The data tab's clear action calls the same clearLogs as the log tab.
            // Clearing realtime data goes to the solar view model instead.
            3 -> DataReceiveTab(
                receivedData, asciiData, realtimeDataPoints, realtimeStatistics,
                viewModel.isProtocolRecordPaused.collectAsState().value,
                onToggleProtocolRecordPause = { viewModel.toggleProtocolRecordPause() },
                onClearData = { viewModel.clearLogs() },
                onClearRealtimeData = { solarViewModel.clearRealtimeData() }
            )
            4 -> LogTab(
                logMessages = logMessages,
                onClearLogs = { viewModel.clearLogs() },
                onCheckPermissions = { viewModel.checkPermissionStatus() }
            )
        }
    }

    // 加载保护错误对话框
    if (showProtectionErrorDialog && currentProtectionError != null) {
        // The non-null assertion follows from the null check in the enclosing condition, which is
        // read in the same composition. Both callbacks reset the flag and the error, so the dialog
        // stays hidden until the manager reports another protection error. Recover sends "LOAD_ON"
        // through the same sendCommand path the tabs use.
        LoadProtectionErrorDialog(
            protectionType = currentProtectionError!!,
            onDismiss = {
                showProtectionErrorDialog = false
                currentProtectionError = null
            },
            onRecover = {
                showProtectionErrorDialog = false
                currentProtectionError = null
                // 发送LOAD_ON命令到设备
                viewModel.sendCommand("LOAD_ON")
            }
        )
    }
}

// 选项卡标题
private fun getDeviceScanTabTitle(language: String) = StringResources.getString("deviceScan", language)
/**
 * Each title helper passes a fixed key and the language to StringResources.getString. When the
 * caller passes a different language, for example the default "zh" changed to another code, the
 * next recomposition relabels every tab.
 */
private fun getSolarTabTitle(language: String) = StringResources.getString("solarControl", language)
private fun getAsciiTabTitle(language: String) = StringResources.getString("communicationDebug", language)
private fun getDataTabTitle(language: String) = StringResources.getString("receiveData", language)
private fun getLogTabTitle(language: String) = StringResources.getString("logTab", language)
