package com.example.ble_demo.ble

import android.os.Handler
import android.os.Looper
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.MaxPowerPoint
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import java.util.Calendar
import kotlin.math.abs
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


    // ==================== 参数解析辅助方法 ====================

    /**
     * 通用键值对解析方法
     */
    fun parseKeyValuePairs(paramString: String): Map<String, String> {
        val params = mutableMapOf<String, String>()

        try {
            // An empty string skips parsing and returns an empty map. Pairs without '=' are
            // dropped.
            if (paramString.isNotEmpty()) {
                paramString.split(',').forEach { pair ->
                    if (pair.contains('=')) {
                        // With limit = 2 a value may itself contain '=', e.g. "K=a=b" gives key
                        // "K" and value "a=b". A repeated key keeps its last value.
                        val (key, value) = pair.split('=', limit = 2)
                        params[key.trim()] = value.trim()
                    }
                }
                log("解析到 ${params.size} 个参数: ${params.keys}")
            }
        } catch (e: Exception) {
            log("解析键值对时出错: ${e.message}")
        }

        return params
    }

    /**
     * 解析电池类型
     */
    fun parseBatteryType(typeStr: String): Int {
        return try {
            // Accepts a bare number like "3" or the first parenthesised digits like "xx(3)".
            // Anything else yields 0.
            typeStr.toIntOrNull() ?: 
            Regex("""\((\d+)\)""").find(typeStr)?.groupValues?.get(1)?.toIntOrNull() ?: 
            0
        } catch (e: Exception) {
            log("解析电池类型失败: $typeStr, 使用默认值0")
            0
        }
    }
    /**
     * 扩展激活电压名称
     */
    fun expandActiveVoltage(shortStr: String): String {
        // This match is exact and case-sensitive, with no trimming.
        return when (shortStr) {
            "A" -> "Auto"
            "12" -> "12V"
            "24" -> "24V"
            "A12" -> "Auto12V"
            "A24" -> "Auto24V"
            else -> shortStr
        }
    }

    /**
     * 扩展系统电压名称
     * @param voltageStr 电压字符串（可能是简写如"12"，也可能是完整形式如"12V"）
     * @return 完整的电压名称（如"12V", "24V", "Auto"等）
     */
    fun expandSystemVoltage(voltageStr: String): String {
        // Shorthand and full forms map to the same label. Unknown input is returned untrimmed and
        // in its original case.
        return when (voltageStr.trim().uppercase()) {
            // 简写形式
            "12" -> "12V"
            "24" -> "24V"
            "36" -> "36V"
            "48" -> "48V"
            "A" -> "Auto"
            // 完整形式（直接返回大写）
            "12V", "24V", "36V", "48V" -> voltageStr.trim().uppercase()
            "AUTO" -> "Auto"
            // 其他格式直接返回原值
            else -> voltageStr
        }
    }

    private fun resolveConfiguredVoltageMode(
        sv: String?,
        av: String?,
        fallback: String
    ): String {
        val normalizedAv = av?.trim()?.uppercase()
        return when {
            // An auto keyword in av wins over any sv value. A null av gives a null normalizedAv,
            // which is not in the set, so the sv check runs next.
            normalizedAv in setOf("A", "A12", "A24", "AUTO", "AUTO12V", "AUTO24V") -> "Auto"
            !sv.isNullOrBlank() -> expandSystemVoltage(sv)
            !av.isNullOrBlank() -> expandSystemVoltage(av)
            else -> expandSystemVoltage(fallback)
        }
    }

    /**
     * 时间戳验证和转换
     * - 验证设备时间戳是否有效
     * - 转换为毫秒级时间戳
     * - 处理无效值和格式错误
     */
    fun validateAndConvertTimestamp(rawTimestamp: Long): Long {
        log("🕐 [时间戳验证] 原始时间戳: $rawTimestamp")

        return when {
            rawTimestamp <= 0 -> {
                log("❌ [时间戳错误] 时间戳为0或负数，返回0（表示未获取到设备时间）")
                0L
            }

            // Ten digits are read as epoch seconds and scaled to milliseconds, e.g. 1700000000 ->
            // 1700000000000.
            rawTimestamp.toString().length == 10 -> {
                val converted = rawTimestamp * 1000
                log("✅ [时间戳转换] $rawTimestamp (10位秒) -> $converted (13位毫秒)")
                converted
            }

            rawTimestamp.toString().length == 13 -> {
                log("✅ [时间戳验证] $rawTimestamp (13位毫秒，无需转换)")
                rawTimestamp
            }

            else -> {
                log("⚠️ [时间戳警告] 位数异常 (${rawTimestamp.toString().length}位): ${rawTimestamp}，按10位处理")
                val converted = rawTimestamp * 1000
                log("🔄 [时间戳转换] 异常处理后: $converted")
                converted
            }
        }
    }

    private fun calendarFieldsToLocalMillis(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int
    ): Long {
        return Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, second)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    private fun formatTimezoneOffsetLabel(offsetMinutes: Int): String {
        // The sign is taken before abs so the split into hours and minutes stays non-negative,
        // e.g. -330 -> "UTC-05:30".
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val absMinutes = abs(offsetMinutes)
        val hours = absMinutes / 60
        val minutes = absMinutes % 60
        return "UTC%s%02d:%02d".format(sign, hours, minutes)
    }

    /**
     * 根据设备激活电压更新业务层配置电压
     */
    private fun updateSystemVoltageFromActiveVoltage(activeVoltageStr: String) {
        try {
            val normalized = activeVoltageStr.trim().uppercase()
            // Forms like "AUTO12V" map to AUTO through the prefix check. Unrecognised values also
            // fall back to AUTO.
            val systemVoltage = when (normalized) {
                "12V", "12" -> SystemVoltage.V12
                "24V", "24" -> SystemVoltage.V24
                "36V", "36" -> SystemVoltage.V36
                "48V", "48" -> SystemVoltage.V48
                else -> if (normalized.startsWith("AUTO")) {
                    SystemVoltage.AUTO
                } else {
                    log("⚠️ [激活电压] 未识别的电压系统: $activeVoltageStr, 使用默认值AUTO")
                    SystemVoltage.AUTO
                }
            }

            log("📋 [激活电压] 转换电压系统: $activeVoltageStr -> $systemVoltage")

            // 通过回调更新业务层状态
            onActiveVoltageDetected?.invoke(systemVoltage)

        } catch (e: Exception) {
            log("❌ [激活电压] 更新电压系统状态失败: ${e.message}")
        }
    }

    // ==================== 智能时段专用辅助方法 ====================

    /**
     * 从 SEGS 参数解析格式1、2、3的启用状态
     * @param params 参数字典
     * @param segmentIndex 段索引 (0=格式1, 1=格式2, 2=格式3)
     * @param defaultValue 默认值 (true/false)
     * @return 启用状态
     */
    fun parseSegmentEnabled(params: Map<String, String>, segmentIndex: Int, defaultValue: Boolean): Boolean {
        // SEGS 格式: seg1_enabled:seg1_start:seg1_min:seg2_enabled:seg2_start:seg2_min:seg3_enabled:seg3_start:seg3_min
        // 每段3个值: enabled(0/1), start(hhmm), min
        val segsStr = params["SEGS"] ?: return defaultValue
        val parts = segsStr.split(":")

        // segmentIndex: 0 → 位置0, 1 → 位置3, 2 → 位置6
        val enabledIndex = segmentIndex * 3
        // Each segment takes three slots, so index 0, 1, 2 reads slot 0, 3, 6. A missing SEGS or a
        // short list gives the default.
        return if (enabledIndex < parts.size) {
            parts[enabledIndex] == "1"
        } else {
            defaultValue
        }
    }

    /**
     * 从 SEGS 参数解析格式1、2、3的发生时间
     * @param params 参数字典
     * @param segmentIndex 段索引 (0=格式1, 1=格式2, 2=格式3)
     * @param defaultValue 默认值
     * @return 发生时间 (hh:mm 格式, 如 "12:00")
     */
    fun parseSegmentStartTime(params: Map<String, String>, segmentIndex: Int, defaultValue: String): String {
        val segsStr = params["SEGS"] ?: return defaultValue
        val parts = segsStr.split(":")

        // segmentIndex: 0 → 位置1, 1 → 位置4, 2 → 位置7
        val startTimeIndex = segmentIndex * 3 + 1
        return if (startTimeIndex < parts.size) {
            // 将 hhmm 转换为 hh:mm 格式
            val hhmm = parts[startTimeIndex]
            // Only exactly four characters are split, e.g. "1800" -> "18:00". The characters are
            // not checked to be digits.
            if (hhmm.length == 4) {
                val hour = hhmm.substring(0, 2)
                val minute = hhmm.substring(2, 4)
                "$hour:$minute"
            } else {
                defaultValue
            }
        } else {
            defaultValue
        }
    }

    /**
     * 从 SEGS 参数解析格式1、2、3的发生时长
     * @param params 参数字典
     * @param segmentIndex 段索引 (0=格式1, 1=格式2, 2=格式3)
     * @param defaultValue 默认值 (分钟)
     * @return 发生时长 (分钟)
     */
    fun parseSegmentDuration(params: Map<String, String>, segmentIndex: Int, defaultValue: Int): Int {
        val segsStr = params["SEGS"] ?: return defaultValue
        val parts = segsStr.split(":")

        // segmentIndex: 0 → 位置2, 1 → 位置5, 2 → 位置8
        val durationIndex = segmentIndex * 3 + 2
        return if (durationIndex < parts.size) {
            // A non-numeric duration falls back to the default, e.g. "1:0600:30" gives 30 for
            // segment 0.
            parts[durationIndex].toIntOrNull() ?: defaultValue
        } else {
            defaultValue
        }
    }

    /**
     * 更新MPPT测试状态（通过ViewModel回调）
     * @param isRunning 测试是否正在运行
     * @param remainingTime 剩余时间（秒）
     * @param maxPowerPoint 最大功率点（可能为null）
     */
    private fun updateMpptTestStatus(
        isRunning: Boolean,
        remainingTime: Int,
        maxPowerPoint: MaxPowerPoint?
    ) {
        try {
            solarViewModel?.updateMpptTestStatus(
                MpptTestStatus(
                    isRunning,
                    remainingTime,
                    maxPowerPoint
                )
            )
            log("MPPT测试状态已更新: 运行=$isRunning, 剩余=${remainingTime}s")
        } catch (e: Exception) {
            log("更新MPPT测试状态失败: ${e.message}")
        }
    }
}
