/*
 * Scans for named BLE devices, connects to one over GATT and exchanges newline-terminated text
 * commands and replies with it. A connection runs in a fixed order: connectToDevice, then the
 * connected callback asks for a larger MTU, then services are discovered, then the notify
 * descriptor is written, and onReady finally marks the link CONNECTED, sends the first queries and
 * starts the polling loops. Outgoing commands are cut into MTU-sized chunks and written one at a
 * time through writeQueue. Incoming notifications are joined in lineBuffer and handed to the
 * parser line by line. GATT callbacks, timeouts and loops all run through one main-thread handler,
 * and onLinkLost is the single path that tears the link down and resets this shared state.
 */
package com.example.ble_demo

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.SystemVoltage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 蓝牙管理器：扫描、GATT 连接、命令收发，并把收到的每一行交给唯一的 BleProtocolParser。
 *
 * 命令以 "\r\n" 结尾按链路大小分包排队写入 WRITE 特征；NOTIFY 特征的通知按行重组。
 * CONNECTED 表示通知已开启、可以发送命令。所有 GATT 回调都转到主线程处理。
 */
@SuppressLint("MissingPermission")
class BluetoothManager(private val context: Context) {

    /**
     * Scan results, GATT callbacks, scan stop, the connect and disconnect timeouts, debug timeouts
     * and polling loops all run through this handler, so they never run concurrently with each
     * other.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds two values: the last connected address and the auto time-sync switch, both written
     * with apply().
     */
    private val prefs = context.getSharedPreferences(BleConstants.PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Looks up the system service on every access, so it is null on hardware without a Bluetooth
     * manager or adapter, and every caller uses safe calls.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)?.adapter

    /**
     * Goes DISCONNECTED → CONNECTING → CONNECTED, and DISCONNECTING during disconnect(); only
     * onLinkLost sets it back to DISCONNECTED.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState
    /**
     * Named devices from the current scan, sorted with RssiDescendingComparator after every
     * change; startScan empties it.
     */
    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDevice>> = _discoveredDevices
    private val _connectedDeviceName = MutableStateFlow("")
    val connectedDeviceName: StateFlow<String> = _connectedDeviceName
    private val _connectedDeviceAddress = MutableStateFlow("")
    val connectedDeviceAddress: StateFlow<String> = _connectedDeviceAddress
    /**
     * Raw notification text exactly as it arrived, one entry per notification and not split into
     * lines, each with a millisecond timestamp; like the other logs it keeps the last MAX_ENTRIES
     * entries.
     */
    private val _receivedData = MutableStateFlow<List<String>>(emptyList())
    val receivedData: StateFlow<List<String>> = _receivedData
    /**
     * Sent commands (→) and reassembled received lines (←); nothing is added while recording is
     * paused.
     */
    private val _asciiData = MutableStateFlow<List<String>>(emptyList())
    val asciiData: StateFlow<List<String>> = _asciiData
    /**
     * Debug log shown in the UI; log() also writes each message to Logcat.
     */
    private val _logMessages = MutableStateFlow<List<String>>(emptyList())
    val logMessages: StateFlow<List<String>> = _logMessages
    /**
     * Shared with the parser, which writes the parsed values into it; in this class only the two
     * config-received flags are reset directly.
     */
    private val _solarData = MutableStateFlow(BluetoothSolarData())
    val solarData: StateFlow<BluetoothSolarData> = _solarData
    /**
     * Replaced with a fresh running state when a scan starts, grows by one sample per parser
     * sample event, and gets the best values when the scan is done.
     */
    private val _pwmScanState = MutableStateFlow(PwmScanState())
    val pwmScanState: StateFlow<PwmScanState> = _pwmScanState
    /**
     * Gates only record(); raw data and log messages keep flowing while paused.
     */
    private val _isProtocolRecordPaused = MutableStateFlow(false)
    val isProtocolRecordPaused: StateFlow<Boolean> = _isProtocolRecordPaused
    // 连接后每1秒自动查询实时数据（默认开启）
    private val _isAutoReadEnabled = MutableStateFlow(true)
    val isAutoReadEnabled: StateFlow<Boolean> = _isAutoReadEnabled
    /**
     * Read from preferences once, defaulting to true; setAutoSyncTimeOnConnect keeps the flow and
     * the stored value in step.
     */
    private val _autoSyncTimeOnConnect = MutableStateFlow(prefs.getBoolean(BleConstants.KEY_AUTO_SYNC_TIME_ON_CONNECT, true))
    val autoSyncTimeOnConnect: StateFlow<Boolean> = _autoSyncTimeOnConnect
    /**
     * Off by default; while it is on, the MPPT query is sent every second.
     */
    private val _isMpptAutoReadEnabled = MutableStateFlow(false)
    val isMpptAutoReadEnabled: StateFlow<Boolean> = _isMpptAutoReadEnabled
    /**
     * Off by default; while it is on, the capacity-test status is polled every 10 s.
     */
    private val _isCapTestAutoReadEnabled = MutableStateFlow(false)
    val isCapTestAutoReadEnabled: StateFlow<Boolean> = _isCapTestAutoReadEnabled

