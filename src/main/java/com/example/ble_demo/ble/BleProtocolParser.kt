package com.example.ble_demo.ble

import android.os.Handler
import android.os.Looper
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.BatteryTestStatus
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MaxPowerPoint
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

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

    var onCapTestStarted: (() -> Unit)? = null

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
     * Clears the pending flag and cancels a pass still waiting out its 1200 ms, or the queries of a
     * pass that has begun and not sent them yet.
     */
    fun resetConnectionSessionState() {
        pendingStatsRefreshAfterTimeSync = false
        handler.removeCallbacksAndMessages(null)
    }

    private fun log(message: String) {
        logFn(message)
    }

    // ==================== 应答解析入口 ====================

    /**
     * Takes one complete reply line (CR/LF already stripped) and acts on it. It never throws: a bad
     * line is logged and leaves all state as it was; an unknown tag is logged.
     *
     * Wire grammar (the one grammar shared by the parser, the manager and the stand-in controller):
     * - Text lines. Commands go out as text + "\r\n" on 0xFFFB; replies come back as lines ending
     *   "\r\n" on 0xFFFC.
     * - Line := "$" TAG ["," PAYLOAD], TAG := [A-Z0-9_]+. A line not starting with "$" is ignored.
     * - KV payload: KEY=VALUE(,KEY=VALUE)*, no ',' inside values. Numbers are the leading signed
     *   decimal and may carry a unit ("11.2V", "5000ms"); booleans are 1/0 (ON/OFF, YES/NO, TRUE/FALSE
     *   are accepted too). A missing key leaves its BluetoothSolarData field unchanged; a report that
     *   the view model or a callback receives whole (ENERGY, MPPTTEST_STATUS, CAPTEST_STATUS, TIMECAL,
     *   DEBUG_PWM_SCAN) takes the model's default for a missing key.
     * - REC payload: record(;record)*, fields ',' separated inside a record.
     * - Naming rule: the data reply to "$GROUP,ITEM" is "$GROUP_ITEM'", where ITEM' drops a leading
     *   "GET_"; the group is left out for the pure read groups QUERY and GET ($QUERY,ENERGY -> $ENERGY,
     *   $GET,VERSION -> $VERSION, $LOG,GET_DATA -> $LOG_DATA, $DEBUG,ADC5 -> $DEBUG_ADC5).
     * - Ack rule: actions are answered "$ACK,<head>,OK" or "$ACK,<head>,ERR[,<reason>]". <head> is the
     *   first two comma tokens of the command before any ':' without "$" (CFG,SET_TIME), or the whole
     *   bare command (LOAD_ON). The first OK/ERR token splits head from reason.
     *
     * Replies:
     * - R1  $REALTIME (to $QUERY,REALTIME) KV: BV V, BI A (signed, + into the battery), BP W, SOC %,
     *       CS chargeState, BS batteryStatus, PV V, PI A, PP W, PS solarStatus, LV V, LI A, LP W,
     *       LS loadStatus, T °C, PWM %, PF text, EFF %, CHG 0/1, PROT text, EQ IDLE/RUNNING/PAUSED,
     *       USB ON/OFF, optional AV. loadOutputEnabled = LS is ON or PROTECTION_DISABLED.
     * - R2  $CFG_BAT (to $CFG,GET_BAT, and after SET_BAT) KV: TYPE (0..8 or NAME(n)), SV, AV, DV, NV,
     *       FCV, ABS min, FRV, FLV, BSV, FULL, LVD, LVR, OVR, OVP, EQV, EQT min, EQP h, TC V/°C, SSD,
     *       PTC A, MCC A (0 = unlimited), SETUP 0/1 (optional, as are LVD/LVR/OVR/OVP: their *Received
     *       flags say whether they came). SV/AV resolve the configured mode, AV the active voltage
     *       (also reported to onActiveVoltageDetected; AV in R1 does the same).
     * - R3  $CFG_LOAD (to $CFG,GET_LOAD) KV with the SET_LOAD keys: AS M P LD LR LDL US OT OD HT HR AO
     *       AF AD TE SEGS (SEGS = e:HHMM:min for segments 0..3, ':' joined). Aliases: L_LVD=LD, LVR=LR,
     *       UVLD=US, OTL=HT, OTR=HR, L_ON=AO, L_OFF=AF.
     * - R4  $CFG_CURRENT_THR,<A> (to GET_/SET_CURRENT_THR): display threshold in A.
     * - R5  $VERSION (to $GET,VERSION) KV: MODEL ID HW SW ADC; MODEL goes to onProductModelDetected.
     * - R6  $ENERGY (to $QUERY,ENERGY) KV: TGEN TCON (today Wh), AGEN ACON (all-time Wh), optional
     *       MGEN MCON (month Wh), TV 0/1 (time valid for statistics), IGEN ICON (Wh while time invalid).
     *       TV=0 blocks the history statistics; TV=1 ends the wait after a time sync.
     * - R7  $DAILY7 (to $QUERY,DAILY7) REC: ts s,genWh,conWh,vMax,vMin,pChgMaxW,pDisMaxW x0..7, or
     *       ERR,TIME_UNSYNCED.
     * - R8  $MONTHLY12 (to $QUERY,MONTHLY12): as R7, ts = month start, x0..12.
     * - R9  $VOLT48H (to $QUERY,VOLT48H, pages pushed by the device) REC: header page,pages,tv then
     *       ts s,V,A,pwm%. Page 0 starts a transfer; the last page publishes it (pages=0: empty list).
     * - R10 $LOG_COUNT,<n> (to $LOG,GET_COUNT).
     * - R11 $LOG_DATA,<index,ts,type,value[,time_valid]>(;...)* (to $LOG,GET_DATA,<start>): the whole
     *       line goes to onLogDataReceived.
     * - R12 $DATETIME (to $GET,DATETIME) KV: TS epoch s/ms or DT=YYYY-MM-DD HH:MM:SS, RAW uncalibrated
     *       epoch, TZ offset min, SYNC 0/1; or the single token NOT_READY.
     * - R13 $TIMECAL (to $GET,TIMECAL) KV: OFS s/10 min, ST 0..6, BASE_OK, BASE_T, LAST_T, INT, DRIFT,
     *       DIFF, LAST_OFS, PMS ms/10 min, MIN_INT, DONE; or ERR,<reason>.
     * - R14 $MPPT (to $QUERY,MPPT) KV: ALG ST DIR OSC STB EFF GAIN PWM TYPE MODE LP CP SP LPWM DT RUN.
     * - R15 $MPPTTEST_STATUS (pushed about 1/s after $MPPTTEST,START,60, once after STOP) KV: RUN 0/1,
     *       REMAIN s, optional V I P (max-power point) and TS.
     * - R16 $CAPTEST_STATUS (to $CAPTEST,STATUS) KV: ST IDLE/WAITING/DISCHARGING/CHARGING/COMPLETED,
     *       AH, CAP Ah, DUR s, PTS points. Leaving IDLE/COMPLETED for a running state clears the points;
     *       a PTS other than the points held requests $CAPTEST,GET_DATA,<held, or 0 if PTS is fewer>.
     * - R17 $CAPTEST_DATA (to $CAPTEST,GET_DATA,<start>) REC: header start,total then cap,V,phase
     *       (0 discharge, 1 charge). Points are published per page; the next page is requested while
     *       fewer than total are held.
     * - R18 $DEBUG_ADC5 (to $DEBUG,ADC5) KV incl. TEMP; R19 $DEBUG_CALXY10 (to $DEBUG,CALXY10) KV,
     *       20 values: the whole line goes to the one-shot callback.
     * - R20 $DEBUG_PWM_SCAN (to $DEBUG,PWM_SCAN): START | SAMPLE,IDX=,PWM=,BP=,SP=,BV=,PV= |
     *       DONE,PWM=,BP=,SP=.
     * - R21 $DEBUG_FIXED_PWM (to $DEBUG,FIXED_PWM,<n>|OFF) KV: EN 0/1, VAL %.
     * - R22 $DEBUG_FRAME_TEST (to $DEBUG,FRAME_TEST,<padding>) KV: LEN = bytes of that command line.
     * - R23 $ACK (ack rule): CFG,SET_BAT OK -> setup saved + $CFG,GET_BAT; CFG,FACTORY_RESET OK;
     *       CFG,SET_TZ OK; CFG,SET_TIME OK -> refresh ENERGY now, ENERGY/DAILY7/MONTHLY12 after 1.2 s;
     *       CFG,CLEAR_VOLT48H OK; CFG,CLEAR_STATS OK -> $QUERY,ENERGY; CAPTEST,START OK clears the
     *       points and counts the test as running (its status is polled); LOAD_ON/LOAD_OFF OK
     *       clears, ERR,<reason> sets the load protection error (LoadProtectionType code, else
     *       PROTECTION_ACTIVE); EQ,START/EQ,STOP OK or ERR[,NOT_SUPPORTED]
     *       -> equalization result. Every other head (CFG,SET_LOAD, LOG,CLEAR, MPPTTEST,*, ...) and
     *       every other ERR is only logged.
     * - R24 $ALERT,<code>[,<type>] (unsolicited): code as in BleConstants.getAlertMessage, type
     *       INFO/WARNING/ERROR/SUCCESS/GENERAL (default INFO).
     */
    fun parseLine(line: String) {
        val text = line.trim()
        try {
            if (!text.startsWith("$")) return log("忽略非协议行: $text")
            val tag = text.substring(1).substringBefore(',')
            val payload = text.substringAfter(',', "")
            when (tag) {
                "REALTIME" -> onRealtime(parseKeyValuePairs(payload))
                "CFG_BAT" -> onBatteryConfig(parseKeyValuePairs(payload))
                "CFG_LOAD" -> onLoadConfig(parseKeyValuePairs(payload).mapKeys { LOAD_KEY_ALIASES[it.key] ?: it.key })
                "CFG_CURRENT_THR" -> num(payload).let { a -> setData { it.copy(currentDisplayThresholdMilliAmps = (a * 1000).roundToInt()) } }
                "VERSION" -> onVersion(parseKeyValuePairs(payload))
                "ENERGY" -> onEnergy(parseKeyValuePairs(payload))
                "DAILY7", "MONTHLY12" -> onStatRecords(tag, payload)
                "VOLT48H" -> onVoltHistoryPage(records(payload))
                "LOG_COUNT" -> payload.trim().toInt().let { n -> onLogCountReceived?.invoke(n) }
                "LOG_DATA" -> onLogDataReceived?.invoke(text)
                "DATETIME" -> onDateTime(payload)
                "TIMECAL" -> onTimeCalibration(payload)
                "MPPT" -> onMppt(parseKeyValuePairs(payload))
                "MPPTTEST_STATUS" -> onMpptTestStatus(parseKeyValuePairs(payload))
                "CAPTEST_STATUS" -> onCapTestStatus(parseKeyValuePairs(payload))
                "CAPTEST_DATA" -> onCapTestData(records(payload))
                "DEBUG_ADC5" -> onAdc5Received?.also { onAdc5Received = null }?.invoke(text)
                "DEBUG_CALXY10" -> onCalXy10Received?.also { onCalXy10Received = null }?.invoke(text)
                "DEBUG_PWM_SCAN" -> onPwmScan(payload)
                "DEBUG_FIXED_PWM" -> parseKeyValuePairs(payload).let { p ->
                    setData { it.copy(fixedPwmEnabled = p.b("EN", it.fixedPwmEnabled), fixedPwmValue = p.i("VAL", it.fixedPwmValue)) }
                }
                "DEBUG_FRAME_TEST" -> onFrameTest(parseKeyValuePairs(payload))
                "ACK" -> onAck(payload)
                "ALERT" -> onAlert(payload)
                else -> log("未知应答: $text")
            }
        } catch (e: Exception) {
            log("应答解析失败, 已忽略: $text (${e.message})")
        }
    }

    private fun onRealtime(p: Map<String, String>) {
        setData { d ->
            d.copy(
                batteryVoltage = p.f("BV", d.batteryVoltage), chargeCurrent = p.f("BI", d.chargeCurrent),
                chargePower = p.f("BP", d.chargePower), batterySoc = p.i("SOC", d.batterySoc),
                chargeState = p["CS"] ?: d.chargeState, batteryStatus = p["BS"] ?: d.batteryStatus,
                solarVoltage = p.f("PV", d.solarVoltage), solarCurrent = p.f("PI", d.solarCurrent),
                solarPower = p.f("PP", d.solarPower), solarStatus = p["PS"] ?: d.solarStatus,
                loadVoltage = p.f("LV", d.loadVoltage), loadCurrent = p.f("LI", d.loadCurrent),
                loadPower = p.f("LP", d.loadPower), loadStatus = p["LS"] ?: d.loadStatus,
                loadOutputEnabled = p["LS"]?.let(BleConstants::canTurnOffLoad) ?: d.loadOutputEnabled,
                temperature = p.f("T", d.temperature), pwmDuty = p.i("PWM", d.pwmDuty),
                pwmFrequency = p["PF"] ?: d.pwmFrequency, efficiency = p.f("EFF", d.efficiency),
                chargeEnabled = p.b("CHG", d.chargeEnabled), protectionStatus = p["PROT"] ?: d.protectionStatus,
                equalizationState = p["EQ"] ?: d.equalizationState, usbStatus = p["USB"] ?: d.usbStatus,
                batteryActiveSystemVoltage = p["AV"]?.let(::expandActiveVoltage) ?: d.batteryActiveSystemVoltage
            )
        }
        p["AV"]?.let(::updateSystemVoltageFromActiveVoltage)
    }

    private fun onBatteryConfig(p: Map<String, String>) {
        setData { d ->
            d.copy(
                batteryConfigReceived = true, batteryType = p["TYPE"]?.let(::parseBatteryType) ?: d.batteryType,
                batterySetupFlagReceived = "SETUP" in p, batterySetupRequired = p.b("SETUP", false),
                batteryConfiguredSystemVoltage = resolveConfiguredVoltageMode(p["SV"], p["AV"], d.batteryConfiguredSystemVoltage),
                batteryActiveSystemVoltage = p["AV"]?.let(::expandActiveVoltage) ?: d.batteryActiveSystemVoltage,
                batteryDetectedVoltage = p["DV"] ?: d.batteryDetectedVoltage,
                batteryNominalVoltage = p.f("NV", d.batteryNominalVoltage),
                batteryFastChargeVoltage = p.f("FCV", d.batteryFastChargeVoltage),
                batteryAbsorptionDuration = p.i("ABS", d.batteryAbsorptionDuration),
                batteryFastReturnVoltage = p.f("FRV", d.batteryFastReturnVoltage),
                batteryFloatChargeVoltage = p.f("FLV", d.batteryFloatChargeVoltage),
                batteryBulkChargeStartVoltage = p.f("BSV", d.batteryBulkChargeStartVoltage),
                batteryFullChargeVoltage = p.f("FULL", d.batteryFullChargeVoltage),
                batteryLowVoltageDisconnect = p.f("LVD", d.batteryLowVoltageDisconnect),
                batteryLowVoltageReturn = p.f("LVR", d.batteryLowVoltageReturn),
                batteryOverVoltageReturn = p.f("OVR", d.batteryOverVoltageReturn),
                batteryOverVoltageProtection = p.f("OVP", d.batteryOverVoltageProtection),
                batteryLvdReceived = "LVD" in p, batteryLvrReceived = "LVR" in p,
                batteryOvrReceived = "OVR" in p, batteryOvpReceived = "OVP" in p,
                batteryEqualizationVoltage = p.f("EQV", d.batteryEqualizationVoltage),
                batteryEqualizationDuration = p.i("EQT", d.batteryEqualizationDuration),
                batteryEqualizationPeriod = p.i("EQP", d.batteryEqualizationPeriod),
                batteryTemperatureCompensation = p.f("TC", d.batteryTemperatureCompensation),
                batteryStateSwitchDelay = p.i("SSD", d.batteryStateSwitchDelay),
                batteryPrechargeThresholdCurrent = p.f("PTC", d.batteryPrechargeThresholdCurrent),
                batteryMaxChargeCurrent = p.f("MCC", d.batteryMaxChargeCurrent)
            )
        }
        p["AV"]?.let(::updateSystemVoltageFromActiveVoltage)
    }

    private fun onLoadConfig(p: Map<String, String>) {
        setData { d ->
            d.copy(
                loadConfigReceived = true, loadAutoStart = p.b("AS", d.loadAutoStart),
                loadControlMode = p.i("M", d.loadControlMode), loadProtection = p.b("P", d.loadProtection),
                loadLowVoltageDisconnect = p.f("LD", d.loadLowVoltageDisconnect),
                loadLowVoltageReturn = p.f("LR", d.loadLowVoltageReturn),
                loadLowVoltageDelay = p.i("LDL", d.loadLowVoltageDelay),
                loadUltraLowVoltageStandby = p.f("US", d.loadUltraLowVoltageStandby),
                loadOverCurrentThreshold = p.f("OT", d.loadOverCurrentThreshold),
                loadOverCurrentDelay = p.i("OD", d.loadOverCurrentDelay),
                loadOverTemperatureThreshold = p.f("HT", d.loadOverTemperatureThreshold),
                loadOverTemperatureRecovery = p.f("HR", d.loadOverTemperatureRecovery),
                loadAutoOnVoltage = p.f("AO", d.loadAutoOnVoltage), loadAutoOffVoltage = p.f("AF", d.loadAutoOffVoltage),
                loadAutoDelay = p.i("AD", d.loadAutoDelay), loadTimerEnabled = p.b("TE", d.loadTimerEnabled),
                loadTimerSeg0Enabled = parseSegmentEnabled(p, 0, d.loadTimerSeg0Enabled),
                loadTimerSeg0Start = parseSegmentStartTime(p, 0, d.loadTimerSeg0Start),
                loadTimerSeg0Duration = parseSegmentDuration(p, 0, d.loadTimerSeg0Duration),
                loadTimerSeg1Enabled = parseSegmentEnabled(p, 1, d.loadTimerSeg1Enabled),
                loadTimerSeg1Start = parseSegmentStartTime(p, 1, d.loadTimerSeg1Start),
                loadTimerSeg1Duration = parseSegmentDuration(p, 1, d.loadTimerSeg1Duration),
                loadTimerSeg2Enabled = parseSegmentEnabled(p, 2, d.loadTimerSeg2Enabled),
                loadTimerSeg2Start = parseSegmentStartTime(p, 2, d.loadTimerSeg2Start),
                loadTimerSeg2Duration = parseSegmentDuration(p, 2, d.loadTimerSeg2Duration),
                loadTimerSeg3Enabled = parseSegmentEnabled(p, 3, d.loadTimerSeg3Enabled),
                loadTimerSeg3Start = parseSegmentStartTime(p, 3, d.loadTimerSeg3Start),
                loadTimerSeg3Duration = parseSegmentDuration(p, 3, d.loadTimerSeg3Duration)
            )
        }
    }

    private fun onVersion(p: Map<String, String>) {
        setData { d ->
            d.copy(
                productModel = p["MODEL"] ?: d.productModel, productId = p["ID"] ?: d.productId,
                hardwareVersion = p["HW"] ?: d.hardwareVersion, softwareVersion = p["SW"] ?: d.softwareVersion,
                adcChipVersion = p["ADC"] ?: d.adcChipVersion
            )
        }
        p["MODEL"]?.let { onProductModelDetected?.invoke(it) }
    }

    private fun onEnergy(p: Map<String, String>) {
        val meter = CapacityMeterData(p.f("TGEN", 0f), p.f("TCON", 0f), p.f("AGEN", 0f), p.f("ACON", 0f))
        // 统计 (kWh): the same figures as the meter, in kWh
        val stats = StatisticsData(meter.todayGeneration / 1000f, p.f("MGEN", 0f) / 1000f, meter.totalGeneration / 1000f,
            meter.todayConsumption / 1000f, p.f("MCON", 0f) / 1000f, meter.totalConsumption / 1000f)
        val timeValid = p.b("TV", false)
        val invalidGen = p.f("IGEN", 0f)
        val invalidCon = p.f("ICON", 0f)
        solarViewModel?.run {
            updateCapacityMeterData(meter)
            updateStatistics(stats)
            updateStatsValidityUiState(StatsValidityUiState(timeValid, invalidGen, invalidCon, invalidGen + invalidCon > 0, !timeValid))
            if (!timeValid) blockHistoryStatsForUnsyncedTime()
        }
        if (timeValid && pendingStatsRefreshAfterTimeSync) {
            pendingStatsRefreshAfterTimeSync = false
            log("能量统计时间已有效，时间同步后的等待结束")
        }
    }

    private fun onStatRecords(tag: String, payload: String) {
        if (payload.startsWith("ERR")) {
            log("$tag 查询失败: $payload")
            if (payload.contains("TIME_UNSYNCED")) solarViewModel?.blockHistoryStatsForUnsyncedTime()
            return
        }
        val rows = records(payload).map { r -> List(7) { num(r[it]) } }
        if (tag == "DAILY7") {
            solarViewModel?.updateDailyRecords(rows.map { DailyStatRecord(it[0].toLong(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat(), it[4].toFloat(), it[5].toFloat(), it[6].toFloat()) })
        } else {
            solarViewModel?.updateMonthlyRecords(rows.map { MonthlyStatRecord(it[0].toLong(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat(), it[4].toFloat(), it[5].toFloat(), it[6].toFloat()) })
        }
    }

    private fun onVoltHistoryPage(recs: List<List<String>>) {
        val (page, pages, tv) = recs.first().map { num(it).toInt() }
        if (page > 0 && voltHistoryExpectedPages < 0) return log("电压历史第 $page 页无起始页, 已忽略")
        val timeValid = if (page == 0) tv == 1 else voltHistoryTimeValid
        val points = recs.drop(1).map { r ->
            VoltHistoryPoint(num(r[0]).toLong(), num(r[1]).toFloat(), num(r[2]).toFloat(), num(r[3]).toInt(), timeValid)
        }
        if (page == 0) {
            tempVoltHistoryPoints.clear()
            voltHistoryExpectedPages = pages
            voltHistoryTimeValid = timeValid
        }
        tempVoltHistoryPoints += points
        if (page >= voltHistoryExpectedPages - 1) {
            solarViewModel?.updateVoltHistoryPoints(tempVoltHistoryPoints.toList())
            voltHistoryExpectedPages = -1
        }
    }

    private fun onDateTime(payload: String) {
        if (payload.trim() == "NOT_READY") return onGetDateTimeNotReady?.invoke() ?: Unit
        val p = parseKeyValuePairs(payload)
        val time = p["TS"]?.let { validateAndConvertTimestamp(num(it).toLong()) }
            ?: p["DT"]?.split('-', ' ', ':')?.map { it.toInt() }?.let { calendarFieldsToLocalMillis(it[0], it[1], it[2], it[3], it[4], it[5]) }
        val raw = p["RAW"]?.let { validateAndConvertTimestamp(num(it).toLong()) }
        val zone = p["TZ"]?.let { formatTimezoneOffsetLabel(num(it).toInt()) }
        setData { d ->
            d.copy(
                deviceTime = time ?: d.deviceTime, rawDeviceTime = raw ?: d.rawDeviceTime,
                deviceTimeHms = time?.let { SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(it)) } ?: d.deviceTimeHms,
                timeZone = zone ?: d.timeZone,
                timeSyncStatus = p["SYNC"]?.let { if (flag(it)) "SYNCED" else "UNSYNCED" } ?: d.timeSyncStatus
            )
        }
    }

    private fun onTimeCalibration(payload: String) {
        if (payload.startsWith("ERR")) return onTimeCalibrationStatusFailed?.invoke(payload.substringAfter(',', "ERR")) ?: Unit
        val p = parseKeyValuePairs(payload)
        val d = solarData.value
        val epoch = { key: String -> p[key]?.let { validateAndConvertTimestamp(num(it).toLong()) } ?: 0L }
        val status = SystemTimeData(
            deviceTime = d.deviceTime, rawDeviceTime = d.rawDeviceTime, isTimeSynced = d.timeSyncStatus == "SYNCED",
            timeZone = d.timeZone, timeCalibrationOffsetSec = p.i("OFS", 0), autoCalibrationState = p.i("ST", 0),
            autoCalibrationBaselineValid = p.b("BASE_OK", false), autoCalibrationBaselineTime = epoch("BASE_T"),
            autoCalibrationLastCheckTime = epoch("LAST_T"), autoCalibrationIntervalSec = p.l("INT"),
            autoCalibrationDriftSec = p.l("DRIFT"), autoCalibrationTimeDiffSec = p.l("DIFF"),
            autoCalibrationLastAppliedOffsetSec = p.i("LAST_OFS", 0), autoCalibrationPreciseOffsetMsPer10Min = p.i("PMS", 0),
            autoCalibrationMinIntervalSec = p.l("MIN_INT"), autoCalibrationDone = p.b("DONE", false)
        )
        onTimeCalibrationStatusUpdated?.invoke(status)
    }

    private fun onMppt(p: Map<String, String>) {
        setData { d ->
            d.copy(
                mpptAlgorithm = p["ALG"] ?: d.mpptAlgorithm, mpptStatus = p["ST"] ?: d.mpptStatus,
                mpptDirection = p["DIR"] ?: d.mpptDirection, mpptOscillation = p.i("OSC", d.mpptOscillation),
                mpptStability = p.i("STB", d.mpptStability), mpptEfficiency = p.f("EFF", d.mpptEfficiency),
                mpptPowerGain = p.f("GAIN", d.mpptPowerGain), mpptPwmValue = p.i("PWM", d.mpptPwmValue),
                mpptType = p["TYPE"] ?: d.mpptType, mpptMode = p["MODE"] ?: d.mpptMode,
                mpptLastPower = p.f("LP", d.mpptLastPower), mpptCurrentPower = p.f("CP", d.mpptCurrentPower),
                mpptStablePower = p.f("SP", d.mpptStablePower), mpptLastPwm = p.i("LPWM", d.mpptLastPwm),
                mpptDeltaTime = p.i("DT", d.mpptDeltaTime), mpptRunning = p["RUN"] ?: d.mpptRunning
            )
        }
    }

    private fun onMpptTestStatus(p: Map<String, String>) {
        val maxPowerPoint = p["P"]?.let {
            MaxPowerPoint(p.f("V", 0f), p.f("I", 0f), num(it).toFloat(),
                p["TS"]?.let { ts -> validateAndConvertTimestamp(num(ts).toLong()) } ?: System.currentTimeMillis())
        }
        updateMpptTestStatus(p.b("RUN", false), p.i("REMAIN", 0), maxPowerPoint)
    }

    private fun onCapTestStatus(p: Map<String, String>) {
        val status = BatteryTestStatus(p["ST"] ?: "IDLE", p.f("AH", 0f), p.f("CAP", 0f), p.i("DUR", 0), p.i("PTS", 0))
        val state = status.state.uppercase()
        if (currentCapTestState in setOf("IDLE", "COMPLETED") && state in CAP_TEST_RUNNING_STATES) {
            // 启动后将清空之前测试数据点
            clearCapTestPoints()
        }
        currentCapTestState = state
        solarViewModel?.updateBatteryTestStatus(status)
        val held = tempBatteryTestDataPoints.size
        if (status.pointCount != held) sendCommandFn("\$CAPTEST,GET_DATA,${if (status.pointCount < held) 0 else held}")
    }

    /**
     * Drops the capacity-test points held here and in the view model, so that the next status
     * with points fetches the curve again from its start.
     */
    fun clearCapTestPoints() {
        tempBatteryTestDataPoints.clear()
        solarViewModel?.clearBatteryTestDataPoints()
    }

    /** A test started or reported as waiting, discharging or charging. */
    fun isCapTestRunning() = currentCapTestState in CAP_TEST_RUNNING_STATES

    private fun onCapTestData(recs: List<List<String>>) {
        val (start, total) = recs.first().map { num(it).toInt() }
        val points = recs.drop(1).map { r -> VoltageCapacityPoint(num(r[0]).toFloat(), num(r[1]).toFloat(), num(r[2]).toInt()) }
        require(start <= tempBatteryTestDataPoints.size) { "容量测试数据页不连续: start=$start" }
        // A page repeated or restarted (start 0) replaces what was held from its start on.
        tempBatteryTestDataPoints.subList(start, tempBatteryTestDataPoints.size).clear()
        tempBatteryTestDataPoints += points
        solarViewModel?.updateBatteryTestDataPoints(tempBatteryTestDataPoints.toList())
        if (tempBatteryTestDataPoints.size < total) sendCommandFn("\$CAPTEST,GET_DATA,${tempBatteryTestDataPoints.size}")
    }

    private fun onPwmScan(payload: String) {
        val p = parseKeyValuePairs(payload.substringAfter(',', ""))
        when (payload.substringBefore(',').trim()) {
            "START" -> onPwmScanStarted?.invoke()
            "SAMPLE" -> onPwmScanSample?.invoke(
                PwmScanSample(p.i("PWM", 0), p.f("BP", 0f), p.f("SP", 0f), p.f("BV", 0f), p.f("PV", 0f), p.i("IDX", 0))
            )
            "DONE" -> onPwmScanDone?.invoke(p.i("PWM", 0), p.f("BP", 0f), p.f("SP", 0f))
            else -> log("未知PWM扫描应答: $payload")
        }
    }

    private fun onFrameTest(p: Map<String, String>) {
        val received = num(p.getValue("LEN")).toInt()
        val callback = frameTestCallback ?: return log("帧长测试应答无等待者: LEN=$received")
        frameTestCallback = null
        callback(received == frameTestSendLength, frameTestSendLength, received, System.currentTimeMillis() - frameTestStartTime)
    }

    private fun onAck(payload: String) {
        val tokens = payload.split(',').map { it.trim() }
        val at = tokens.indexOfFirst { it == "OK" || it == "ERR" }
        require(at > 0) { "应答缺少 OK/ERR" }
        val head = tokens.take(at).joinToString(",")
        val ok = tokens[at] == "OK"
        val reason = tokens.drop(at + 1).joinToString(",")
        log("命令应答 $head: ${tokens[at]} $reason".trim())
        when {
            head == "LOAD_ON" || head == "LOAD_OFF" -> if (ok) {
                setData { it.copy(loadProtectionError = null) }
            } else {
                val type = LoadProtectionType.fromCode(reason) ?: LoadProtectionType.PROTECTION_ACTIVE
                setData { it.copy(loadProtectionError = type, lastProtectionTime = System.currentTimeMillis()) }
                onLoadProtectionError?.invoke(type)
            }
            head == "EQ,START" || head == "EQ,STOP" -> {
                val language = solarViewModel?.currentLanguage?.value ?: "zh"
                val key = when {
                    ok -> if (head == "EQ,START") "equalizationStarted" else "equalizationStopped"
                    reason == "NOT_SUPPORTED" -> "equalizationNotSupported"
                    else -> "equalizationStartFailed"
                }
                val message = StringResources.getString(key, language)
                onEqualizationResult?.invoke(ok, if (ok || reason == "NOT_SUPPORTED") message else "$message: $reason")
            }
            !ok -> Unit
            head == "CFG,SET_BAT" -> {
                solarViewModel?.onBatterySetupSavedSuccessfully()
                sendCommandFn("\$CFG,GET_BAT")
            }
            head == "CFG,FACTORY_RESET" -> onFactoryResetCompleted?.invoke()
            head == "CFG,SET_TZ" -> onTimezoneSyncAcknowledged?.invoke()
            head == "CFG,SET_TIME" -> {
                onTimestampSyncAcknowledged?.invoke()
                schedulePostTimeSyncStatsRefresh("SET_TIME")
            }
            head == "CFG,CLEAR_VOLT48H" -> solarViewModel?.clearVoltHistoryPoints()
            head == "CFG,CLEAR_STATS" -> {
                solarViewModel?.clearStatisticsUiState()
                sendCommandFn("\$QUERY,ENERGY")
            }
            head == "CAPTEST,START" -> {
                clearCapTestPoints()
                currentCapTestState = "WAITING"
                onCapTestStarted?.invoke()
            }
        }
    }

    private fun onAlert(payload: String) {
        val code = payload.substringBefore(',').trim()
        require(code.isNotEmpty()) { "告警缺少代码" }
        val type = payload.substringAfter(',', "").trim().ifEmpty { "INFO" }
        val (title, message) = BleConstants.getAlertMessage(code)
        onAlertMessage?.invoke(type, title, message)
    }

    private inline fun setData(crossinline change: (BluetoothSolarData) -> BluetoothSolarData) {
        solarData.update { change(it).copy(lastUpdateTime = System.currentTimeMillis()) }
    }

    private fun records(payload: String): List<List<String>> =
        payload.split(';').filter { it.isNotBlank() }.map { r -> r.split(',').map { it.trim() } }

    /** The leading signed decimal of a value, so units may follow ("11.2V" -> 11.2). */
    private fun num(value: String): Double =
        NUMBER.find(value.trim())?.value?.toDouble() ?: throw IllegalArgumentException("不是数值: $value")

    private fun flag(value: String): Boolean = when (value.trim().uppercase()) {
        "1", "ON", "YES", "TRUE" -> true
        "0", "OFF", "NO", "FALSE" -> false
        else -> throw IllegalArgumentException("不是开关值: $value")
    }

    private fun Map<String, String>.f(key: String, old: Float) = this[key]?.let { num(it).toFloat() } ?: old
    private fun Map<String, String>.i(key: String, old: Int) = this[key]?.let { num(it).roundToInt() } ?: old
    private fun Map<String, String>.l(key: String) = this[key]?.let { num(it).toLong() } ?: 0L
    private fun Map<String, String>.b(key: String, old: Boolean) = this[key]?.let(::flag) ?: old

    private companion object {
        val NUMBER = Regex("""^[+-]?\d+(\.\d+)?""")
        val CAP_TEST_RUNNING_STATES = setOf("WAITING", "DISCHARGING", "CHARGING")
        val LOAD_KEY_ALIASES = mapOf("L_LVD" to "LD", "LVR" to "LR", "UVLD" to "US", "OTL" to "HT", "OTR" to "HR", "L_ON" to "AO", "L_OFF" to "AF")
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
