/*
 * Builds the app's root screen. It collects state flows from two view models into Compose state
 * and wires the Bluetooth manager's callbacks into the solar view model and into local dialog
 * state. It then renders a Scaffold whose body is picked by the current tab string. Bluetooth
 * state arrives through bluetoothViewModel, and LaunchedEffect blocks either copy it into
 * solarViewModel or fire DeviceRepository queries. User actions go back out as lambdas that call
 * view-model methods or send text commands. Dialogs and overlay pages follow the Column inside one
 * Box, so a page is stacked over the tabs while its flag is true.
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.ui.components.HomeTab
import com.example.ble_demo.ui.components.SettingsTab
import com.example.ble_demo.ui.components.SolarBottomNavigation
import com.example.ble_demo.ui.components.SolarTopAppBar
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.dialogs.AlertMessageDialog
import com.example.ble_demo.ui.dialogs.LoadProtectionErrorDialog
import com.example.ble_demo.ui.dialogs.SystemSettingsDialog
import com.example.ble_demo.ui.screens.BluetoothManagerPage
import com.example.ble_demo.ui.screens.CapacityTab
import com.example.ble_demo.ui.screens.DataTab
import com.example.ble_demo.ui.screens.InfoTab

/**
 * The two platform callbacks are only invoked here and their outcome is never read back. That is
 * why the quick-connect action checks permissions and the Bluetooth switch again on every tap
 * instead of trusting the first check.
 */