    /**
     * The parser gets the solar-data flow to fill, log() for its messages and sendCommand so it
     * can send follow-up commands itself.
     */
    private val parser = BleProtocolParser(_solarData, ::log, ::sendCommand)
    private var solarViewModel: SolarControllerViewModel? = null
    private var factoryResetCallback: (() -> Unit)? = null
    private var equalizationCallback: ((Boolean, String) -> Unit)? = null

    // 连接与传输状态（只在主线程访问）
    private var gatt: BluetoothGatt? = null
    /**
     * Set once the service, write characteristic and notify descriptor are found; sendCommand
     * refuses to send while it is null.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Payload bytes per GATT write: 20 until a successful MTU exchange sets it to mtu − 3;
     * onLinkLost puts it back to 20.
     */
    private var chunkSize = 20
    /**
     * FIFO of chunks still to be written; onLinkLost and a failed write start both empty it.
     */
    private val writeQueue = ArrayDeque<ByteArray>()
    /**
     * True from the start of a write until its onCharacteristicWrite, so that only one write is
     * outstanding at a time.
     */
    private var writeBusy = false
    /**
     * Holds received text up to the next "\n"; one line can span several notifications, and one
     * notification can hold several lines.
     */
    private val lineBuffer = StringBuilder()
    /**
     * Guards stopScan and drops scan results that are delivered after the scan has stopped.
     */
    private var scanning = false
    /**
     * Last time each address was added or had its RSSI changed; used to throttle list updates.
     */
    private val rssiUpdateTimes = mutableMapOf<String, Long>()
    /**
     * Timeout runnables of debug requests that have not been answered yet; each one removes itself
     * when it finishes.
     */
    private val pendingTimeouts = mutableListOf<Runnable>()

    /**
     * Posted for SCAN_PERIOD by startScan; stopScan removes it.
     */
    private val stopScanRunnable = Runnable { stopScan() }
    /**
     * Covers the whole sequence from connectGatt to onReady, including MTU, discovery and the
     * descriptor write; onReady and onLinkLost remove it.
     */
    private val connectTimeout = Runnable { log("连接超时"); onLinkLost() }
    /**
     * Ends the link if the disconnected callback does not arrive within DISCONNECT_TIMEOUT_MS.
     */
    private val disconnectTimeout = Runnable { onLinkLost() }
    /**
     * Sends the realtime query every 1000 ms while auto-read is on and the link is CONNECTED.
     */
    private val realtimeLoop = autoReadLoop(1000, _isAutoReadEnabled, "\$QUERY,REALTIME")
    private val mpptLoop = autoReadLoop(1000, _isMpptAutoReadEnabled, "\$QUERY,MPPT")
    // also polls, with the switch off, while a test runs
    private val capTestLoop = autoReadLoop(10000, _isCapTestAutoReadEnabled, "\$CAPTEST,STATUS", parser::isCapTestRunning)

    // UI 设置的回调直接交给解析器
    var onLoadProtectionError: ((LoadProtectionType) -> Unit)?
        get() = parser.onLoadProtectionError
        set(value) { parser.onLoadProtectionError = value }
    var onAlertMessage: ((String, String, String) -> Unit)?
        get() = parser.onAlertMessage
        set(value) { parser.onAlertMessage = value }
    var onLogCountReceived: ((Int) -> Unit)?
        get() = parser.onLogCountReceived
        set(value) { parser.onLogCountReceived = value }
    var onLogDataReceived: ((String) -> Unit)?
        get() = parser.onLogDataReceived
        set(value) { parser.onLogDataReceived = value }
    var onActiveVoltageDetected: ((SystemVoltage) -> Unit)?
        get() = parser.onActiveVoltageDetected
        set(value) { parser.onActiveVoltageDetected = value }

