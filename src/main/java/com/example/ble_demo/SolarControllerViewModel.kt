/*
 * Holds the UI-facing state of a Bluetooth-connected solar charge controller as read-only
 * StateFlows. Each one is backed by a private MutableStateFlow that only this class writes.
 * Incoming snapshots enter through syncDataFromBluetooth, which maps them onto the current
 * SolarControllerData, refreshes product capabilities when the reported model changes, feeds the
 * realtime buffer and decides whether to show the battery setup guide. Outgoing commands go
 * through a DeviceRepository that must first be handed in with setDeviceRepository; until then
 * every send is skipped. Device logs arrive as a count reply, then paged GET_DATA commands whose
 * text replies are parsed, deduplicated and capped at 100 entries.
 */
package com.example.ble_demo

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.data.RealtimeDataManager
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.data.SolarDataMapper
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryTestStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.LogEventType
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.model.UsbData
import com.example.ble_demo.model.UsbVoltage
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import com.example.ble_demo.utils.ProductCapabilities
import com.example.ble_demo.utils.ProductCapabilitiesManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SolarControllerViewModel : ViewModel() {

    // 控制器数据
    private val _controllerData = MutableStateFlow(createDefaultControllerData())
    /**
     * Starts from the disconnected placeholder built by createDefaultControllerData, so the UI
     * always has a full, non-null snapshot. It is replaced as a whole on every update, never
     * mutated in place.
     */
    val controllerData: StateFlow<SolarControllerData> = _controllerData.asStateFlow()

    // 当前标签页
    private val _currentTab = MutableStateFlow("home")
    /**
     * Tab keys are plain strings with no validation. openBatterySettingsFromGuide switches this to
     * "settings".
     */
    val currentTab: StateFlow<String> = _currentTab.asStateFlow()

    // 容量测试数据点（voltage-capacity曲线）
    private val _batteryTestDataPoints = MutableStateFlow<List<VoltageCapacityPoint>>(emptyList())
    /**
     * Replaced wholesale by updateBatteryTestDataPoints, which generateSimulatedBatteryTestData
     * also uses, and emptied by clearBatteryTestDataPoints.
     */
    val batteryTestDataPoints: StateFlow<List<VoltageCapacityPoint>> = _batteryTestDataPoints.asStateFlow()

    // 容量测试状态
    private val _batteryTestStatus = MutableStateFlow(BatteryTestStatus())
    /**
     * May hold a restored copy of the last DISCHARGING or CHARGING status relabelled as IDLE,
     * rather than the status most recently passed in; see updateBatteryTestStatus.
     */
    val batteryTestStatus: StateFlow<BatteryTestStatus> = _batteryTestStatus.asStateFlow()
    
    // 容量测试期间的数据保护
    private val _lastValidBatteryTestData = MutableStateFlow<BatteryTestStatus?>(null) // 最后一次有效数据，用于 IDLE 全0 数据时回填

    // MPPT测试状态
    private val _mpptTestStatus = MutableStateFlow(MpptTestStatus())
    val mpptTestStatus: StateFlow<MpptTestStatus> = _mpptTestStatus.asStateFlow()

    // 容量计量数据
    private val _capacityMeterData = MutableStateFlow(CapacityMeterData())
    val capacityMeterData: StateFlow<CapacityMeterData> = _capacityMeterData.asStateFlow()
    
    // 当前语言
    private val _currentLanguage = MutableStateFlow("zh") // 默认中文
    /**
     * Only stores the chosen code. The log texts built by translateLogEvent in this class are
     * Chinese whatever this holds.
     */
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()
    
    // 设备日志事件
    private val _logEvents = MutableStateFlow<List<LogEvent>>(emptyList())
    /**
     * Holds at most 100 events, newest timestamp first, ties broken by higher index. It is rebuilt
     * by parseLogDataResponse and emptied by clearLogs, handleLogCountResponse (when count > 0)
     * and onFactoryResetCompleted.
     */
    val logEvents: StateFlow<List<LogEvent>> = _logEvents.asStateFlow()
    
    // 统计数据
    private val _statistics = MutableStateFlow(StatisticsData())
    val statistics: StateFlow<StatisticsData> = _statistics.asStateFlow()
    
    // 拓展统计：7天和12个月数据
    private val _dailyRecords = MutableStateFlow<List<DailyStatRecord>>(emptyList())
    /**
     * Filled by updateDailyRecords or simulateDaily7Data. Emptied by onFactoryResetCompleted and
     * clearStatisticsUiState; the monthly list below follows the same rules.
     */
    val dailyRecords: StateFlow<List<DailyStatRecord>> = _dailyRecords.asStateFlow()
    
    private val _monthlyRecords = MutableStateFlow<List<MonthlyStatRecord>>(emptyList())
    val monthlyRecords: StateFlow<List<MonthlyStatRecord>> = _monthlyRecords.asStateFlow()

    // 电压历史点
    private val _voltHistoryPoints = MutableStateFlow<List<VoltHistoryPoint>>(emptyList())
    val voltHistoryPoints: StateFlow<List<VoltHistoryPoint>> = _voltHistoryPoints.asStateFlow()

    // 统计数据有效性状态
    private val _statsValidityUiState = MutableStateFlow(StatsValidityUiState())
    /**
     * Written by updateStatsValidityUiState (full replace), blockHistoryStatsForUnsyncedTime,
     * resetStatsValidityForConnection and clearStatisticsUiState (partial copies).
     */
    val statsValidityUiState: StateFlow<StatsValidityUiState> = _statsValidityUiState.asStateFlow()
    
    // 实时数据管理器
    private val realtimeDataManager = RealtimeDataManager()
    
    // 实时数据状态流（供UI层观察）
    val realtimeDataPoints: StateFlow<List<RealtimeDataPoint>> = realtimeDataManager.realtimeDataPoints
    /**
     * These flows are taken straight from realtimeDataManager, so that property must stay declared
     * above them; property initializers run top to bottom. This class only adds points (one per
     * syncDataFromBluetooth call) and clears them.
     */
    val realtimeStatistics: StateFlow<RealtimeStatistics> = realtimeDataManager.statistics

    // 产品能力状态
    private val _productCapabilities = MutableStateFlow(ProductCapabilitiesManager.getCapabilities(null))
    /**
     * Starts from getCapabilities(null), the capabilities used before any model is known. Replaced
     * in syncDataFromBluetooth when a new model is reported.
     */
    val productCapabilities: StateFlow<ProductCapabilities> = _productCapabilities.asStateFlow()
    
    // 🔑 基于产品能力的可用电压列表（供UI层直接使用）
    private val _supportedVoltagesForUi = MutableStateFlow(
        ProductCapabilitiesManager.getSupportedVoltagesForUi(_productCapabilities.value)
    )
    /**
     * Derived from _productCapabilities.value at construction, so it must stay declared after that
     * flow. syncDataFromBluetooth always rewrites both together so they stay in step.
     */
    val supportedVoltagesForUi: StateFlow<List<SystemVoltage>> = _supportedVoltagesForUi.asStateFlow()

    // 蓝牙连接状态
    private val _isBluetoothEnabled = MutableStateFlow(false)
    /**
     * Only mirrors what callers report through updateBluetoothStatus; nothing here queries the
     * adapter.
     */
    val isBluetoothEnabled: StateFlow<Boolean> = _isBluetoothEnabled.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    /**
     * A flag toggled by startScanning and stopScanning; no scan is started or stopped here.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _showSystemSettings = MutableStateFlow(false)
    /**
     * This and the page flags below are independent booleans. Each has its own show/hide pair, so
     * several can be true at once.
     */
    val showSystemSettings: StateFlow<Boolean> = _showSystemSettings.asStateFlow()

    // 蓝牙页面显示状态
    private val _showBluetoothPage = MutableStateFlow(false)
    val showBluetoothPage: StateFlow<Boolean> = _showBluetoothPage.asStateFlow()
    
    private val _showDebugPage = MutableStateFlow(false)
    val showDebugPage: StateFlow<Boolean> = _showDebugPage.asStateFlow()

    // 系统信息页面显示状态
    private val _showSystemInfoPage = MutableStateFlow(false)
    val showSystemInfoPage: StateFlow<Boolean> = _showSystemInfoPage.asStateFlow()
    
    private val _showBatterySetupGuideDialog = MutableStateFlow(false)
    /**
     * Set to true only by the guide decision in syncDataFromBluetooth; every other path that
     * touches it sets it to false.
     */
    val showBatterySetupGuideDialog: StateFlow<Boolean> = _showBatterySetupGuideDialog.asStateFlow()

    private val _batteryTypeDropdownExpandRequestToken = MutableStateFlow(0)
    /**
     * A counter rather than a boolean because StateFlow drops equal values.
     * openBatterySettingsFromGuide increments it (0 → 1) and the consumer resets it to 0. A later
     * request goes 0 → 1 again and is still emitted.
     */
    val batteryTypeDropdownExpandRequestToken: StateFlow<Int> = _batteryTypeDropdownExpandRequestToken.asStateFlow()
    
    // 设备仓库引用（用于发送命令）
    private var repository: DeviceRepository? = null

    /**
     * Wall-clock millis of the last battery-config packet; 0 means none since the last disconnect
     * or factory reset.
     */
    private var batteryConfigReceivedTime = 0L
    /**
     * Guarantees the guide pops at most once per connection, even when every packet keeps
     * reporting that setup is required.
     */
    private var batteryGuideShownThisConnection = false
    /**
     * Once true, the guide is suppressed until updateConnectionStatus(false) or
     * onFactoryResetCompleted clears it.
     */
    private var batteryGuideCompletedThisConnection = false
    
    // 设置设备仓库引用
    fun setDeviceRepository(repo: DeviceRepository) {
        // Replaces any earlier reference. Every send uses a safe call, so before this is called
        // commands are dropped without error.
        repository = repo
    }

    // 日志分页拉取控制
    private var fetchLogsJob: Job? = null

    init {
        initializeData()
    }

    private fun initializeData() {
        // 可以在这里加载本地存储的配置和数据
    }

    /**
     * Arguments are positional, so each value's meaning depends on the parameter order of the
     * model constructors; keep them aligned if a constructor changes. All readings are zero, all
     * four timer segments are disabled, and only the system time takes the current wall clock.
     */
    private fun createDefaultControllerData(): SolarControllerData {
        return SolarControllerData(
            isConnected = false,
            battery = BatteryData(
                0f,
                0f,
                0,
                BatteryStatus.NORMAL,
                false,
                ChargingStage.PRECHARGE,
                BatteryType.SEALED,
                SystemVoltage.AUTO
            ),
            solarPanel = SolarPanelData(0f, 0f, 0f, 0f, 0f),
            load = LoadData(
                0f, 0f, 0f, false, LoadMode.MANUAL, 13.0f, 11.5f, 300,
                listOf(
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0)
                ),
                true, 11.2f, 12.6f, 0, 10.5f, 30.0f, 0, 85, 80
            ),
            usb = UsbData(0f, 0f, false, UsbVoltage.V5_0, 2.0f, 10.5f, 12.0f),
            temperature = TemperatureData(0f, 0f, TemperatureStatus.NORMAL),
            deviceInfo = DeviceInfo(),
            systemTime = SystemTimeData(0L, 0L, System.currentTimeMillis(), 0L, false, 0L, ""),
            mppt = MpptData("P&O", "OFF", "HOLD", 0, 0, 0f, 0f, 0)
        )
    }
    
    fun setCurrentTab(tab: String) {
        _currentTab.value = tab
    }


    
    fun setLanguage(language: String) {
        _currentLanguage.value = language
    }
    

    
    /**
     * Connecting only sets the flag and keeps every other field. Disconnecting also wipes the
     * synced time and the per-connection guide state.
     */
    fun updateConnectionStatus(isConnected: Boolean) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(
            isConnected = isConnected,
            // 断开连接时清除系统时间数据
            systemTime = if (!isConnected) {
                // Only the five named fields are reset; any other SystemTimeData field keeps its
                // last value.
                currentData.systemTime.copy(
                    deviceTime = 0L,
                    rawDeviceTime = 0L,
                    timeDifference = 0L,
                    lastSyncTime = 0L,
                    isTimeSynced = false
                )
            } else {
                currentData.systemTime
            }
        )
        // Clearing the guide flags here lets the next connection show the setup dialog once more
        // if the device still reports that setup is required.
        if (!isConnected) {
            batteryConfigReceivedTime = 0L
            batteryGuideShownThisConnection = false
            batteryGuideCompletedThisConnection = false
            _showBatterySetupGuideDialog.value = false
        }
    }
    
    /**
     * These update methods each swap one section of the snapshot with copy and leave the other
     * sections untouched. Because each re-reads _controllerData.value, calling two in a row keeps
     * both changes.
     */
    fun updateBatteryData(batteryData: BatteryData) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(battery = batteryData)
    }
    
    fun updateSolarPanelData(solarPanelData: SolarPanelData) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(solarPanel = solarPanelData)
    }
    
    fun updateLoadData(loadData: LoadData) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(load = loadData)
    }

    fun updateUsbData(usbData: UsbData) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(usb = usbData)
    }
    
    fun updateTemperatureData(temperatureData: TemperatureData) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(temperature = temperatureData)
    }

    /**
     * Also the final step of syncTimeDataFromBluetooth.
     */
    fun updateSystemTimeData(systemTimeData: SystemTimeData) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(systemTime = systemTimeData)
    }

    // 从蓝牙数据同步到控制器数据（使用 SolarDataMapper）
    fun syncDataFromBluetooth(bluetoothData: BluetoothSolarData) {
        // The order is: map the packet, refresh capabilities, publish, clear the repository's
        // config flags, record a realtime point, then run the setup-guide decision.
        val currentData = _controllerData.value
        
        // The mapper receives the current snapshot as its base together with the new packet.
        val mappedData = SolarDataMapper.mapToControllerData(bluetoothData, currentData)

        // The comparison uses currentData, the snapshot from before mapping. Capabilities are
        // therefore recomputed only when a known model differs from the previous one, and the
        // placeholder model string never triggers a refresh.
        if (bluetoothData.productModel != "未知" && bluetoothData.productModel != currentData.deviceInfo.productModel) {
            val capabilities = ProductCapabilitiesManager.getCapabilities(bluetoothData.productModel)
            _productCapabilities.value = capabilities
            _supportedVoltagesForUi.value = ProductCapabilitiesManager.getSupportedVoltagesForUi(capabilities)
            Log.d("SolarControllerViewModel", "产品能力已更新: ${capabilities.displayName}")
        }
        
        // Published after the capability flows, so a collector reacting to the new model already
        // sees matching capabilities.
        _controllerData.value = mappedData
        
        Log.d("SolarControllerViewModel", "控制器数据已更新 - 电池: ${mappedData.battery.voltage}V, 太阳能: ${mappedData.solarPanel.power}W, 负载: ${mappedData.load.power}W")

        // 记录电池配置接收时间并复位接收标志
        if (bluetoothData.batteryConfigReceived) {
            // Once handled here, the receipt is timestamped and the repository's flag is reset.
            batteryConfigReceivedTime = System.currentTimeMillis()
            repository?.resetBatteryConfigReceivedFlag()
        }
        
        // 处理负载配置接收
        if (bluetoothData.loadConfigReceived) {
            // Load config needs no local bookkeeping; only the repository flag is reset.
            repository?.resetLoadConfigReceivedFlag()
        }
        
        // 🔑 添加数据点到实时数据管理器
        realtimeDataManager.addDataPoint(_controllerData.value)
        
        // Worked cases for a packet carrying battery config. If the setup flag is missing, nothing
        // changes. If setup is not required, the guide is marked completed and hidden. If it is
        // required and the guide is neither shown nor completed, it is shown once; a later
        // identical packet finds the shown flag set and leaves a dismissed dialog closed.
        if (bluetoothData.batteryConfigReceived) {
            if (!bluetoothData.batterySetupFlagReceived) {
                Log.w("SolarControllerViewModel", "首次上电引导标志缺失：忽略本次引导判定，等待完整电池配置")
            } else if (!bluetoothData.batterySetupRequired) {
                batteryGuideCompletedThisConnection = true
                _showBatterySetupGuideDialog.value = false
            } else if (!batteryGuideCompletedThisConnection && !batteryGuideShownThisConnection) {
                batteryGuideShownThisConnection = true
                _showBatterySetupGuideDialog.value = true
                Log.d("SolarControllerViewModel", "首次上电引导触发：需要用户选择电池类型")
            }
        }
    }
    
    // 更新当前激活电压
    fun updateActiveSystemVoltage(activeVoltage: SystemVoltage) {
        // Changes only battery.activeSystemVoltage; every other field of the snapshot is kept.
        val currentData = _controllerData.value
        val updatedBattery = currentData.battery.copy(activeSystemVoltage = activeVoltage)
        _controllerData.value = currentData.copy(battery = updatedBattery)
        Log.d("SolarControllerViewModel", "[激活电压] 已更新当前激活电压为: $activeVoltage")
    }

    /**
     * Hides the dialog, moves to the settings tab and bumps the token so the settings screen can
     * open the battery-type dropdown. It does not mark the guide completed, but the shown flag
     * still prevents a second pop-up this connection.
     */
    fun openBatterySettingsFromGuide() {
        _showBatterySetupGuideDialog.value = false
        _currentTab.value = "settings"
        _batteryTypeDropdownExpandRequestToken.value += 1
    }

    /**
     * Resetting to 0 re-arms the token, so the next increment is a real change and gets emitted.
     */
    fun consumeBatteryTypeDropdownExpandRequest() {
        if (_batteryTypeDropdownExpandRequestToken.value != 0) {
            _batteryTypeDropdownExpandRequestToken.value = 0
        }
    }

    /**
     * Only hides the dialog. The shown flag stays set, so it will not reappear until the next
     * connection.
     */
    fun dismissBatterySetupGuideDialog() {
        _showBatterySetupGuideDialog.value = false
    }

    /**
     * Marking the guide completed blocks any further pop-up this connection, even if later packets
     * still say setup is required.
     */
    fun onBatterySetupSavedSuccessfully() {
        batteryGuideCompletedThisConnection = true
        _showBatterySetupGuideDialog.value = false
        Log.d("SolarControllerViewModel", "首次上电引导完成：已收到电池参数写入成功响应")
    }

    /**
     * Clears the same guide state as a disconnect, plus the local logs and history lists.
     * controllerData, statistics and the capacity meter are left as they are.
     */
    fun onFactoryResetCompleted() {
        // 恢复出厂后清空会话态
        batteryConfigReceivedTime = 0L
        batteryGuideShownThisConnection = false
        batteryGuideCompletedThisConnection = false
        _showBatterySetupGuideDialog.value = false
        // 同步清空本地日志与统计数据
        _logEvents.value = emptyList()
        _dailyRecords.value = emptyList()
        _monthlyRecords.value = emptyList()
        Log.d("SolarControllerViewModel", "恢复出厂完成：已重置本地会话状态，等待设备参数重新下发")
    }

    // 使用 SolarDataMapper 进行时间校准
    fun syncTimeDataFromBluetooth(bluetoothData: BluetoothSolarData) {
        // Updates only the systemTime section, leaving the rest of the snapshot alone, unlike
        // syncDataFromBluetooth.
        val currentSystemTime = _controllerData.value.systemTime
        val updatedSystemTime = SolarDataMapper.mapTimeData(bluetoothData, currentSystemTime)
        updateSystemTimeData(updatedSystemTime)
    }
    
    fun showSystemSettings() {
        _showSystemSettings.value = true
    }
    
    fun hideSystemSettings() {
        _showSystemSettings.value = false
    }

    // 蓝牙页面控制方法
    fun showBluetoothPage() {
        _showBluetoothPage.value = true
    }

    fun hideBluetoothPage() {
        _showBluetoothPage.value = false
    }

    // 调试页面控制方法
    fun showDebugPage() {
        _showDebugPage.value = true
    }

    fun hideDebugPage() {
        _showDebugPage.value = false
    }

    // 系统信息页面控制方法
    fun showSystemInfoPage() {
        _showSystemInfoPage.value = true
    }

    fun hideSystemInfoPage() {
        _showSystemInfoPage.value = false
    }

    // 清除设备上的所有日志
    fun clearLogs() {
        // The local list is emptied right away without waiting for a reply. With no repository
        // set, only the local list is cleared.
        repository?.sendCommand("\$LOG,CLEAR")
        // 本地清空日志列表
        _logEvents.value = emptyList()
    }

    // 从设备刷新日志
    fun refreshLogsFromDevice() {
        // 发送获取日志总数命令
        repository?.sendCommand("\$LOG,GET_COUNT")
    }
    
    // 解析日志数据响应
    fun parseLogDataResponse(data: String) {
        // Any exception while parsing is caught and logged, so one bad reply cannot crash the
        // caller. Text without the prefix is ignored silently.
        try {
            if (data.startsWith("\$LOG_DATA,")) {
                // Entries are separated by ';' and fields by ','. For example
                // "$LOG_DATA,5,1000,11,18250,1;" gives index 5, timestamp 1000, type 11, value
                // 18250 shown as "18.25V", and a valid time.
                val logDataStr = data.substring("\$LOG_DATA,".length).trim()
                val logEntries = logDataStr.split(";")
                
                val newLogs = mutableListOf<LogEvent>()
                for (entry in logEntries) {
                    // A trailing ';' leaves an empty last piece, which is skipped here.
                    if (entry.isBlank()) continue
                    
                    val parts = entry.split(",")

                    // 兼容新旧日志格式:
                    // 旧格式: index,timestamp,type,value
                    // 新格式: index,timestamp,type,value,time_valid
                    if (parts.size < 4) continue
                    
                    // If index, timestamp or type fails to parse, the whole entry is dropped.
                    val index = parts[0].toIntOrNull() ?: continue
                    val timestamp = parts[1].toLongOrNull() ?: continue
                    val type = parts[2].toIntOrNull() ?: continue

                    // 事件类型 1 不展示
                    if (type == 1) {
                        continue
                    }
                    
                    // 事件类型 6 不展示
                    if (type == 6) {
                        continue
                    }
                    
                    // An unparseable value falls back to 0, so the entry is still listed.
                    val valueScaled = parts[3].toIntOrNull() ?: 0

                    // Only a field that parses to exactly 1 counts as valid; "0", text or a
                    // missing fifth field all give false.
                    val timeValid = if (parts.size >= 5) {
                        // time_valid: 1=有效时间
                        parts[4].toIntOrNull() == 1
                    } else {
                        // 兼容旧日志格式（无time_valid字段）时，按无效时间处理
                        false
                    }
                    
                    // 根据事件类型格式化消息和值
                    val (message, valueStr) = translateLogEvent(type, valueScaled)
                    
                    // The raw type both picks the display text and maps to a LogEventType, so the
                    // two tables must be extended together.
                    newLogs.add(
                        LogEvent(
                            index = index,
                            timestamp = timestamp,
                            timeValid = timeValid,
                            type = mapEventTypeToLogEventType(type),
                            message = message,
                            value = valueStr
                        )
                    )
                }
                
                // 在追加前对现有日志+新日志进行去重，优先按设备侧 index 去重。
                val allLogs = (_logEvents.value + newLogs)
                // filter keeps an entry only when seen.add returns true, so the first occurrence
                // of a key wins. Existing logs come before new ones, so a stored index 5 is kept
                // and a re-fetched index 5 is dropped.
                val seen = HashSet<String>()
                val deduped = allLogs.filter { log ->
                    val key = if (log.index >= 0) {
                        "idx:${log.index}"
                    } else {
                        // index 无效时退化为内容键去重
                        "fallback:${log.timestamp}:${log.type}:${log.value}:${log.message}"
                    }
                    seen.add(key)
                }

                // UI 只展示最新 100 条
                // 排序规则：优先按时间（新→旧），时间相同则按 index（大→小）
                val sorted = deduped.sortedWith(
                    compareByDescending<LogEvent> { it.timestamp }
                        .thenByDescending { it.index }
                )
                // Trimming happens after sorting, so only the newest 100 survive. For example,
                // fetching 150 logs in pages of 10 ends with the 100 newest.
                _logEvents.value = sorted.take(100)
            }
        } catch (e: Exception) {
            // This tag differs from the one used elsewhere in the class, which matters when
            // filtering logcat.
            Log.e("SolarViewModel", "Failed to parse log data: ${e.message}")
        }
    }
    
    // 处理日志计数响应
    fun handleLogCountResponse(count: Int) {
        // A count of 0 or less sends nothing and keeps the current list.
        if (count > 0) {
            // 分页拉取日志
            _logEvents.value = emptyList()
            // Cancelling the previous job stops an older paging loop from interleaving requests
            // with this one.
            fetchLogsJob?.cancel()
            // viewModelScope cancels the loop when the ViewModel is cleared.
            fetchLogsJob = viewModelScope.launch {
                // Worked example for count 25: requests start at 0, 10 and 20, so three commands
                // are sent 250 ms apart. Replies are not awaited here; they come back through
                // parseLogDataResponse, and the delay is the only pacing.
                var startIndex = 0  // 从索引0开始
                val pageSize = 10
                while (startIndex < count) {
                    // With no repository set the loop still runs its delays but sends nothing.
                    repository?.sendCommand("\$LOG,GET_DATA,$startIndex")
                    // 翻到下一页
                    startIndex += pageSize
                    // 每页间隔 250ms
                    delay(250)
                }
            }
        }
    }
    
    // 翻译日志事件
    private fun translateLogEvent(type: Int, value: Int): Pair<String, String> {
        // Returns the message and a value text. Voltage-type values are millivolts divided by 1000
        // to two decimals, so 18250 becomes "18.25V". String.format uses the default locale, so
        // some locales print "18,25V". Temperatures are shown as raw integers with °C, and
        // unlisted types show the raw number.
        return when (type) {
            1 -> Pair("电池电量过低", String.format("%.2fV", value / 1000.0f))
            2 -> Pair("电池已充满", String.format("%d%%", value))
            3 -> Pair("开始充电", "")
            4 -> Pair("进入浮充维护", "")
            5 -> Pair("电压过高", String.format("%.2fV", value / 1000.0f))
            6 -> Pair("电压过低", String.format("%.2fV", value / 1000.0f))
            7 -> when (value) { // 系统事件
                1 -> Pair("开机", "")
                2 -> Pair("准备进入超低功耗待机", "")
                else -> Pair("系统事件", value.toString())
            }
            8 -> Pair("警报消息", value.toString())
            9 -> Pair("错误", value.toString())
            10 -> Pair("警告", value.toString())
            11 -> Pair("光伏板接入", String.format("%.2fV", value / 1000.0f)) // 电压*1000
            12 -> Pair("光伏板断开", String.format("%.2fV", value / 1000.0f)) // 电压*1000
            13 -> Pair("修改电池参数", getBatteryTypeName(value)) // 电池类型
            14 -> Pair("手动开启负载", "") // 手动开启负载
            15 -> Pair("手动关闭负载", "") // 手动关闭负载
            16 -> Pair("自动开启负载", String.format("%.2fV", value / 1000.0f)) // 自动开启负载
            17 -> Pair("自动关闭负载", String.format("%.2fV", value / 1000.0f)) // 自动关闭负载
            18 -> Pair("低压保护断开", String.format("%.2fV", value / 1000.0f)) // 低压保护断开
            19 -> Pair("低压保护恢复", String.format("%.2fV", value / 1000.0f)) // 低压保护恢复
            20 -> Pair("过热保护触发", "${value}°C") // 过热保护触发，温度
            21 -> Pair("过热保护恢复", "${value}°C") // 过热保护恢复，温度
            22 -> formatChargeStageTransitionWithRoute(value)
            else -> Pair("未知事件", value.toString())
        }
    }
    
    // 获取电池类型名称
    private fun getBatteryTypeName(type: Int): String {
        // Decodes the battery-type number carried by type-13 events. Unlisted numbers are shown
        // with the code itself in the text.
        return when (type) {
            0 -> "密封铅酸"
            1 -> "胶体"
            2 -> "锂电池"
            3 -> "开口铅酸"
            4 -> "磷酸铁锂"
            5 -> "自定义"
            6 -> "AGM"
            7 -> "钠离子"
            8 -> "LMFP"
            else -> "未知($type)"
        }
    }
    
    // 格式化系统运行时间
    private fun formatUptime(seconds: Long): String {
        // Worked example: 90061 s gives 1 day, 1 h, 1 min and 1 s. Minutes use seconds % 3600, so
        // they are right whether or not days are present.
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        // The shortest form that fits is used: 90061 prints with a day prefix then 01:01:01, 3661
        // prints "01:01:01", and 3599 prints "59:59".
        return when {
            days > 0 -> String.format("%d天%02d:%02d:%02d", days, hours, minutes, secs)
            hours > 0 -> String.format("%02d:%02d:%02d", hours, minutes, secs)
            else -> String.format("%02d:%02d", minutes, secs)
        }
    }
    
    // 映射事件类型到LogEventType
    private fun mapEventTypeToLogEventType(type: Int): LogEventType {
        // Types 7–10 and every unlisted type collapse to SYSTEM, so the UI can tell them apart
        // only by message.
        return when (type) {
            1 -> LogEventType.BATTERY_LOW
            2 -> LogEventType.BATTERY_FULL
            3 -> LogEventType.CHARGING_START
            4 -> LogEventType.CHARGING_COMPLETE
            5 -> LogEventType.OVERVOLTAGE
            6 -> LogEventType.UNDERVOLTAGE
            7 -> LogEventType.SYSTEM  // 系统事件
            8 -> LogEventType.SYSTEM  // 警报消息
            9 -> LogEventType.SYSTEM  // 错误
            10 -> LogEventType.SYSTEM // 警告
            11 -> LogEventType.SOLAR_CONNECTED
            12 -> LogEventType.SOLAR_DISCONNECTED
            13 -> LogEventType.BATTERY_PARAM_CHANGED
            14 -> LogEventType.LOAD_ON // 手动开启负载
            15 -> LogEventType.LOAD_OFF // 手动关闭负载
            16 -> LogEventType.AUTO_LOAD_ON // 自动开启负载
            17 -> LogEventType.AUTO_LOAD_OFF // 自动关闭负载
            18 -> LogEventType.LOW_VOLTAGE_PROTECTION_ON // 低压保护断开
            19 -> LogEventType.LOW_VOLTAGE_PROTECTION_OFF // 低压保护恢复
            20 -> LogEventType.OVERHEAT_PROTECTION_ON // 过热保护触发
            21 -> LogEventType.OVERHEAT_PROTECTION_OFF // 过热保护恢复
            22 -> LogEventType.CHARGE_STAGE_TRANSITION // 充电阶段转换
            else -> LogEventType.SYSTEM
        }
    }
    
    /**
     * 格式化充电阶段转换日志
     * value格式 (reason<<12)|(from<<8)|to
     * - reason 非 0：from/to 各取低 4 位，并附带路由原因
     * - reason 为 0：按旧格式 (from<<8)|to 解码，from/to 各取低 8 位
     */
    private fun formatChargeStageTransitionWithRoute(value: Int): Pair<String, String> {
        // Worked examples. 0x3123 gives reason 3, from 1 and to 3; because reason is non-zero,
        // bits 4–7 of to are ignored. 0x0102 gives reason 0, so the old layout decodes from 1 and
        // to 2.
        val reason = (value shr 12) and 0xF
        val hasNewFormat = reason != 0
        
        val fromStage = if (hasNewFormat) {
            (value shr 8) and 0xF
        } else {
            (value shr 8) and 0xFF
        }
        val toStage = if (hasNewFormat) {
            value and 0xF
        } else {
            value and 0xFF
        }
        
        // Stage numbers outside the known range are rendered as unknown with their number instead
        // of failing.
        val msg = "${getChargeStageDisplayName(fromStage)}->${getChargeStageDisplayName(toStage)}"
        // 仅新格式带路由原因
        val detail = if (hasNewFormat) {
            getChargeTransitionRouteLabelZh(reason)
        } else {
            ""
        }
        return Pair(msg, detail)
    }

    /** 路由原因的中文文案。 */
    private fun getChargeTransitionRouteLabelZh(route: Int): String {
        // reason is a 4-bit field and only non-zero values reach here, so codes 1–15 cover every
        // case. The empty fallback applies only to other callers' values.
        return when (route) {
            1 -> "负流满电"
            2 -> "电压收敛"
            3 -> "尾段超时"
            4 -> "恒压限时"
            5 -> "延时回恒流"
            6 -> "带载回恒流"
            7 -> "跌破返回压"
            8 -> "严重放电保护"
            9 -> "放电保护MPPT"
            10 -> "放电保护"
            11 -> "达快充压"
            12 -> "滞回进恒压"
            13 -> "电压降回充"
            14 -> "过压恢复浮充"
            15 -> "预充达标"
            else -> ""
        }
    }
    
    /**
     * 获取充电阶段显示名称
     */
    private fun getChargeStageDisplayName(state: Int): String {
        // Stage codes 0–5 have names; anything else shows its number.
        return when (state) {
            0 -> "预充"
            1 -> "恒流"
            2 -> "恒压"
            3 -> "浮充"
            4 -> "均衡"
            5 -> "保护"
            else -> "未知($state)"
        }
    }

    // 蓝牙控制方法
    fun updateBluetoothStatus(enabled: Boolean) {
        _isBluetoothEnabled.value = enabled
    }
    
    fun startScanning() {
        _isScanning.value = true
    }
    
    
    fun stopScanning() {
        _isScanning.value = false
    }


    
    // 控制器控制方法
    fun toggleLoad() {
        // The local copy flips before the command is sent, so the UI changes even when no
        // repository is set. Nothing here rolls it back if the device does not follow.
        val currentData = _controllerData.value
        val newLoadState = !currentData.load.isOn
        val updatedLoad = currentData.load.copy(isOn = newLoadState)
        // Two separate writes: collectors can briefly see load flipped with USB not yet updated.
        // updateUsbData re-reads the flow, so the load change survives the second write.
        updateLoadData(updatedLoad)
        
        // 同步更新USB状态（LOAD和USB联动）
        val updatedUsb = currentData.usb.copy(isOn = newLoadState)
        // USB follows the load state rather than being flipped on its own, so the two always end
        // up equal after this call.
        updateUsbData(updatedUsb)

        // 发送蓝牙命令控制真实硬件
        sendBluetoothCommand("LOAD_${if (newLoadState) "ON" else "OFF"}")
    }

    fun toggleUsb() {
        // Both aliases toggle the linked pair; there is no independent USB switch in this class.
        toggleLoad()
    }

    fun toggleLoadAndUsbLinked() {
        toggleLoad()
    }

    
    // 蓝牙命令发送
    private fun sendBluetoothCommand(command: String) {
        // Commands are dropped when no repository is set.
        repository?.sendCommand(command)
    }
    
    // 处理接收到的蓝牙数据
    fun processReceivedData(data: ByteArray) {
        viewModelScope.launch {
            parseAndUpdateData(data)
        }
    }
    
    private fun parseAndUpdateData(data: ByteArray) {
        // 这里可以添加具体的数据解析逻辑
    }
    
    // 更新统计数据
    fun updateStatistics(stats: StatisticsData) {
        _statistics.value = stats
    }
    

    

    
    // 清除实时数据
    fun clearRealtimeData() {
        // Clears only the realtime buffer; controllerData and the other history flows are
        // untouched.
        Log.d("SolarControllerViewModel", "用户请求清空REALTIME数据")
        
        // 清空实时数据管理器
        realtimeDataManager.clearData()
        
        Log.d("SolarControllerViewModel", "REALTIME数据清空完成")
    }
    
    // 生成模拟容量曲线数据
    fun generateSimulatedBatteryTestData() {
        // Builds a continuous curve: 20 discharge points at capacity 0 to 0.95, then 30 charge
        // points at 1.0 to 2.45. Each phase adds up to ±0.01 V of random noise. Capacity is not
        // reset between phases, so the x-axis keeps rising.
        val points = mutableListOf<VoltageCapacityPoint>()
        val dischargePoints = 20
        val chargePoints = 30
        var capacity = 0f
        val dischargeStep = 0.05f
        val chargeStep = 0.05f
        // 1. 放电过程：电压随容量递减
        for (i in 0 until dischargePoints) {
            // t runs from 0 to 1 across the phase. coerceAtLeast(1) avoids a division by zero if
            // the point count is ever set to 1.
            val t = i / (dischargePoints - 1).coerceAtLeast(1).toFloat()
            val voltage = 12.8f - 0.8f * t + (Math.random().toFloat() - 0.5f) * 0.02f // 12.8V~12.0V
            points.add(
                VoltageCapacityPoint(
                    capacity = capacity,
                    voltage = voltage,
                    phase = 0 // 放电
                )
            )
            capacity += dischargeStep
        }
        // 2. 充电过程：电压随容量递增
        val startVoltage = 12.0f
        val endVoltage = 14.4f
        for (i in 0 until chargePoints) {
            val t = i / (chargePoints - 1).coerceAtLeast(1).toFloat()
            // 先快后慢
            val u = 1 - (1 - t) * (1 - t)
            val voltage = startVoltage + (endVoltage - startVoltage) * u + (Math.random().toFloat() - 0.5f) * 0.02f
            points.add(
                VoltageCapacityPoint(
                    capacity = capacity,
                    voltage = voltage,
                    phase = 1 // 充电
                )
            )
            capacity += chargeStep
        }
        // 3. 更新到UI
        updateBatteryTestDataPoints(points)
        Log.d("SolarControllerViewModel", "已生成模拟容量曲线数据: ${points.size}点")
    }
    
    // 获取实时数据统计信息
    fun getRealtimeDataCount(): Int {
        // This and the next three getters delegate to realtimeDataManager and read its current
        // buffer without touching any flow here.
        return realtimeDataManager.getDataPointCount()
    }
    
    // 获取最新的实时数据
    fun getLatestRealtimeDataPoint(): RealtimeDataPoint? {
        return realtimeDataManager.getLatestDataPoint()
    }
    
    // 获取最近N个数据点
    fun getRecentRealtimeDataPoints(count: Int): List<RealtimeDataPoint> {
        return realtimeDataManager.getRecentDataPoints(count)
    }
    
    // 获取指定时间范围的数据点
    fun getRealtimeDataPointsInRange(startTime: Long, endTime: Long): List<RealtimeDataPoint> {
        return realtimeDataManager.getDataPointsInRange(startTime, endTime)
    }

    
    // 更新容量测试数据点
    fun updateBatteryTestDataPoints(points: List<VoltageCapacityPoint>) {
        Log.d("SolarControllerViewModel", "更新容量测试数据点: ${points.size}个点")
        _batteryTestDataPoints.value = points
    }
    
    // 清空容量测试数据点
    fun clearBatteryTestDataPoints() {
        Log.d("SolarControllerViewModel", "清空容量测试数据点")
        _batteryTestDataPoints.value = emptyList()
    }
    
    // 更新容量测试状态
    fun updateBatteryTestStatus(status: BatteryTestStatus) {
        // The state is upper-cased only for the comparisons, so "charging" matches; the stored
        // status keeps the caller's case.
        Log.d("SolarControllerViewModel", "更新容量测试状态: $status")
        
        // 保存有效数据用于异常时重整
        val state = status.state.uppercase()
        
        // Only DISCHARGING and CHARGING refresh the backup. Other states, such as a finished test,
        // are published as given and leave the backup alone.
        if (state == "DISCHARGING" || state == "CHARGING") {
            // 有效状态，保存备用
            if (state == "DISCHARGING") _lastValidBatteryTestData.value = status
            if (state == "CHARGING") _lastValidBatteryTestData.value = status
        }
        
        // IDLE状态 + 全0数据 = 异常，重整为上次数据
        if (state == "IDLE" && status.currentAh == 0f && status.measuredCapacityAh == 0f && _lastValidBatteryTestData.value != null) {
            _batteryTestStatus.value = _lastValidBatteryTestData.value!!.copy(state = "IDLE")
        } else {
            _batteryTestStatus.value = status
        }
    }
    
    // 清除电池测试数据
    fun clearBatteryTestData() {
        Log.d("SolarControllerViewModel", "清除容量测试数据")
        // Clearing the backup also stops the IDLE fill-in until a new DISCHARGING or CHARGING
        // status arrives.
        _lastValidBatteryTestData.value = null
        _batteryTestStatus.value = BatteryTestStatus()
    }
    
    // 更新MPPT测试状态
    fun updateMpptTestStatus(status: MpptTestStatus) {
        Log.d("SolarControllerViewModel", "更新MPPT测试状态: $status")
        _mpptTestStatus.value = status
    }
    
    // 更新容量计量数据
    fun updateCapacityMeterData(data: CapacityMeterData) {
        Log.d("SolarControllerViewModel", "更新容量计量数据: $data")
        _capacityMeterData.value = data
    }
    
    // 更新统计数据有效性状态
    fun updateStatsValidityUiState(state: StatsValidityUiState) {
        Log.d("SolarControllerViewModel", "更新统计有效性状态: $state")
        // Replaces the whole state, time-sync fields included, unlike clearStatisticsUiState,
        // which keeps them.
        _statsValidityUiState.value = state
    }

    fun blockHistoryStatsForUnsyncedTime() {
        // Keeps the stored invalid amounts; only the two flags change.
        _statsValidityUiState.value = _statsValidityUiState.value.copy(
            isTimeValidForStats = false,
            historyBlockedByUnsyncedTime = true
        )
    }

    fun resetStatsValidityForConnection() {
        // Returns every field to the defaults of StatsValidityUiState.
        _statsValidityUiState.value = StatsValidityUiState()
    }
    
    // 清空统计数据UI状态
    fun clearStatisticsUiState() {
        // 保留当前的时间同步状态
        val currentState = _statsValidityUiState.value
        
        // 清空统计数据
        _capacityMeterData.value = CapacityMeterData()
        // Clears the meter and the history lists. The validity state keeps its time-sync fields:
        // the unsynced amounts are reset, and the history block is recomputed from isTimeValidForStats.
        _dailyRecords.value = emptyList()
        _monthlyRecords.value = emptyList()
        
        // 保留时间同步状态，只重置其他统计相关状态
        _statsValidityUiState.value = currentState.copy(
            invalidGenerationWh = 0f,
            invalidConsumptionWh = 0f,
            hasInvalidTimeData = false,
            historyBlockedByUnsyncedTime = !currentState.isTimeValidForStats // 清空统计时，如果时间未同步则保持未同步状态
        )
    }
    
    // 更新电压历史点
    fun updateVoltHistoryPoints(points: List<VoltHistoryPoint>) {
        _voltHistoryPoints.value = points
    }
    
    // 清空电压历史点
    fun clearVoltHistoryPoints() {
        _voltHistoryPoints.value = emptyList()
    }
    
    // 更新7天统计数据
    fun updateDailyRecords(records: List<DailyStatRecord>) {
        Log.d("SolarControllerViewModel", "更新7天统计数据: ${records.size}条")
        _dailyRecords.value = records
    }
    
    // 更新12个月统计数据
    fun updateMonthlyRecords(records: List<MonthlyStatRecord>) {
        Log.d("SolarControllerViewModel", "更新12月统计数据: ${records.size}条")
        _monthlyRecords.value = records
    }
    
    /**
     * 模拟近 7 天统计数据（用于无硬件调试）
     */
    fun simulateDaily7Data() {
        // Anchors to local midnight today, so every record starts on a day boundary.
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        
        val records = mutableListOf<DailyStatRecord>()
        // Counting 7 down to 1 produces days −7 to −1, oldest first, with today excluded. Adding a
        // negative DAY_OF_YEAR rolls correctly across month and year ends.
        for (i in 7 downTo 1) {
            val recordCal = cal.clone() as java.util.Calendar
            recordCal.add(java.util.Calendar.DAY_OF_YEAR, -i)
            
            // Converted to epoch seconds, the unit stored in the records.
            val ts = recordCal.timeInMillis / 1000
            // Values rise day by day: the oldest day (i = 7) gives 186–206 Wh and yesterday (i =
            // 1) gives 342–362 Wh. The Int range random is inclusive at both ends.
            val chargeWh = 160.0f + ((8 - i) * 26.0f) + (0..20).random()
            val dischargeWh = 120.0f + ((8 - i) * 18.0f) + (0..16).random()
            // Voltages move in 0.1 V steps: a maximum of 13.1–13.9 V and a minimum of 11.4–12.0 V.
            val maxVolt = 13.1f + (0..8).random() / 10.0f
            val minVolt = 11.4f + (0..6).random() / 10.0f
            val maxChargePower = 45.0f + (0..35).random()
            val maxDischargePower = 35.0f + (0..28).random()
            
            records.add(
                DailyStatRecord(
                    timestamp = ts,
                    batteryMaxVoltage = maxVolt,
                    batteryMinVoltage = minVolt,
                    generationWh = chargeWh,
                    consumptionWh = dischargeWh,
                    batteryMaxChargePower = maxChargePower,
                    batteryMaxDischargePower = maxDischargePower
                )
            )
        }
        
        _dailyRecords.value = records
        Log.d("SolarControllerViewModel", "已生成模拟7天历史数据: ${records.size}条")
    }
    
    /**
     * 模拟近 12 个月统计数据（用于无硬件调试）
     */
    fun simulateMonthly12Data() {
        val cal = java.util.Calendar.getInstance()
        // Anchoring to day 1 means the MONTH subtraction below never clamps to a shorter month.
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        
        val records = mutableListOf<MonthlyStatRecord>()
        // Months −12 to −1, oldest first, with the current month excluded.
        for (i in 12 downTo 1) {
            val recordCal = cal.clone() as java.util.Calendar
            recordCal.add(java.util.Calendar.MONTH, -i)
            
            val monthStartTs = recordCal.timeInMillis / 1000
            // For example, i = 12 gives 4460–4680 Wh and i = 1 gives 7320–7540 Wh, an upward trend
            // across the year.
            val chargeWh = 4200.0f + ((13 - i) * 260.0f) + (0..220).random()
            val dischargeWh = 3100.0f + ((13 - i) * 180.0f) + (0..180).random()
            val maxVolt = 13.3f + (0..6).random() / 10.0f
            val minVolt = 11.1f + (0..7).random() / 10.0f
            val maxChargePower = 120.0f + (0..60).random()
            val maxDischargePower = 85.0f + (0..45).random()
            
            records.add(
                MonthlyStatRecord(
                    timestamp = monthStartTs,
                    batteryMaxVoltage = maxVolt,
                    batteryMinVoltage = minVolt,
                    generationWh = chargeWh,
                    consumptionWh = dischargeWh,
                    batteryMaxChargePower = maxChargePower,
                    batteryMaxDischargePower = maxDischargePower
                )
            )
        }
        
        _monthlyRecords.value = records
        Log.d("SolarControllerViewModel", "已生成模拟12月历史数据: ${records.size}条")
    }

}