@Composable
fun SolarControllerApp(
    solarViewModel: SolarControllerViewModel,
    bluetoothViewModel: BluetoothViewModel,
    onRequestPermissions: (Array<String>) -> Unit,
    onEnableBluetooth: () -> Unit
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED by
    // default, so these values stop updating when the screen is in the background. Each emission
    // recomposes this function.
    val controllerData by solarViewModel.controllerData.collectAsStateWithLifecycle()
    val currentTab by solarViewModel.currentTab.collectAsStateWithLifecycle()
    val currentLanguage by solarViewModel.currentLanguage.collectAsStateWithLifecycle()
    val logEvents by solarViewModel.logEvents.collectAsStateWithLifecycle()
    val statistics by solarViewModel.statistics.collectAsStateWithLifecycle()
    val showSystemSettings by solarViewModel.showSystemSettings.collectAsStateWithLifecycle()
    val showBluetoothPage by solarViewModel.showBluetoothPage.collectAsStateWithLifecycle()
    val showDebugPage by solarViewModel.showDebugPage.collectAsStateWithLifecycle()
    val showSystemInfoPage by solarViewModel.showSystemInfoPage.collectAsStateWithLifecycle()
    val showBatterySetupGuideDialog by solarViewModel.showBatterySetupGuideDialog.collectAsStateWithLifecycle()
    // A token that the settings tab reads to open the battery-type dropdown. The tab consumes it
    // through onBatteryTypeDropdownExpandConsumed.
    val batteryTypeDropdownExpandRequestToken by solarViewModel.batteryTypeDropdownExpandRequestToken.collectAsStateWithLifecycle()

    // 蓝牙数据
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val discoveredDevices by bluetoothViewModel.discoveredDevices.collectAsStateWithLifecycle()
    val filteredDevices by bluetoothViewModel.filteredDevices.collectAsStateWithLifecycle()
    val receivedData by bluetoothViewModel.receivedData.collectAsStateWithLifecycle()
    val solarData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()
    val quickConnectStatus by bluetoothViewModel.quickConnectStatus.collectAsStateWithLifecycle()
    // The effect further down treats any value above zero as a pending notice. It shows the tip
    // and then calls consumeFactoryResetReconnectNotice.
    val factoryResetReconnectNoticeToken by bluetoothViewModel
        .factoryResetReconnectNoticeToken
        .collectAsStateWithLifecycle()
    // A non-null value is shown once as a short snackbar by a later effect, which then calls
    // consumeEqualizationMessage.
    val equalizationMessage by bluetoothViewModel.equalizationMessage.collectAsStateWithLifecycle()

    // 图表数据（从ViewModel获取）
    val realtimeDataPoints by solarViewModel.realtimeDataPoints.collectAsStateWithLifecycle()
    val batteryTestDataPoints by solarViewModel.batteryTestDataPoints.collectAsStateWithLifecycle()
    val batteryTestStatus by solarViewModel.batteryTestStatus.collectAsStateWithLifecycle()
    val mpptTestStatus by solarViewModel.mpptTestStatus.collectAsStateWithLifecycle()
    val capacityMeterData by solarViewModel.capacityMeterData.collectAsStateWithLifecycle()
    val dailyRecords by solarViewModel.dailyRecords.collectAsStateWithLifecycle()
    val monthlyRecords by solarViewModel.monthlyRecords.collectAsStateWithLifecycle()
    val voltHistoryPoints by solarViewModel.voltHistoryPoints.collectAsStateWithLifecycle()
    val statsValidityUiState by solarViewModel.statsValidityUiState.collectAsStateWithLifecycle()
    val supportedVoltagesForUi by solarViewModel.supportedVoltagesForUi.collectAsStateWithLifecycle()
    val productCapabilities by solarViewModel.productCapabilities.collectAsStateWithLifecycle()
    
    // 创建DeviceRepository实例
    val deviceRepository = remember {
        // remember with no keys keeps this single DeviceRepository for as long as the composable
        // stays in the composition. All query effects, tab callbacks and setDeviceRepository share
        // it. It keeps the manager it was built with even if bluetoothViewModel is later a
        // different instance.
        DeviceRepository(bluetoothViewModel.bluetoothManager)
    }

    // Snackbar 状态
    val snackbarHostState = remember { SnackbarHostState() }
    
    // 检查权限和蓝牙状态
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs only on first composition and does not re-run after the user
        // answers the permission prompt. Both checks run in the same pass, so missing permissions
        // do not stop the enable-Bluetooth request.
        if (!bluetoothViewModel.hasRequiredPermissions()) {
            onRequestPermissions(bluetoothViewModel.getRequiredPermissions())
        }
        if (!bluetoothViewModel.isBluetoothEnabled()) {
            onEnableBluetooth()
        }
    }
    
    // 数据页可见且已连接时查询能量统计
    LaunchedEffect(currentTab, connectionState) {
        // The effect restarts whenever either key changes. For example, switching from "home" to
        // "data" while CONNECTED sends one energy query, and a reconnect while the data tab is
        // open sends another.
        if (currentTab == "data" &&
            connectionState == com.example.ble_demo.ble.ConnectionState.CONNECTED) {
            deviceRepository.queryEnergy()
        }
    }

    // 将SolarViewModel关联到BluetoothManager
    LaunchedEffect(Unit) {
        // Hands the manager a reference to solarViewModel once, on first composition.
        bluetoothViewModel.bluetoothManager.setSolarViewModel(solarViewModel)
    }
    
    // 监听蓝牙数据变化并同步到SolarController
    LaunchedEffect(solarData) {
        // Effect keys are compared with equals, so any solarData value that differs from the
        // previous one starts a new sync. A sync that is still running is cancelled.
        solarViewModel.syncDataFromBluetooth(solarData)
    }
    
    // 设备时间相关字段变化时同步时间数据
    LaunchedEffect(solarData.deviceTime, solarData.rawDeviceTime, solarData.timeSyncStatus, solarData.timeZone) {
        // Keyed only on the four time fields, so this sync skips telemetry-only updates. It also
        // runs once on first composition, next to the full sync above.
        solarViewModel.syncTimeDataFromBluetooth(solarData)
    }
    
    // 管理保护错误弹窗状态
    var showProtectionErrorDialog by remember { mutableStateOf(false) }
    // Dialog state lives here in remember rather than in a view model. The Bluetooth callbacks
    // below set it and the dialog buttons clear it.
    var currentProtectionError by remember { mutableStateOf<com.example.ble_demo.ble.LoadProtectionType?>(null) }
    
    // 管理ALERT弹窗状态
    var showAlertDialog by remember { mutableStateOf(false) }
    // An empty string means no alert. onDismiss resets all three strings together with the flag.
    var currentAlertType by remember { mutableStateOf("") }
    var currentAlertTitle by remember { mutableStateOf("") }
    var currentAlertMessage by remember { mutableStateOf("") }
    
    // 设置回调函数
    LaunchedEffect(Unit) {
        // The repository is passed to the view model before the manager callbacks are assigned,
        // all in one single-run effect. Each assignment replaces the manager's previous handler
        // for that event. The lambdas write the remembered state holders, so a callback opens its
        // dialog on the next recomposition.
        solarViewModel.setDeviceRepository(deviceRepository)
        
        // 设置保护错误回调
        bluetoothViewModel.bluetoothManager.onLoadProtectionError = { protectionType ->
            // 过温保护不弹出详细弹窗，其余保护通知触发详细弹窗
            if (protectionType != com.example.ble_demo.ble.LoadProtectionType.OVERHEAT) {
                // The latest event wins. A second protection event before dismissal overwrites the
                // stored type, and only that one is shown.
                currentProtectionError = protectionType
                showProtectionErrorDialog = true
            }
        }
        
        // 设置ALERT消息回调
        bluetoothViewModel.bluetoothManager.onAlertMessage = { alertType, title, message ->
            // 过温保护和温度恢复不弹出普通弹窗
            if (title != "系统过温保护" && title != "温度恢复") {
                // The filter matches the exact title text passed by the manager. An alert arriving
                // while one is open replaces its type, title and message in place.
                currentAlertType = alertType
                currentAlertTitle = title
                currentAlertMessage = message
                showAlertDialog = true
            }
        }
        
        // 设置日志计数回调
        bluetoothViewModel.bluetoothManager.onLogCountReceived = { count ->
            solarViewModel.handleLogCountResponse(count)
        }
        
        // 设置日志数据回调
        bluetoothViewModel.bluetoothManager.onLogDataReceived = { logData ->
            solarViewModel.parseLogDataResponse(logData)
        }
        
        // 根据设备上报的当前系统电压更新本地系统电压标识
        bluetoothViewModel.bluetoothManager.onActiveVoltageDetected = { activeVoltage ->
            solarViewModel.updateActiveSystemVoltage(activeVoltage)
        }
    }

    // 数据页可见、已连接且设备时间可用于统计时，查询日统计和月统计
    LaunchedEffect(currentTab, connectionState, statsValidityUiState.isTimeValidForStats) {
        // Adds a third key to the energy-query pattern. When the device time becomes valid while
        // the data tab is open and connected, the effect restarts and requests both daily and
        // monthly statistics without a tab switch. The daily request is sent first.
        if (currentTab == "data" &&
            connectionState == com.example.ble_demo.ble.ConnectionState.CONNECTED &&
            statsValidityUiState.isTimeValidForStats
        ) {
            deviceRepository.queryDaily7()
            deviceRepository.queryMonthly12()
        }
    }

    // 连接状态变化时重置统计有效性；连接建立后从设备拉取日志
    LaunchedEffect(connectionState) {
        // Both branches call resetStatsValidityForConnection, so every change of connection state
        // resets it. Only the CONNECTED branch goes on to pull logs.
        if (connectionState != com.example.ble_demo.ble.ConnectionState.CONNECTED) {
            solarViewModel.resetStatsValidityForConnection()
        }
        if (connectionState == com.example.ble_demo.ble.ConnectionState.CONNECTED) {
            solarViewModel.resetStatsValidityForConnection()
            // 延迟1秒后再发起日志拉取
            kotlinx.coroutines.delay(1000L)
            // If connectionState changes again during the one-second delay, LaunchedEffect cancels
            // this coroutine inside delay and the log refresh never starts. A connection that
            // drops quickly therefore fetches no logs.
            solarViewModel.refreshLogsFromDevice()
        }
    }

    // 快速连接过程反馈 Snackbar (扫描/连接/成功/失败)
    LaunchedEffect(quickConnectStatus) {
        // showSnackbar suspends until the snackbar is dismissed or times out. A new status cancels
        // this effect, and with it the snackbar still showing, so each status replaces the
        // previous message instead of queuing behind it.
        when (val status = quickConnectStatus) {
            is com.example.ble_demo.QuickConnectStatus.Scanning -> {
                snackbarHostState.showSnackbar(
                    message = "正在扫描设备...",
                    duration = SnackbarDuration.Short
                )
            }
            is com.example.ble_demo.QuickConnectStatus.Connecting -> {
                // 显示设备名 + MAC 前两段
                val shortId = status.deviceAddress.split(":").take(2).joinToString("")
                // The address is split on colons and only the first two parts are kept, joined
                // with no separator. A six-part address therefore becomes four characters, and an
                // address with no colons is shown whole.
                snackbarHostState.showSnackbar(
                    message = "正在连接 ${status.deviceName} ($shortId)...",
                    duration = SnackbarDuration.Short
                )
            }
            is com.example.ble_demo.QuickConnectStatus.Connected -> {
                // 显示设备名 + MAC 前两段
                val shortId = status.deviceAddress.split(":").take(2).joinToString("")
                // Uses the same shortening as Connecting, so both messages show the same
                // identifier.
                snackbarHostState.showSnackbar(
                    message = "已连接 ${status.deviceName} ($shortId)",
                    duration = SnackbarDuration.Short
                )
            }
            is com.example.ble_demo.QuickConnectStatus.Failed -> {
                // Failure reasons are shown as given, without a language lookup, and stay on
                // screen longer than the progress messages.
                snackbarHostState.showSnackbar(
                    message = status.reason,
                    duration = SnackbarDuration.Long
                )
            }
            // Idle shows nothing, but reaching it still cancels the previous effect, which removes
            // any progress snackbar still visible.
            com.example.ble_demo.QuickConnectStatus.Idle -> {
                // 不显示
            }
        }
    }

    // 恢复出厂设置后提示一次重新连接，提示显示后消费该通知
    LaunchedEffect(factoryResetReconnectNoticeToken, currentLanguage) {
        // currentLanguage is also a key. Changing the language while the tip is visible cancels
        // it, and the effect restarts and shows the tip again in the new language because the
        // token was not consumed yet. Consumption happens only after showSnackbar returns.
        if (factoryResetReconnectNoticeToken > 0) {
            snackbarHostState.showSnackbar(
                message = StringResources.getString("factoryResetReconnectTip", currentLanguage),
                duration = SnackbarDuration.Long
            )
            bluetoothViewModel.consumeFactoryResetReconnectNotice()
        }
    }

    LaunchedEffect(equalizationMessage) {
        // The value is copied to a local val because a delegated property cannot be smart-cast to
        // non-null.
        val message = equalizationMessage
        if (message != null) {
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short
            )
            // The message is consumed only after its snackbar ends. If the effect is cancelled
            // first, the message is left pending.
            bluetoothViewModel.consumeEqualizationMessage()
        }
    }

    // Insets are handled by systemBarsPadding on the Scaffold itself, and the Box fills the whole
    // content slot.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The top bar, the weighted content area and the bottom bar are stacked in this
            // Column. weight(1f) gives the content Box all the height left after both bars.
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // 顶部导航栏
                SolarTopAppBar(
                    title = "appTitle",
                    currentLanguage = currentLanguage,
                    onSettingsClick = { solarViewModel.showSystemSettings() },
                    onBluetoothClick = { solarViewModel.showBluetoothPage() },
                    onQuickConnect = {
                        // 一键快速连接：先检查权限和蓝牙开关
                        if (!bluetoothViewModel.hasRequiredPermissions()) {
                            // Returning right after a request means this tap only asks for
                            // permissions or for Bluetooth. The user must tap again afterwards to
                            // actually start quickAutoConnect.
                            onRequestPermissions(bluetoothViewModel.getRequiredPermissions())
                            return@SolarTopAppBar
                        }
                        if (!bluetoothViewModel.isBluetoothEnabled()) {
                            onEnableBluetooth()
                            return@SolarTopAppBar
                        }
                        bluetoothViewModel.quickAutoConnect()
                    },
                    connectionState = connectionState,
                    isQuickConnectActive =
                        quickConnectStatus is com.example.ble_demo.QuickConnectStatus.Scanning
                            || quickConnectStatus is com.example.ble_demo.QuickConnectStatus.Connecting
                )
            
                // 主内容区域
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                // Tab keys are plain strings, and the same "data" string gates the query effects
                // above. A value other than these five leaves the content area empty, since this
                // when has no else branch.
                when (currentTab) {
                    "home" -> {
                        // The toggle goes to solarViewModel, while refresh goes to
                        // bluetoothViewModel.
                        HomeTab(
                            controllerData = controllerData,
                            solarData = solarData,
                            batteryTestStatus = batteryTestStatus,
                            connectionState = connectionState,
                            currentLanguage = currentLanguage,
                            onToggleSwitch = { solarViewModel.toggleLoadAndUsbLinked() },
                            onRefresh = { bluetoothViewModel.refreshData() },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    
                    "data" -> {
                        // Query, trigger and clear actions go straight to the shared
                        // DeviceRepository, and raw commands go through
                        // bluetoothViewModel.sendCommand. The tab itself only receives values and
                        // callbacks.
                        DataTab(
                            realtimeDataPoints = realtimeDataPoints,
                            solarData = solarData,
                            controllerData = controllerData,
                            productCapabilities = productCapabilities,
                            capacityMeterData = capacityMeterData,
                            statsValidityUiState = statsValidityUiState,
                            dailyRecords = dailyRecords,
                            monthlyRecords = monthlyRecords,
                            voltHistoryPoints = voltHistoryPoints,
                            currentLanguage = currentLanguage,
                            mpptTestStatus = mpptTestStatus,
                            onSendCommand = { command -> bluetoothViewModel.sendCommand(command) },
                            onQueryEnergy = { deviceRepository.queryEnergy() },
                            onQueryDaily7 = { deviceRepository.queryDaily7() },
                            onQueryMonthly12 = { deviceRepository.queryMonthly12() },
                            onQueryVolt48H = { deviceRepository.queryVolt48H() },
                            onClearVolt48H = { deviceRepository.clearVolt48H() },
                            onTriggerHourlySnapshot = { deviceRepository.triggerHourlySnapshot() },
                            onTriggerDailyArchive = { deviceRepository.triggerDailyArchive() },
                            onClearStatistics = { deviceRepository.clearStatistics() },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    
                    "capacity" -> {
                        // Clearing battery-test data clears both the view model's chart points and
                        // the manager's capacity-test points, in that order.
                        CapacityTab(
                            solarData = solarData,
                            batteryTestDataPoints = batteryTestDataPoints,
                            batteryTestStatus = batteryTestStatus,
                            currentLanguage = currentLanguage,
                            modifier = Modifier.fillMaxSize(),
                            onSendCommand = { command -> bluetoothViewModel.sendCommand(command) },
                            onClearBatteryTestData = {
                                solarViewModel.clearBatteryTestData()
                                bluetoothViewModel.bluetoothManager.clearCapTestPoints()
                            }
                        )
                    }
                    
                    "info" -> {
                        // The connection state is reduced here to a Boolean that is true only for
                        // CONNECTED.
                        InfoTab(
                            controllerData = controllerData,
                            solarData = solarData,
                            isConnected = connectionState == com.example.ble_demo.ble.ConnectionState.CONNECTED,
                            currentLanguage = currentLanguage,
                            logEvents = logEvents,
                            statistics = statistics,
                            onClearLogs = { solarViewModel.clearLogs() },
                            onRefreshLogs = { solarViewModel.refreshLogsFromDevice() },
                            onSendCommand = { command -> bluetoothViewModel.sendCommand(command) },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    
                    "settings" -> {
                        // bluetoothData receives solarData under a different name. Battery, load
                        // and USB edits go to solarViewModel, while equalization start and stop
                        // and raw commands go to bluetoothViewModel.
                        SettingsTab(
                            controllerData = controllerData,
                            bluetoothData = solarData,
                            language = currentLanguage,
                            supportedVoltagesForUi = supportedVoltagesForUi,
                            batteryTypeDropdownExpandRequestToken = batteryTypeDropdownExpandRequestToken,
                            onBatteryTypeDropdownExpandConsumed = { solarViewModel.consumeBatteryTypeDropdownExpandRequest() },
                            onBatteryDataChange = { solarViewModel.updateBatteryData(it) },
                            onLoadDataChange = { solarViewModel.updateLoadData(it) },
                            onUsbDataChange = { solarViewModel.updateUsbData(it) },
                            onSendCommand = { command -> bluetoothViewModel.sendCommand(command) },
                            onStartEqualization = { bluetoothViewModel.startEqualization() },
                            onStopEqualization = { bluetoothViewModel.stopEqualization() },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                }
                
                // 底部导航栏
                SolarBottomNavigation(
                    currentTab = currentTab,
                    currentLanguage = currentLanguage,
                    onTabSelected = { solarViewModel.setCurrentTab(it) }
                )
            }
            
            // 系统设置弹窗
            if (showSystemSettings) {
                // Both page entries hide this dialog before showing their page, so the dialog and
                // the page are never flagged at the same time.
                SystemSettingsDialog(
                    currentLanguage = currentLanguage,
                    onLanguageChange = { solarViewModel.setLanguage(it) },
                    onDismiss = { solarViewModel.hideSystemSettings() },
                    onOpenDebug = {
                        // 关闭系统设置, 打开调试页
                        solarViewModel.hideSystemSettings()
                        solarViewModel.showDebugPage()
                    },
                    onOpenSystemInfo = {
                        // 关闭系统设置, 打开系统信息页
                        solarViewModel.hideSystemSettings()
                        solarViewModel.showSystemInfoPage()
                    }
                )
            }
            
            // 负载保护错误弹窗
            if (showProtectionErrorDialog && currentProtectionError != null) {
                // The !! below depends on the null check in this condition. Both buttons clear the
                // flag and the stored type together, and onRecover also sends LOAD_ON after
                // closing.
                LoadProtectionErrorDialog(
                    protectionType = currentProtectionError!!,
                    onDismiss = { 
                        showProtectionErrorDialog = false
                        currentProtectionError = null
                    },
                    onRecover = {
                        showProtectionErrorDialog = false
                        currentProtectionError = null
                        // 发送恢复命令 LOAD_ON
                        bluetoothViewModel.sendCommand("LOAD_ON")
                    },
                    language = currentLanguage
                )
            }
            
            // ALERT消息弹窗
            if (showAlertDialog) {
                // Dismissing clears the flag and empties all three strings, so the next alert
                // starts from a blank state.
                AlertMessageDialog(
                    alertType = currentAlertType,
                    title = currentAlertTitle,
                    message = currentAlertMessage,
                    onDismiss = {
                        showAlertDialog = false
                        currentAlertType = ""
                        currentAlertTitle = ""
                        currentAlertMessage = ""
                    },
                    language = currentLanguage
                )
            }

            // 电池设置引导弹窗
            if (showBatterySetupGuideDialog) {
                // onDismissRequest does nothing, so tapping outside or pressing back does not
                // close this dialog. It disappears only when showBatterySetupGuideDialog turns
                // false, and its single button calls openBatterySettingsFromGuide.
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        TextButton(onClick = {
                            solarViewModel.openBatterySettingsFromGuide()
                        }) {
                            Text(StringResources.getString("firstBootBatteryGuideAction", currentLanguage))
                        }
                    },
                    title = { Text(StringResources.getString("firstBootBatteryGuideTitle", currentLanguage)) },
                    text = {
                        Text("${StringResources.getString("firstBootBatteryGuideMessage", currentLanguage)}\n\n${StringResources.getString("batterySetupGuideSystemVoltageHint", currentLanguage)}")
                    }
                )
            }
            
            // 蓝牙管理页面
            if (showBluetoothPage) {
                // Receives both whole view models rather than collected values. Its back action
                // only clears the page flag.
                BluetoothManagerPage(
                    bluetoothViewModel = bluetoothViewModel,
                    solarViewModel = solarViewModel,
                    productCapabilities = productCapabilities,
                    currentLanguage = currentLanguage,
                    onBack = { solarViewModel.hideBluetoothPage() }
                )
            }
            
            // 调试页面
            if (showDebugPage) {
                // Like the Bluetooth page, it gets both view models directly, and closing it only
                // clears its flag.
                com.example.ble_demo.ui.screens.DebugPage(
                    bluetoothViewModel = bluetoothViewModel,
                    solarViewModel = solarViewModel,
                    language = currentLanguage,
                    onDismiss = { solarViewModel.hideDebugPage() }
                )
            }
            
            // 系统信息页面
            if (showSystemInfoPage) {
                // deviceInfo is read from controllerData on every recomposition. onFactoryReset
                // sends the raw factory-reset text, where the backslash only escapes the dollar
                // sign in the Kotlin string. The reconnect tip afterwards comes from
                // factoryResetReconnectNoticeToken, not from this lambda.
                com.example.ble_demo.ui.screens.SystemInfoPage(
                    deviceInfo = controllerData.deviceInfo,
                    productCapabilities = productCapabilities,
                    language = currentLanguage,
                    onDismiss = { solarViewModel.hideSystemInfoPage() },
                    onRequestVersion = { bluetoothViewModel.requestVersionInfo() },
                    onFactoryReset = {
                        // 发送恢复出厂设置命令
                        bluetoothViewModel.sendCommand("\$CFG,FACTORY_RESET")
                    }
                )
            }
        }
    }
}