    /**
     * Connects parser events to this class's flows and callbacks. Time sync runs as a chain:
     * syncTime sends SET_TZ, the time-zone acknowledgment sends SET_TIME, the timestamp
     * acknowledgment sends GET,DATETIME, and a not-ready answer starts the chain again when
     * auto-sync is on.
     */
    init {
        // Replaces the whole state, so samples and best values from an earlier scan are dropped.
        parser.onPwmScanStarted = { _pwmScanState.value = PwmScanState(isRunning = true) }
        parser.onPwmScanSample = { s -> _pwmScanState.update { it.copy(samples = it.samples + s) } }
        parser.onPwmScanDone = { pwm, bp, sp ->
            _pwmScanState.update { it.copy(isRunning = false, bestPwm = pwm, bestBatteryPower = bp, bestSolarPower = sp) }
        }
        parser.onEqualizationResult = { ok, message -> equalizationCallback?.invoke(ok, message) }
        parser.onFactoryResetCompleted = {
            solarViewModel?.onFactoryResetCompleted()
            factoryResetCallback?.invoke()
        }
        // Sends the current Unix time in whole seconds; integer division truncates, so 123456789
        // ms is sent as 123456.
        parser.onTimezoneSyncAcknowledged = { sendCommand("\$CFG,SET_TIME:${System.currentTimeMillis() / 1000}") }
        parser.onTimestampSyncAcknowledged = { sendCommand("\$GET,DATETIME") }
        // When auto-sync is off, the not-ready answer is only logged and the device time stays
        // unset.
        parser.onGetDateTimeNotReady = {
            log("设备时间未就绪")
            if (_autoSyncTimeOnConnect.value) syncTime()
        }
        parser.onTimeCalibrationStatusUpdated = { solarViewModel?.updateSystemTimeData(it) }
        parser.onTimeCalibrationStatusFailed = { log("读取时间校准状态失败: $it") }
        parser.onProductModelDetected = { log("设备型号: $it") }
        // Cancels any pending status poll and runs it now; because the loop also runs while
        // parser.isCapTestRunning(), polling starts even with the cap-test switch off.
        parser.onCapTestStarted = { handler.removeCallbacks(capTestLoop); capTestLoop.run() }
    }

    // ========== 权限与适配器 ==========

    fun getRequiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later use the runtime scan and connect permissions; older versions
            // need the legacy pair plus fine location for scanning.
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun isGranted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * True only when every permission for this API level is granted; an empty array would count as
     * granted.
     */
    fun hasRequiredPermissions(): Boolean = getRequiredPermissions().all(::isGranted)

    /**
     * Builds one line per permission from the part after the last dot, for example
     * "BLUETOOTH_SCAN: 已授权", then adds the Bluetooth on/off line, logs the text and returns it.
     */
    fun checkPermissionStatus(): String {
        val status = getRequiredPermissions().joinToString("\n") {
            "${it.substringAfterLast('.')}: ${if (isGranted(it)) "已授权" else "未授权"}"
        } + "\n蓝牙: ${if (isBluetoothEnabled()) "已开启" else "未开启"}"
        log("权限状态:\n$status")
        return status
    }

    /**
     * A SecurityException when reading the adapter state counts as "off".
     */
    fun isBluetoothEnabled(): Boolean = try {
        adapter?.isEnabled == true
    } catch (e: SecurityException) {
        false
    }

    // ========== 扫描 ==========

    private val scanCallback = object : ScanCallback() {
        // Scan results arrive off the main thread; posting them keeps the device list and scanning
        // flag on the handler.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { onScanResultReceived(result) }
        }

