package com.example.ble_demo.ble

import android.os.Handler
import android.os.Looper
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import kotlinx.coroutines.flow.MutableStateFlow

class BleProtocolParser(
    private val solarData: MutableStateFlow<BluetoothSolarData>,
    private val logFn: (String) -> Unit,
    private val sendCommandFn: (String) -> Unit
) {
    var solarViewModel: SolarControllerViewModel? = null
    var onLoadProtectionError: ((LoadProtectionType) -> Unit)? = null
    var onAlertMessage: ((String, String, String) -> Unit)? = null

    var onLogCountReceived: ((Int) -> Unit)? = null
    var onLogDataReceived: ((String) -> Unit)? = null
    var onActiveVoltageDetected: ((SystemVoltage) -> Unit)? = null

    var onTimeCalibrationStatusUpdated: ((SystemTimeData) -> Unit)? = null
    var onTimezoneSyncAcknowledged: (() -> Unit)? = null
    var onTimestampSyncAcknowledged: (() -> Unit)? = null
    var onTimeCalibrationStatusFailed: ((String) -> Unit)? = null

    var onPwmScanStarted: (() -> Unit)? = null
    var onPwmScanSample: ((PwmScanSample) -> Unit)? = null
    var onPwmScanDone: ((Int, Float, Float) -> Unit)? = null

    var onEqualizationResult: ((Boolean, String) -> Unit)? = null

    var onProductModelDetected: ((String) -> Unit)? = null
    var onFactoryResetCompleted: (() -> Unit)? = null
    
    var onGetDateTimeNotReady: (() -> Unit)? = null

    var frameTestCallback: ((Boolean, Int, Int, Long) -> Unit)? = null
    var frameTestStartTime = 0L
    var frameTestSendLength = 0

    var onAdc5Received: ((String) -> Unit)? = null
    var onCalXy10Received: ((String) -> Unit)? = null

    var currentCapTestState = "IDLE"
    private val tempBatteryTestDataPoints = mutableListOf<VoltageCapacityPoint>()
    private val tempVoltHistoryPoints = mutableListOf<VoltHistoryPoint>()
    private var voltHistoryExpectedPages = -1
    private var voltHistoryTimeValid = false

    private var pendingStatsRefreshAfterTimeSync = false
    /**
     * Delayed sends run on the main thread, whatever thread the parser is called from.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One refresh pass. ENERGY goes first, DAILY7 at +150 ms and MONTHLY12 at +350 ms, so the
     * three queries never leave in the same instant.
     */
    private val delayedStatsRefreshAfterTimeSync = Runnable {
        log("时间同步后的延迟兜底刷新触发，重新拉取 ENERGY/DAILY7/MONTHLY12")
        sendCommandFn("\$QUERY,ENERGY")
        handler.postDelayed({ sendCommandFn("\$QUERY,DAILY7") }, 150)
        handler.postDelayed({ sendCommandFn("\$QUERY,MONTHLY12") }, 350)
    }

    /**
     * ENERGY is sent at once. The full pass follows 1200 ms later, giving about 1.2 s, 1.35 s and
     * 1.55 s after the call.
     */
    private fun schedulePostTimeSyncStatsRefresh(source: String) {
        pendingStatsRefreshAfterTimeSync = true
        // Removing first keeps repeated syncs to one pending pass; the newest call restarts the
        // 1200 ms wait.
        handler.removeCallbacks(delayedStatsRefreshAfterTimeSync)
        sendCommandFn("\$QUERY,ENERGY")
        handler.postDelayed(delayedStatsRefreshAfterTimeSync, 1200)
        log("[$source] 时间同步成功后主动刷新能量统计，等待有效时间状态后继续刷新历史统计")
    }

    /**
     * Clears the pending flag and cancels a pass still waiting out its 1200 ms.
     */
    fun resetConnectionSessionState() {
        pendingStatsRefreshAfterTimeSync = false
        handler.removeCallbacks(delayedStatsRefreshAfterTimeSync)
    }

    private fun log(message: String) {
        logFn(message)
    }

}
