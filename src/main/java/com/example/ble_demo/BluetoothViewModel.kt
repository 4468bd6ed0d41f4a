/*
 * Exposes a BluetoothManager's state flows to the UI, forwards user actions to it, and adds device
 * filtering and a quick-connect routine on top. Most methods are plain pass-throughs, and the ones
 * wrapped in viewModelScope.launch run the manager call in a coroutine that ends when the view
 * model is cleared. filteredDevices recomputes whenever the discovered list, the target name or
 * the show-others flag changes. quickAutoConnect scans, picks a device, connects, polls
 * connectionState every 500 ms and publishes progress through quickConnectStatus. Two one-shot UI
 * signals, a factory-reset counter and an equalization message, are filled by manager callbacks
 * registered in init and emptied by the consume methods.
 */
package com.example.ble_demo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.FilteredDeviceList
import com.example.ble_demo.ble.PwmScanState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 蓝牙界面的ViewModel
 * 
 * 封装BluetoothManager的状态与操作，并提供设备过滤和快速连接功能
 */
class BluetoothViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * The manager is created by and belongs to this view model; onCleared disconnects it.
     */
    val bluetoothManager = BluetoothManager(application)
    
    // 连接状态
    val connectionState: StateFlow<ConnectionState> = bluetoothManager.connectionState
    
    // 设备列表
    val discoveredDevices: StateFlow<List<BleDevice>> = bluetoothManager.discoveredDevices
    val connectedDeviceName: StateFlow<String> = bluetoothManager.connectedDeviceName
    val connectedDeviceAddress: StateFlow<String> = bluetoothManager.connectedDeviceAddress
    
    // 接收数据
    val receivedData: StateFlow<List<String>> = bluetoothManager.receivedData
    val asciiData: StateFlow<List<String>> = bluetoothManager.asciiData
    val logMessages: StateFlow<List<String>> = bluetoothManager.logMessages
    
    // 解析后的串口数据
    val solarData: StateFlow<BluetoothSolarData> = bluetoothManager.solarData
    val pwmScanState: StateFlow<PwmScanState> = bluetoothManager.pwmScanState
    val isProtocolRecordPaused: StateFlow<Boolean> = bluetoothManager.isProtocolRecordPaused
    val isAutoReadEnabled: StateFlow<Boolean> = bluetoothManager.isAutoReadEnabled
    val autoSyncTimeOnConnect: StateFlow<Boolean> = bluetoothManager.autoSyncTimeOnConnect
    
    // MPPT参数自动读取状态
    val isMpptAutoReadEnabled: StateFlow<Boolean> = bluetoothManager.isMpptAutoReadEnabled
    
    // 电容测试自动读取状态
    val isCapTestAutoReadEnabled: StateFlow<Boolean> = bluetoothManager.isCapTestAutoReadEnabled
    
    // 过滤后的设备列表
    private val _targetDeviceName = MutableStateFlow("BSC")
    /**
     * Defaults to "BSC" and only feeds filteredDevices; quickAutoConnect matches the literal "BSC"
     * instead, so changing this name does not change which devices quick connect picks.
     */
    val targetDeviceName: StateFlow<String> = _targetDeviceName
    
    private val _showOtherDevices = MutableStateFlow(false)
    /**
     * Only copied into FilteredDeviceList for the UI; it does not change which devices end up in
     * either list.
     */
    val showOtherDevices: StateFlow<Boolean> = _showOtherDevices
    
    // 预定义的设备型号
    private val supportedModels = BleConstants.TARGET_DEVICE_NAMES
    
    // 快速连接状态
    private val _quickConnectStatus = MutableStateFlow<QuickConnectStatus>(QuickConnectStatus.Idle)
    val quickConnectStatus: StateFlow<QuickConnectStatus> = _quickConnectStatus
    
    // 快速连接协程Job
    private var quickConnectJob: Job? = null

    /**
     * Counts factory resets not yet acknowledged, so a value above zero means a reconnect notice
     * is pending; two resets before a consume leave it at 2.
     */
    private val _factoryResetReconnectNoticeToken = MutableStateFlow(0)
    val factoryResetReconnectNoticeToken: StateFlow<Int> = _factoryResetReconnectNoticeToken

    // 均充操作结果消息（供UI弹窗显示）
    private val _equalizationMessage = MutableStateFlow<String?>(null)
    /**
     * Null means there is no pending message to show.
     */
    val equalizationMessage: StateFlow<String?> = _equalizationMessage
    
    // 过滤后的设备列表
    val filteredDevices: StateFlow<FilteredDeviceList> = combine(
        discoveredDevices,
        _targetDeviceName,
        _showOtherDevices
    ) { devices, targetName, showOthers ->
        val targetDevices = devices.filter { device ->
            device.name.contains(targetName, ignoreCase = true) ||
            supportedModels.any { model ->
                device.name.equals(model, ignoreCase = true)
            }
        }.sortedByDescending { it.rssi }
        
        // A device goes here only when its name lacks targetName, so one matched in the target
        // list purely by an exact supported-model name shows up in both lists. Both lists are
        // sorted strongest first, so RSSI -40 comes before -70. Through stateIn the combine stays
        // active for 5 seconds after the last collector leaves, and until the first value arrives
        // collectors get the empty initial list.
        val otherDevices = devices.filter { device ->
            !device.name.contains(targetName, ignoreCase = true)
        }.sortedByDescending { it.rssi }
        
        // totalDevicesCount counts every discovered device, including those in neither list.
        FilteredDeviceList(
            targetDevices = targetDevices,
            otherDevices = otherDevices,
            showOtherDevices = showOthers,
            totalDevicesCount = devices.size
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = FilteredDeviceList(emptyList(), emptyList(), false, 0)
    )
    
    /**
     * Registering here means the callbacks are in place before any method of this view model can
     * start a connection.
     */
    init {
        // On factory reset the link is dropped first, and the counter is raised so the UI can ask
        // the user to reconnect.
        bluetoothManager.setOnFactoryResetCompleted {
            disconnect()
            _factoryResetReconnectNoticeToken.value += 1
        }
        // The result flag is ignored, so the message is shown for success and failure alike.
        bluetoothManager.setEqualizationResultCallback { _, message ->
            _equalizationMessage.value = message
        }
    }

    // ========== 基础功能方法 ==========
    
    fun isBluetoothEnabled(): Boolean = bluetoothManager.isBluetoothEnabled()
    
    fun hasRequiredPermissions(): Boolean = bluetoothManager.hasRequiredPermissions()
    
    fun getRequiredPermissions(): Array<String> = bluetoothManager.getRequiredPermissions()
    
    fun checkPermissionStatus(): String = bluetoothManager.checkPermissionStatus()
    
    /**
     * launch returns at once, so the scan is still starting when this method returns; the outcome
     * shows up in discoveredDevices.
     */
    fun startScan() {
        viewModelScope.launch {
            bluetoothManager.startScan()
        }
    }
    
    /**
     * Called directly rather than in a coroutine, so it runs before this method returns.
     */
    fun stopScan() {
        bluetoothManager.stopScan()
    }
    
    /**
     * Progress and the final result come through connectionState, not through a return value.
     */
    fun connectToDevice(device: BleDevice) {
        viewModelScope.launch {
            bluetoothManager.connectToDevice(device)
        }
    }
    
    fun disconnect() {
        bluetoothManager.disconnect()
    }
    
    fun sendCommand(command: String) {
        viewModelScope.launch {
            bluetoothManager.sendCommand(command)
        }
    }
    
    fun clearLogs() {
        bluetoothManager.clearLogs()
    }
    
    fun toggleProtocolRecordPause() {
        bluetoothManager.toggleProtocolRecordPause()
    }
    
    fun refreshData() {
        bluetoothManager.refreshData()
    }

    fun testFrameLength(length: Int, onResult: (Boolean, Int, Int, Long) -> Unit) {
        bluetoothManager.testFrameLength(length, onResult)
    }

    fun readAdc5(onResult: (String) -> Unit) {
        bluetoothManager.readAdc5(onResult)
    }

    fun readCalXy10(onResult: (String) -> Unit) {
        bluetoothManager.readCalXy10(onResult)
    }

    fun triggerPwmScan() {
        bluetoothManager.triggerPwmScan()
    }

    fun setFixedPwm(dutyPercent: Int) {
        bluetoothManager.setFixedPwm(dutyPercent)
    }

    fun clearFixedPwm() {
        bluetoothManager.clearFixedPwm()
    }

    fun startEqualization() {
        bluetoothManager.startEqualization()
    }

    fun stopEqualization() {
        bluetoothManager.stopEqualization()
    }
    
    /**
     * 请求版本信息
     */
    fun requestVersionInfo() {
        viewModelScope.launch {
            // The backslash stops Kotlin from reading $GET as a string template, so the text sent
            // is $GET,VERSION.
            bluetoothManager.sendAsciiCommand("\$GET,VERSION")
        }
    }
    
    
    /**
     * 切换显示其他设备
     */
    fun toggleOtherDevices() {
        // Behaves exactly like toggleShowOtherDevices; both flip the same flag.
        _showOtherDevices.value = !_showOtherDevices.value
    }
    
    /**
     * 获取充电状态描述
     */
    fun getChargeStateDescription(state: String) = 
        bluetoothManager.getChargeStateDescription(state)
    
    /**
     * 获取电池类型描述
     */
    fun getBatteryTypeDescription(type: Int) = 
        bluetoothManager.getBatteryTypeDescription(type)
    
    /**
     * 模拟BSC协议数据（用于测试）
     */
    fun simulateProtocolData() {
        bluetoothManager.simulateProtocolData()
    }
    
    /**
     * 启动自动读取数据功能
     */
    fun enableAutoRead() {
        bluetoothManager.enableAutoRead()
    }
    
    /**
     * 停止自动读取数据功能  
     */
    fun disableAutoRead() {
        bluetoothManager.disableAutoRead()
    }
    
    /**
     * 切换自动读取状态
     */
    fun toggleAutoRead() {
        bluetoothManager.toggleAutoRead()
    }

    /**
     * 配置连接成功后是否自动同步手机时间
     */
    fun setAutoSyncTimeOnConnect(enabled: Boolean) {
        bluetoothManager.setAutoSyncTimeOnConnect(enabled)
    }
    
    /**
     * 启动MPPT参数自动读取功能
     */
    fun enableMpptAutoRead() {
        bluetoothManager.enableMpptAutoRead()
    }
    
    /**
     * 停止MPPT参数自动读取功能
     */
    fun disableMpptAutoRead() {
        bluetoothManager.disableMpptAutoRead()
    }
    
    /**
     * 切换MPPT参数自动读取状态
     */
    fun toggleMpptAutoRead() {
        bluetoothManager.toggleMpptAutoRead()
    }
    
    /**
     * 启动电容测试自动读取功能
     */
    fun enableCapTestAutoRead() {
        bluetoothManager.enableCapTestAutoRead()
    }
    
    /**
     * 停止电容测试自动读取功能
     */
    fun disableCapTestAutoRead() {
        bluetoothManager.disableCapTestAutoRead()
    }
    
    fun toggleCapTestAutoRead() {
        bluetoothManager.toggleCapTestAutoRead()
    }
    
    // ========== Getter/Setter方法 ==========
    
    fun updateTargetDeviceName(name: String) {
        // With an empty name, contains("") is true for every device, so every discovered device
        // lands in the target list and none in the other list.
        _targetDeviceName.value = name
    }
    
    fun toggleShowOtherDevices() {
        _showOtherDevices.value = !_showOtherDevices.value
    }
    
    fun setShowOtherDevices(show: Boolean) {
        _showOtherDevices.value = show
    }
    
    fun consumeFactoryResetReconnectNotice() {
        // Resets to zero rather than decrementing, so a single consume clears all pending notices.
        _factoryResetReconnectNoticeToken.value = 0
    }

    /**
     * Setting null also keeps the same message from being shown a second time.
     */
    fun consumeEqualizationMessage() {
        _equalizationMessage.value = null
    }
    
    /**
     * 快速连接到上次使用的设备，找不到时连接信号最好的目标设备
     */
    fun quickAutoConnect() {
        // 检查是否已连接或正在连接
        val currentState = connectionState.value
        // This early Failed status is never put back to Idle here; it stays until the next status
        // change.
        if (currentState == ConnectionState.CONNECTING || currentState == ConnectionState.CONNECTED) {
            _quickConnectStatus.value = QuickConnectStatus.Failed("设备已连接或正在连接中")
            return
        }
        
        // 取消之前的任务
        quickConnectJob?.cancel()
        
        // Only one quick-connect job is tracked, and a new call replaces the cancelled previous
        // one.
        quickConnectJob = viewModelScope.launch {
            try {
                // 步骤1：扫描指定设备
                _quickConnectStatus.value = QuickConnectStatus.Scanning
                
                // Null when no address was stored, and then only the name-based pick below is
                // used.
                val lastAddress = bluetoothManager.getLastConnectedAddress()
                var targetDevice: BleDevice? = null
                
                // 启动扫描
                bluetoothManager.startScan()
                
                // 等待最多10秒寻找设备
                var scanTime = 0L
                // The loop counts only its own delays, so with a period of 10000 ms it checks at
                // most 20 times, at 500, 1000 … 10000 ms.
                val maxScanTime = BleConstants.SCAN_PERIOD
                
                // The loop ends at the first check that yields a device, so an early match cuts
                // the scan short.
                while (scanTime < maxScanTime && targetDevice == null) {
                    delay(500) // 每500ms检查一次
                    scanTime += 500
                    
                    val devices = discoveredDevices.value
                    if (devices.isNotEmpty()) {
                        // 优先找到上次连接的设备
                        targetDevice = if (lastAddress != null) {
                            // A device with the stored address wins regardless of its signal
                            // strength.
                            devices.find { it.address == lastAddress }
                        } else null
                        
                        // 如果没找到上次的设备，找RSSI最好的目标设备
                        if (targetDevice == null) {
                            // Matching uses the fixed "BSC" text plus exact supported-model names,
                            // not targetDeviceName.
                            val targetDevices = devices.filter { device ->
                                device.name.contains("BSC", ignoreCase = true) ||
                                supportedModels.any { model ->
                                    device.name.equals(model, ignoreCase = true)
                                }
                            }
                            // Picks the strongest signal, so -55 beats -80. It gives null when
                            // nothing matches, and the loop then keeps polling.
                            targetDevice = targetDevices.maxByOrNull { it.rssi }
                        }
                    }
                }
                
                // 停止扫描
                bluetoothManager.stopScan()
                
                // targetDevice is a local var, so it smart-casts to non-null inside this branch.
                if (targetDevice != null) {
                    // 找到设备，开始连接
                    _quickConnectStatus.value = QuickConnectStatus.Connecting(targetDevice.name, targetDevice.address)
                    
                    // Called inside the coroutine, so the polling below starts only after this
                    // call returns.
                    bluetoothManager.connectToDevice(targetDevice)
                    
                    // 等待15秒
                    var connectTime = 0L
                    // 15000 ms at 500 ms per check allows up to 30 polls, the first one 500 ms
                    // after connecting starts.
                    val connectTimeout = 15000L // 15秒
                    
                    while (connectTime < connectTimeout) {
                        delay(500) // 每500ms检查一次
                        connectTime += 500
                        
                        // Only the value seen at each poll counts, so a state that is still
                        // DISCONNECTED at a poll ends the attempt as a failure.
                        val state = connectionState.value
                        when (state) {
                            ConnectionState.CONNECTED -> {
                                _quickConnectStatus.value = QuickConnectStatus.Connected(targetDevice.name, targetDevice.address)
                                // The success status is shown for 2 seconds, and return@launch
                                // skips the shared reset at the end of the block.
                                delay(2000)
                                _quickConnectStatus.value = QuickConnectStatus.Idle
                                return@launch
                            }
                            // A DISCONNECTED state at any poll ends the attempt at once instead of
                            // waiting out the timeout.
                            ConnectionState.DISCONNECTED -> {
                                _quickConnectStatus.value = QuickConnectStatus.Failed("连接失败")
                                delay(2000)
                                _quickConnectStatus.value = QuickConnectStatus.Idle
                                return@launch
                            }
                            else -> {
                                // 继续等待
                                continue
                            }
                        }
                    }
                    
                    // 超时
                    _quickConnectStatus.value = QuickConnectStatus.Failed("连接超时")
                } else {
                    // The message tells whether a remembered device was also searched for.
                    _quickConnectStatus.value = QuickConnectStatus.Failed(
                        if (lastAddress != null) "未找到上次设备或目标设备" else "未找到目标设备"
                    )
                }
                
                // 2秒后清除状态
                delay(2000)
                // Runs after a timeout or when no device was found, returning the status to Idle 2
                // seconds after Failed was set.
                _quickConnectStatus.value = QuickConnectStatus.Idle
                
            } catch (e: Exception) {
                // Cancellation from quickConnectJob?.cancel() or onCleared arrives as a
                // CancellationException, which is an Exception, so this block also runs for a
                // cancelled job. Its delay then throws again.
                bluetoothManager.stopScan()
                _quickConnectStatus.value = QuickConnectStatus.Failed("错误: ${e.message}")
                
                // 2秒后清除错误状态
                delay(2000)
                _quickConnectStatus.value = QuickConnectStatus.Idle
            }
        }
    }
    
    /**
     * The quick-connect job is cancelled before disconnecting, so its polling does not go on
     * reading a link that is being torn down.
     */
    override fun onCleared() {
        super.onCleared()
        quickConnectJob?.cancel()
        bluetoothManager.disconnect()
    }
}