        // Clearing the flag makes later results be ignored; the pending stop runnable still fires
        // but finds nothing to stop.
        override fun onScanFailed(errorCode: Int) {
            handler.post { log("扫描失败: $errorCode"); scanning = false }
        }
    }

    /**
     * Returns with only a log message when permissions are missing, Bluetooth is off or no LE
     * scanner exists.
     */
    fun startScan() {
        if (!hasRequiredPermissions() || !isBluetoothEnabled()) {
            log("无法扫描：缺少蓝牙权限或蓝牙未开启")
            return
        }
        // log() returns Unit, so this logs the reason and leaves the method when there is no
        // scanner.
        val scanner = adapter?.bluetoothLeScanner ?: return log("无法扫描：BLE 扫描器不可用")
        // Stops a running scan and its pending auto-stop before the list and throttle times are
        // cleared.
        stopScan()
        _discoveredDevices.value = emptyList()
        rssiUpdateTimes.clear()
        try {
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // Set before starting, so results posted by the scanner pass the check in
            // onScanResultReceived.
            scanning = true
            scanner.startScan(null, settings, scanCallback)
            // Scans end on their own after SCAN_PERIOD unless stopScan runs first.
            handler.postDelayed(stopScanRunnable, BleConstants.SCAN_PERIOD)
            log("开始扫描")
        } catch (e: SecurityException) {
            scanning = false
            log("扫描被拒绝: ${e.message}")
        }
    }

    /**
     * Can be called at any time: the pending auto-stop is always removed, and the scanner is only
     * told to stop while a scan is running.
     */
    fun stopScan() {
        handler.removeCallbacks(stopScanRunnable)
        if (!scanning) return
        scanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            log("停止扫描被拒绝: ${e.message}")
        }
        log("扫描已停止")
    }

    // 只收有名字的设备；已知设备的 RSSI 按间隔和阈值更新；列表按信号强度排序
    private fun onScanResultReceived(result: ScanResult) {
        // Results already posted before stopScan are dropped here.
        if (!scanning) return
        // Uses the device name and falls back to the name in the scan record; a SecurityException
        // counts as no name.
        val name = try { result.device.name } catch (e: SecurityException) { null }
            ?: result.scanRecord?.deviceName
        if (name.isNullOrBlank()) return
        val address = result.device.address
        val now = SystemClock.elapsedRealtime()
        val devices = _discoveredDevices.value.toMutableList()
        val index = devices.indexOfFirst { it.address == address }
        // A new address is added. A known one is changed only when RSSI_UPDATE_INTERVAL has passed
        // since its last change and its RSSI moved by at least RSSI_UPDATE_THRESHOLD (stored −70
        // and new −64 differ by 6). Otherwise the method returns without publishing a new list.
        if (index < 0) {
            devices += BleDevice(name, address, result.rssi, result.device)
        } else if (now - (rssiUpdateTimes[address] ?: 0L) >= BleConstants.RSSI_UPDATE_INTERVAL &&
            abs(devices[index].rssi - result.rssi) >= BleConstants.RSSI_UPDATE_THRESHOLD
        ) {
            devices[index] = devices[index].copy(rssi = result.rssi)
        } else {
            return
        }
        // Reached only on an add or an accepted update, which restarts that address's throttle
        // interval.
        rssiUpdateTimes[address] = now
        _discoveredDevices.value = devices.sortedWith(RssiDescendingComparator())
    }

    // ========== 连接 ==========

    fun connectToDevice(device: BleDevice) {
        // Stops scanning and tears down any existing link first; onLinkLost clears the name and
        // address, so they must be set after it.
        stopScan()
        if (gatt != null) onLinkLost()
        // The UI sees CONNECTING until onReady or onLinkLost.
        _connectionState.value = ConnectionState.CONNECTING
        _connectedDeviceName.value = device.name
        _connectedDeviceAddress.value = device.address
        log("正在连接 ${device.name} (${device.address})")
        // If onReady is not reached within CONNECT_TIMEOUT_MS, the attempt is abandoned through
        // onLinkLost.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
        gatt = try {
            // Direct connection (autoConnect false) over the LE transport; the result is stored at
            // once so that onGatt accepts its callbacks.
            device.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            log("连接被拒绝: ${e.message}")
            null
        }
        // A null handle, from the call itself or from a SecurityException, resets at once to
        // DISCONNECTED.
        if (gatt == null) onLinkLost()
    }

    /**
     * Without a handle, only a stuck non-DISCONNECTED state is reset. With one, polling stops and
     * a disconnect is requested, and the final cleanup happens in onConnectionStateChange or in
     * disconnectTimeout.
     */
    fun disconnect() {
        val g = gatt
        if (g == null) {
            if (_connectionState.value != ConnectionState.DISCONNECTED) onLinkLost()
            return
        }
        _connectionState.value = ConnectionState.DISCONNECTING
        log("正在断开连接")
        stopAutoReadLoops()
        try {
            g.disconnect()
        } catch (e: SecurityException) {
            log("断开被拒绝: ${e.message}")
        }
        // 收不到断开回调时强制结束
        handler.postDelayed(disconnectTimeout, DISCONNECT_TIMEOUT_MS)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // Success with STATE_CONNECTED asks for a larger MTU; if that request cannot be started,
        // discovery starts right away with 20-byte chunks. Any failure status or a disconnected
        // state ends the link.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = onGatt(g) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                log("已连接，协商MTU")
                if (!g.requestMtu(REQUESTED_MTU)) discoverServices(g)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                log("连接已断开 (status=$status)")
                onLinkLost()
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = onGatt(g) {
            // 3 bytes of each ATT packet are header, so an MTU of 247 gives 244-byte chunks; after
            // a failed exchange the previous size stays and discovery goes on anyway.
            if (status == BluetoothGatt.GATT_SUCCESS) chunkSize = mtu - 3
            discoverServices(g)
        }

        // Needs the service, the write characteristic and the notify characteristic with its CCC
        // descriptor, then turns notifications on locally and writes the descriptor. Any missing
        // piece or false result disconnects. The state stays CONNECTING until the descriptor write
        // is confirmed.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = onGatt(g) {
            val service = g.getService(BleConstants.SERVICE_UUID)
            val write = service?.getCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID)
            val notify = service?.getCharacteristic(BleConstants.NOTIFY_CHARACTERISTIC_UUID)
            val ccc = notify?.getDescriptor(CCC_DESCRIPTOR_UUID)
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || ccc == null ||
                !g.setCharacteristicNotification(notify, true) ||
                !g.writeDescriptorCompat(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            ) {
                log("未找到设备服务或无法开启通知")
                disconnect()
                return@onGatt
            }
            writeCharacteristic = write
        }

        // Success of this descriptor write is what moves the link to CONNECTED through onReady.
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = onGatt(g) {
            if (status == BluetoothGatt.GATT_SUCCESS) onReady() else {
                log("开启通知失败 (status=$status)")
                disconnect()
            }
        }

        // A failed write is only logged and its chunk is not sent again; clearing the busy flag
        // lets the next queued chunk go out.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = onGatt(g) {
            if (status != BluetoothGatt.GATT_SUCCESS) log("写入失败 (status=$status)")
            writeBusy = false
            writeNext()
        }

        // Notifications from other characteristics are ignored; the bytes are handled later on the
        // main thread.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (c.uuid == BleConstants.NOTIFY_CHARACTERISTIC_UUID) onGatt(g) { onBytes(value) }
        }

        @Deprecated("API < 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Older Android versions: the characteristic's current value is copied before the
            // hand-off, because the bytes are read later on the main thread; a null value is
            // ignored.
            onCharacteristicChanged(g, c, c.value?.copyOf() ?: return)
        }
    }

    // GATT 回调来自 binder 线程：转到主线程，并丢弃已关闭连接的回调
    private fun onGatt(g: BluetoothGatt, block: () -> Unit) {
        // Identity check against the current handle: callbacks from a handle that onLinkLost
        // closed, or that a new connection replaced, are dropped.
        handler.post { if (g === gatt) block() }
    }

    /**
     * If discovery cannot be started, the link is disconnected instead of waiting for the connect
     * timeout.
     */
    private fun discoverServices(g: BluetoothGatt) {
        if (!g.discoverServices()) {
            log("服务发现失败")
            disconnect()
        }
    }

    /**
     * The state must be CONNECTED before the queries below, since sendCommand drops anything sent
     * earlier. The address is saved and the parser's per-connection state is reset before the
     * first reply can arrive.
     */
    private fun onReady() {
        handler.removeCallbacks(connectTimeout)
        _connectionState.value = ConnectionState.CONNECTED
        prefs.edit().putString(BleConstants.KEY_LAST_CONNECTED_ADDRESS, _connectedDeviceAddress.value).apply()
        log("连接就绪: ${_connectedDeviceName.value}")
        parser.resetConnectionSessionState()
        solarViewModel?.updateConnectionStatus(true)
        // 连接后的初始查询
        sendCommand("\$GET,VERSION")
        sendCommand("\$CFG,GET_BAT")
        sendCommand("\$CFG,GET_LOAD")
        // With auto-sync on, the time-sync chain ends in GET,DATETIME by itself; otherwise the
        // device time is read directly.
        if (_autoSyncTimeOnConnect.value) syncTime() else sendCommand("\$GET,DATETIME")
        sendCommand("\$QUERY,VOLT48H")
        sendCommand("\$QUERY,ENERGY")
        // removeCallbacks before post keeps each loop scheduled at most once; each loop sends only
        // when its own condition holds.
        listOf(realtimeLoop, mpptLoop, capTestLoop).forEach { handler.removeCallbacks(it); handler.post(it) }
    }

    // 先同步时区，确认后由解析器回调继续同步时间戳
    private fun syncTime() {
        // Offset from UTC at the current instant, daylight saving included, in whole minutes:
        // UTC+8 is 28 800 000 ms → 480, and UTC−3:30 → −210.
        val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        sendCommand("\$CFG,SET_TZ:$offsetMinutes")
    }

    // 连接失败、断开或超时后的统一清理
    private fun onLinkLost() {
        // Cancels both timeouts and polling, closes the handle and clears it so onGatt drops its
        // late callbacks, and resets the queue, busy flag, line buffer and chunk size. It then
        // publishes DISCONNECTED, resets the parser and tells the view model. Last, it runs each
        // pending debug timeout over a copy of the list, because each one removes itself while it
        // runs.
        handler.removeCallbacks(connectTimeout)
        handler.removeCallbacks(disconnectTimeout)
        stopAutoReadLoops()
        try {
            gatt?.close()
        } catch (e: SecurityException) {
            log("关闭连接被拒绝: ${e.message}")
        }
        gatt = null
        writeCharacteristic = null
        writeQueue.clear()
        writeBusy = false
        lineBuffer.clear()
        chunkSize = 20
        _connectionState.value = ConnectionState.DISCONNECTED
        _connectedDeviceName.value = ""
        _connectedDeviceAddress.value = ""
        parser.resetConnectionSessionState()
        solarViewModel?.updateConnectionStatus(false)
        // 未完成的调试请求立即以超时结束
        pendingTimeouts.toList().forEach { handler.removeCallbacks(it); it.run() }
    }

    /**
     * Null until a connection has reached onReady at least once.
     */
    fun getLastConnectedAddress(): String? = prefs.getString(BleConstants.KEY_LAST_CONNECTED_ADDRESS, null)

    /**
     * The parser gets the same view model so its updates and this class's connection status reach
     * one place.
     */
    fun setSolarViewModel(solarViewModel: SolarControllerViewModel) {
        this.solarViewModel = solarViewModel
        parser.solarViewModel = solarViewModel
    }

    fun setOnFactoryResetCompleted(callback: () -> Unit) {
        factoryResetCallback = callback
    }

    fun setEqualizationResultCallback(callback: (Boolean, String) -> Unit) {
        equalizationCallback = callback
    }

    // ========== 收发 ==========

    fun sendCommand(command: String) {
        // Calls from other threads are re-posted, so the queue, chunking and write state change
        // only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { sendCommand(command) }
            return
        }
        // Commands sent while not CONNECTED are logged and dropped, not queued for later.
        if (_connectionState.value != ConnectionState.CONNECTED || writeCharacteristic == null) {
            log("未连接，命令未发送: $command")
            return
        }
        record("→", command)
        // Appends CRLF and encodes as UTF-8, then cuts into chunkSize pieces: a 30-byte command
        // with 20-byte chunks becomes 20 + 10, and with 244-byte chunks one write.
        val bytes = (command + "\r\n").toByteArray()
        for (start in bytes.indices step chunkSize) {
            writeQueue.addLast(bytes.copyOfRange(start, minOf(start + chunkSize, bytes.size)))
        }
        writeNext()
    }

    /**
     * Same as sendCommand; every command here is ASCII text.
     */
    fun sendAsciiCommand(command: String) = sendCommand(command)

    // 一次只进行一个 GATT 写操作，收到写回调后再写下一包
    private fun writeNext() {
        // Does nothing while a write is outstanding, when there is no link or when the queue is
        // empty; onCharacteristicWrite calls it again.
        if (writeBusy) return
        val g = gatt ?: return
        val c = writeCharacteristic ?: return
        val chunk = writeQueue.removeFirstOrNull() ?: return
        writeBusy = true
        // When the write cannot be started, all queued chunks are dropped, including the rest of
        // partly sent commands, and the busy flag is cleared so the next sendCommand can start.
        if (!g.writeCharacteristicCompat(c, chunk)) {
            log("写入失败，丢弃待发数据")
            writeQueue.clear()
            writeBusy = false
        }
    }

    private fun onBytes(bytes: ByteArray) {
        // Each notification is decoded on its own, added to the raw log, then appended to the line
        // buffer.
        val text = String(bytes, Charsets.UTF_8)
        _receivedData.update { (it + "[${System.currentTimeMillis()}] $text").takeLast(MAX_ENTRIES) }
        lineBuffer.append(text)
        // Takes out every complete line, trims it (which drops the "\r" before "\n") and skips
        // blank lines; text after the last "\n" stays. For example, "$A,1\r\n$B" parses "$A,1" and
        // keeps "$B".
        while (true) {
            val end = lineBuffer.indexOf("\n")
            if (end < 0) break
            val line = lineBuffer.substring(0, end).trim()
            lineBuffer.delete(0, end + 1)
            if (line.isNotEmpty()) onLine(line)
        }
    }

    /**
     * Shared by real notifications and simulateProtocolData: the line is recorded and then parsed.
     */
    private fun onLine(line: String) {
        record("←", line)
        parser.parseLine(line)
    }

    /**
     * Both directions go through here, so pausing stops both.
     */
    private fun record(direction: String, text: String) {
        if (_isProtocolRecordPaused.value) return
        _asciiData.update { (it + "$direction [${System.currentTimeMillis()}] $text").takeLast(MAX_ENTRIES) }
    }

    /**
     * A new formatter on each call gives local wall-clock time such as "14:03:07.250".
     */
    private fun log(message: String) {
        Log.d(BleConstants.TAG, message)
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        _logMessages.update { (it + "[$time] $message").takeLast(MAX_ENTRIES) }
    }

    /**
     * Empties the three text logs only; device list, solar data and PWM scan state are kept.
     */
    fun clearLogs() {
        _logMessages.value = emptyList()
        _asciiData.value = emptyList()
        _receivedData.value = emptyList()
    }

    fun toggleProtocolRecordPause() {
        _isProtocolRecordPaused.update { !it }
    }

    // ========== 查询与配置命令 ==========

    fun refreshData() = sendCommand("\$QUERY,REALTIME")
    fun queryEnergyData() = sendCommand("\$QUERY,ENERGY")
    fun queryDaily7Data() = sendCommand("\$QUERY,DAILY7")
    fun queryMonthly12Data() = sendCommand("\$QUERY,MONTHLY12")
    fun queryVolt48H() = sendCommand("\$QUERY,VOLT48H")
    fun clearVolt48H() = sendCommand("\$CFG,CLEAR_VOLT48H")
    fun triggerDailyArchive() = sendCommand("\$CFG,TRIGGER_DAILY_ARCHIVE")
    fun triggerHourlySnapshot() = sendCommand("\$CFG,TRIGGER_HOURLY_SNAPSHOT")
    fun triggerMonthlyArchive() = sendCommand("\$CFG,TRIGGER_MONTHLY_ARCHIVE")
    fun clearStatistics() = sendCommand("\$CFG,CLEAR_STATS")
    fun startEqualization() = sendCommand("\$EQ,START")
    fun stopEqualization() = sendCommand("\$EQ,STOP")
    fun setFixedPwm(dutyPercent: Int) = sendCommand("\$DEBUG,FIXED_PWM,$dutyPercent")
    fun clearFixedPwm() = sendCommand("\$DEBUG,FIXED_PWM,OFF")

    /**
     * Marks the scan running before sending, so the UI reacts before the parser's start event,
     * which resets the state again.
     */
    fun triggerPwmScan() {
        _pwmScanState.value = PwmScanState(isRunning = true)
        sendCommand("\$DEBUG,PWM_SCAN")
    }

    /**
     * Lets the UI wait for the next $CFG_BAT reply by clearing the flag first; the next line does
     * the same for the load config.
     */
    fun resetBatteryConfigReceivedFlag() = _solarData.update { it.copy(batteryConfigReceived = false) }
    fun resetLoadConfigReceivedFlag() = _solarData.update { it.copy(loadConfigReceived = false) }
    fun clearCapTestPoints() = parser.clearCapTestPoints()

    fun getChargeStateDescription(state: String): String = BleConstants.getChargeStateDescription(state)
    fun getBatteryTypeDescription(type: Int): String = BleConstants.getBatteryTypeDescription(type)

    // ========== 调试请求（无应答时以错误回调） ==========

    fun testFrameLength(length: Int, onResult: (Boolean, Int, Int, Long) -> Unit) {
        // Prefix of 18 characters; sendCommand later adds CRLF, which is not counted in the
        // length.
        val prefix = "\$DEBUG,FRAME_TEST,"
        // Pads with digits so the frame is exactly length characters once length reaches the
        // prefix size: 30 gives 12 digits "012345678901". Anything up to 18 sends the bare prefix,
        // and length/10+1 repeats always give enough digits.
        val frame = prefix + "0123456789".repeat(length / 10 + 1).take((length - prefix.length).coerceAtLeast(0))
        // Monotonic start time, used only for the elapsed time that the timeout reports.
        val start = SystemClock.elapsedRealtime()
        // On timeout the caller gets failure, the frame length as sent, 0 received and the elapsed
        // ms.
        val finish = awaitReply({ parser.frameTestCallback = null }) {
            onResult(false, frame.length, 0, SystemClock.elapsedRealtime() - start)
        }
        // The parser gets the expected length and a wall-clock start time to build its own result.
        parser.frameTestSendLength = frame.length
        parser.frameTestStartTime = System.currentTimeMillis()
        // Wrapping the answer in finish makes a reply after the timeout do nothing and unhooks the
        // parser callback.
        parser.frameTestCallback = { ok, sent, received, ms -> finish { onResult(ok, sent, received, ms) } }
        sendCommand(frame)
    }

    fun readAdc5(onResult: (String) -> Unit) {
        // Times out with "ERR:timeout"; the reply text is passed on as received.
        val finish = awaitReply({ parser.onAdc5Received = null }) { onResult("ERR:timeout") }
        parser.onAdc5Received = { reply -> finish { onResult(reply) } }
        sendCommand("\$DEBUG,ADC5")
    }

    fun readCalXy10(onResult: (String) -> Unit) {
        // Same pattern as readAdc5, for the CALXY10 debug reply.
        val finish = awaitReply({ parser.onCalXy10Received = null }) { onResult("ERR:timeout") }
        parser.onCalXy10Received = { reply -> finish { onResult(reply) } }
        sendCommand("\$DEBUG,CALXY10")
    }

    /**
     * Arms a timeout for one debug request. The returned function runs the answer once, unless the
     * timeout (or a lost link) has already called [onTimeout]; [clear] unhooks the parser callback.
     */
    private fun awaitReply(clear: () -> Unit, onTimeout: () -> Unit): (() -> Unit) -> Unit {
        // Shared by the timeout and the reply so that only the first of them gets through.
        var done = false
        // lateinit because finish must refer to the timeout before the runnable is built.
        lateinit var timeout: Runnable
        val finish = { answer: () -> Unit ->
            if (!done) {
                done = true
                handler.removeCallbacks(timeout)
                pendingTimeouts.remove(timeout)
                clear()
                answer()
            }
        }
        // Fires after DEBUG_TIMEOUT_MS unless finish ran first; onLinkLost can also run it early.
        timeout = Runnable {
            log("调试请求无应答")
            finish(onTimeout)
        }
        // Registered so that onLinkLost can end the request at once when the link drops.
        pendingTimeouts += timeout
        handler.postDelayed(timeout, DEBUG_TIMEOUT_MS)
        return finish
    }

    // ========== 自动读取 ==========

    private fun autoReadLoop(periodMs: Long, enabled: StateFlow<Boolean>, command: String, alsoWhile: () -> Boolean = { false }) = object : Runnable {
        // Each run sends once and schedules the next run. When the link is not CONNECTED or
        // neither condition holds, the loop stops rescheduling itself and only a new run() or post
        // restarts it.
        override fun run() {
            if (_connectionState.value == ConnectionState.CONNECTED && (enabled.value || alsoWhile())) {
                sendCommand(command)
                handler.postDelayed(this, periodMs)
            }
        }
    }

    /**
     * Saves the flag and cancels any pending run; enabling then runs the loop once, which sends at
     * once, while disabling only cancels.
     */
    private fun setLoop(flag: MutableStateFlow<Boolean>, loop: Runnable, enabled: Boolean) {
        flag.value = enabled
        handler.removeCallbacks(loop)
        if (enabled) loop.run()
    }

    /**
     * Leaves the flags alone, so onReady restarts exactly the loops that were enabled.
     */
    private fun stopAutoReadLoops() = listOf(realtimeLoop, mpptLoop, capTestLoop).forEach(handler::removeCallbacks)

    fun enableAutoRead() = setLoop(_isAutoReadEnabled, realtimeLoop, true)
    fun disableAutoRead() = setLoop(_isAutoReadEnabled, realtimeLoop, false)
    fun toggleAutoRead() = setLoop(_isAutoReadEnabled, realtimeLoop, !_isAutoReadEnabled.value)
    fun enableMpptAutoRead() = setLoop(_isMpptAutoReadEnabled, mpptLoop, true)
    fun disableMpptAutoRead() = setLoop(_isMpptAutoReadEnabled, mpptLoop, false)
    fun toggleMpptAutoRead() = setLoop(_isMpptAutoReadEnabled, mpptLoop, !_isMpptAutoReadEnabled.value)
    fun enableCapTestAutoRead() = setLoop(_isCapTestAutoReadEnabled, capTestLoop, true)
    fun disableCapTestAutoRead() = setLoop(_isCapTestAutoReadEnabled, capTestLoop, false)
    fun toggleCapTestAutoRead() = setLoop(_isCapTestAutoReadEnabled, capTestLoop, !_isCapTestAutoReadEnabled.value)

    /**
     * The new value applies at the next onReady; it does not start a sync now.
     */
    fun setAutoSyncTimeOnConnect(enabled: Boolean) {
        _autoSyncTimeOnConnect.value = enabled
        prefs.edit().putBoolean(BleConstants.KEY_AUTO_SYNC_TIME_ON_CONNECT, enabled).apply()
    }

    /**
     * 模拟BSC协议数据（用于测试）：把一组示例应答行送入解析器，不需要连接。
     */
    fun simulateProtocolData() {
        // Sends each sample line through onLine, so it is recorded and parsed just like a received
        // line.
        listOf(
            "\$REALTIME,BV=12.84,BI=3.20,BP=41.1,SOC=78,CS=BULK,BS=NORMAL,PV=18.60,PI=2.30,PP=42.8,PS=OK," +
                "LV=12.80,LI=0.50,LP=6.4,LS=ON,T=31.5,PWM=64,PF=200Hz,EFF=96.0,CHG=1,PROT=NONE,EQ=IDLE,USB=ON",
            "\$CFG_BAT,TYPE=4,SV=A,AV=A12,DV=12,NV=12.8,FCV=14.4,ABS=120,FRV=13.2,FLV=13.6,BSV=13.0,FULL=14.4," +
                "LVD=11.2,LVR=12.6,OVR=14.5,OVP=15.0,EQV=0,EQT=0,EQP=0,TC=0,SSD=3,PTC=0.2,MCC=0,SETUP=0",
            "\$CFG_LOAD,AS=0,M=1,P=1,LD=11.2V,LR=12.6V,LDL=5000ms,US=10.8V,OT=30.0A,OD=1000ms,HT=80C,HR=70C," +
                "AO=12.6V,AF=11.8V,AD=3000ms,TE=0,SEGS=0:1800:480:0:2000:240:0:0600:120:0:1200:60",
            "\$VERSION,MODEL=BSC201M,ID=0001,HW=1.0,SW=1.0.0,ADC=1",
            "\$MPPT,ALG=P&O,ST=RUNNING,DIR=INC,OSC=0,STB=95,EFF=96.0,GAIN=5.2,PWM=64,TYPE=LOAD_AWARE,MODE=SOLAR," +
                "LP=41.5,CP=42.8,SP=42.6,LPWM=63,DT=1000,RUN=1"
        ).forEach(::onLine)
    }

    private companion object {
        /**
         * The standard Bluetooth Client Characteristic Configuration descriptor, which is written
         * to turn notifications on.
         */
        val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Only requested; the size actually used comes from onMtuChanged.
         */
        const val REQUESTED_MTU = 247
        /**
         * Limit for the whole connect sequence up to onReady.
         */
        const val CONNECT_TIMEOUT_MS = 15000L
        /**
         * How long disconnect() waits for the disconnected callback before forcing cleanup.
         */
        const val DISCONNECT_TIMEOUT_MS = 2000L
        /**
         * How long a debug request waits for its reply.
         */
        const val DEBUG_TIMEOUT_MS = 5000L
        /**
         * Each text log keeps only this many newest entries.
         */
        const val MAX_ENTRIES = 500
    }
}
