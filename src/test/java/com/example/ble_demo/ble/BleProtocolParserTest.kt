/*
 * Feeds single text lines to BleProtocolParser and checks where each reply lands. Results go to
 * the shared MutableStateFlow of BluetoothSolarData, the attached SolarControllerViewModel,
 * callbacks set per test, follow-up commands collected in sent, and log lines collected in logs.
 * Parsing happens synchronously inside parseLine. The one exception is the second refresh after a
 * set-time ack, which is posted to the main looper and needs it idled. Malformed or unknown lines
 * must leave the state untouched and only write a log entry.
 */
package com.example.ble_demo.ble

import android.os.Looper
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.SystemVoltage
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleProtocolParserTest {
    private val data = MutableStateFlow(BluetoothSolarData())
    private val logs = mutableListOf<String>()
    private val sent = mutableListOf<String>()
    private val vm = SolarControllerViewModel()
    /**
     * The second lambda collects log lines and the third collects outgoing commands; the view
     * model is assigned after construction so view-model-bound replies have a target.
     */
    private val parser = BleProtocolParser(data, { logs += it }, { sent += it }).also { it.solarViewModel = vm }

    /**
     * Lines are parsed in the given order, one parseLine call each.
     */
    private fun feed(vararg lines: String) = lines.forEach(parser::parseLine)

    @Test
    fun realtimeFillsSolarDataAndReportsActiveVoltage() {
        var active: SystemVoltage? = null
        parser.onActiveVoltageDetected = { active = it }
        // Unit suffixes are stripped (PV=18.60V gives 18.6). LS=PROTECTION_DISABLED counts as load
        // output on, CHG=0 turns charging off, and AV=24 becomes "24V" and SystemVoltage.V24.
        feed("\$REALTIME,BV=12.84,BI=-3.20,SOC=78,CS=BULK,PV=18.60V,LS=PROTECTION_DISABLED,T=31.5,PWM=64,CHG=0,EQ=RUNNING,USB=ON,AV=24")
        val d = data.value
        assertEquals(12.84f, d.batteryVoltage, 1e-4f)
        assertEquals(-3.2f, d.chargeCurrent, 1e-4f)
        assertEquals(78, d.batterySoc)
        assertEquals("BULK", d.chargeState)
        assertEquals(18.6f, d.solarVoltage, 1e-4f)
        assertTrue(d.loadOutputEnabled)
        assertFalse(d.chargeEnabled)
        assertEquals("RUNNING", d.equalizationState)
        assertEquals("24V", d.batteryActiveSystemVoltage)
        assertEquals(12.5f, d.loadVoltage, 1e-4f) // absent key keeps the field
        assertEquals(SystemVoltage.V24, active)
    }

    @Test
    fun batteryConfigDrivesTheSetupGuideAndSetBatAckClosesIt() {
        // TYPE=LFP(4) yields type 4 from the number in parentheses, and AV=A12 becomes "Auto12V".
        // LVD is present and OVP is absent, so only the LVD received flag is set.
        feed("\$CFG_BAT,TYPE=LFP(4),SV=12,AV=A12,DV=12,FCV=14.2,ABS=90,LVD=11.0,SETUP=1")
        val d = data.value
        assertTrue(d.batteryConfigReceived && d.batterySetupFlagReceived && d.batterySetupRequired)
        assertEquals(4, d.batteryType)
        assertEquals("Auto", d.batteryConfiguredSystemVoltage)
        assertEquals("Auto12V", d.batteryActiveSystemVoltage)
        assertEquals(14.2f, d.batteryFastChargeVoltage, 1e-4f)
        assertEquals(90, d.batteryAbsorptionDuration)
        assertTrue(d.batteryLvdReceived)
        assertFalse(d.batteryOvpReceived)
        vm.syncDataFromBluetooth(d)
        assertTrue(vm.showBatterySetupGuideDialog.value)

        // A SET_BAT OK ack closes the guide and re-reads the battery config with $CFG,GET_BAT,
        // which is the only command sent so far.
        feed("\$ACK,CFG,SET_BAT,OK")
        assertFalse(vm.showBatterySetupGuideDialog.value)
        assertEquals(listOf("\$CFG,GET_BAT"), sent)

        // A later CFG_BAT without SETUP clears batterySetupFlagReceived, and SV=24 is shown as
        // "24V".
        feed("\$CFG_BAT,TYPE=3,SV=24")
        assertFalse(data.value.batterySetupFlagReceived)
        assertEquals("24V", data.value.batteryConfiguredSystemVoltage)
    }

    @Test
    fun loadConfigReadsUnitsAliasesAndFourSegments() {
        // Units V, ms, A and C are stripped. SEGS holds four segments of three fields each:
        // enable, HHMM and duration. For example, 1:1830:300 gives enabled, "18:30" and 300, and
        // 0:2000:240 gives a disabled segment.
        feed("\$CFG_LOAD,AS=0,M=3,P=1,L_LVD=11.5V,LR=12.6V,LDL=5000ms,OT=25.0A,HT=75C,TE=1," +
            "SEGS=1:1830:300:0:2000:240:1:0600:90:1:1200:45")
        val d = data.value
        assertTrue(d.loadConfigReceived && d.loadTimerEnabled)
        assertEquals(3, d.loadControlMode)
        assertEquals(11.5f, d.loadLowVoltageDisconnect, 1e-4f)
        assertEquals(5000, d.loadLowVoltageDelay)
        assertEquals(25f, d.loadOverCurrentThreshold, 1e-4f)
        assertEquals(75f, d.loadOverTemperatureThreshold, 1e-4f)
        assertEquals(listOf(true, false, true, true),
            listOf(d.loadTimerSeg0Enabled, d.loadTimerSeg1Enabled, d.loadTimerSeg2Enabled, d.loadTimerSeg3Enabled))
        assertEquals("18:30", d.loadTimerSeg0Start)
        assertEquals(300, d.loadTimerSeg0Duration)
        assertEquals("12:00", d.loadTimerSeg3Start)
        assertEquals(45, d.loadTimerSeg3Duration)
    }

    @Test
    fun versionSetsProductModelAndCapabilities() {
        var model: String? = null
        parser.onProductModelDetected = { model = it }
        // MODEL reaches onProductModelDetected, and after a sync the view model's capabilities
        // treat BSC201M as MPPT.
        feed("\$VERSION,MODEL=BSC201M,ID=0001,HW=1.0,SW=2.3,ADC=X1")
        assertEquals("BSC201M", model)
        assertEquals("2.3", data.value.softwareVersion)
        vm.syncDataFromBluetooth(data.value)
        assertEquals("BSC201M", vm.productCapabilities.value.model)
        assertTrue(vm.productCapabilities.value.isMppt)
    }

    @Test
    fun energyReportsStatisticsAndTimeValidity() {
        feed("\$ENERGY,TGEN=120,TCON=80,AGEN=5000,ACON=3000,MGEN=900,TV=1,IGEN=0,ICON=0")
        assertEquals(120f, vm.capacityMeterData.value.todayGeneration, 1e-4f)
        assertEquals(3000f, vm.capacityMeterData.value.totalConsumption, 1e-4f)
        // MGEN=900 becomes monthlyGeneration 0.9, so that value is divided by 1000, while TGEN=120
        // stays 120 as todayGeneration.
        assertEquals(0.9f, vm.statistics.value.monthlyGeneration, 1e-4f)
        assertTrue(vm.statsValidityUiState.value.isTimeValidForStats)
        assertFalse(vm.statsValidityUiState.value.historyBlockedByUnsyncedTime)

        // TV=0 marks the time as invalid and blocks history, and IGEN=4 becomes
        // invalidGenerationWh 4.
        feed("\$ENERGY,TGEN=10,TCON=5,AGEN=5010,ACON=3005,TV=0,IGEN=4,ICON=2")
        val v = vm.statsValidityUiState.value
        assertFalse(v.isTimeValidForStats)
        assertTrue(v.hasInvalidTimeData && v.historyBlockedByUnsyncedTime)
        assertEquals(4f, v.invalidGenerationWh, 1e-4f)
    }

    @Test
    fun dailyAndMonthlyRecordsAndUnsyncedRefusal() {
        // Each DAILY7 record is separated by ';' and starts with a timestamp. The fourth field,
        // 14.1, becomes batteryMaxVoltage, and the third MONTHLY12 field, 2500, becomes
        // consumptionWh.
        feed("\$DAILY7,1714521600,120,80,14.1,12.2,150,60;1714608000,90,70,14.0,12.3,120,50",
            "\$MONTHLY12,1711929600,3000,2500,14.4,11.9,200,90")
        assertEquals(2, vm.dailyRecords.value.size)
        assertEquals(1714608000L, vm.dailyRecords.value[1].timestamp)
        assertEquals(14.1f, vm.dailyRecords.value[0].batteryMaxVoltage, 1e-4f)
        assertEquals(2500f, vm.monthlyRecords.value.single().consumptionWh, 1e-4f)

        // The flag is reset first, so the next line is seen setting it again.
        vm.updateStatsValidityUiState(vm.statsValidityUiState.value.copy(historyBlockedByUnsyncedTime = false))
        // The ERR reply sets the blocked flag and leaves the two stored daily records in place.
        feed("\$DAILY7,ERR,TIME_UNSYNCED")
        assertTrue(vm.statsValidityUiState.value.historyBlockedByUnsyncedTime)
        assertEquals(2, vm.dailyRecords.value.size)
    }

    @Test
    fun voltHistoryIsPublishedAfterItsLastPage() {
        // Header fields are page, total pages and a flag. Page 0 of 2 is only buffered, so nothing
        // is published yet.
        feed("\$VOLT48H,0,2,1;1714521600,12.8,1.5,40;1714523400,12.9,-0.4,0")
        assertTrue(vm.voltHistoryPoints.value.isEmpty())
        // The last page, page 1 of 2, publishes all three buffered points at once.
        feed("\$VOLT48H,1,2,1;1714525200,13.1,2.0,55")
        val points = vm.voltHistoryPoints.value
        assertEquals(3, points.size)
        assertEquals(-0.4f, points[1].chargeCurrentA, 1e-4f)
        assertTrue(points.all { it.timeValid })
        feed("\$VOLT48H,1,2,1;1714527000,13.0,1.0,50") // a page with no transfer in progress
        assertEquals(3, vm.voltHistoryPoints.value.size)
        // A 0,0,0 header clears the published points.
        feed("\$VOLT48H,0,0,0")
        assertTrue(vm.voltHistoryPoints.value.isEmpty())
    }

    @Test
    fun logCountAndWholeLogDataLineReachTheViewModel() {
        var count = -1
        parser.onLogCountReceived = { count = it }
        parser.onLogDataReceived = vm::parseLogDataResponse
        // LOG_COUNT reaches onLogCountReceived, and the whole LOG_DATA line is handed to the view
        // model, which keeps both entries.
        feed("\$LOG_COUNT,2", "\$LOG_DATA,0,1714536000,3,0,1;1,1714539600,22,8450,1")
        assertEquals(2, count)
        assertEquals(2, vm.logEvents.value.size)
    }

    @Test
    fun loadOnRefusalReportsItsProtectionType() {
        val reported = mutableListOf<LoadProtectionType>()
        parser.onLoadProtectionError = { reported += it }
        // The text "Low Voltage" maps to LOW_VOLTAGE and stamps lastProtectionTime.
        feed("\$ACK,LOAD_ON,ERR,Low Voltage")
        assertEquals(LoadProtectionType.LOW_VOLTAGE, data.value.loadProtectionError)
        assertTrue(data.value.lastProtectionTime > 0)
        // An unrecognised reason falls back to PROTECTION_ACTIVE, and a later OK clears
        // loadProtectionError.
        feed("\$ACK,LOAD_ON,ERR,SOMETHING_ELSE", "\$ACK,LOAD_ON,OK")
        assertEquals(listOf(LoadProtectionType.LOW_VOLTAGE, LoadProtectionType.PROTECTION_ACTIVE), reported)
        assertNull(data.value.loadProtectionError)
    }

    @Test
    fun alertIsLookedUpByCode() {
        val alerts = mutableListOf<Triple<String, String, String>>()
        parser.onAlertMessage = { type, title, message -> alerts += Triple(type, title, message) }
        // Title and message come from BleConstants.getAlertMessage(code). The level field becomes
        // the type, and when it is absent the type defaults to "INFO".
        feed("\$ALERT,1101,WARNING", "\$ALERT,1102")
        val (title, message) = BleConstants.getAlertMessage("1101")
        assertEquals(Triple("WARNING", title, message), alerts[0])
        assertEquals("INFO", alerts[1].first)
    }

    @Test
    fun capacityTestStatusPullsItsDataPages() {
        // A status with PTS=3 makes the parser ask for data from index 0.
        feed("\$CAPTEST_STATUS,ST=DISCHARGING,AH=1.5,CAP=0,DUR=600,PTS=3")
        assertEquals("DISCHARGING", vm.batteryTestStatus.value.state)
        assertEquals(listOf("\$CAPTEST,GET_DATA,0"), sent)
        // The header 0,3 means start 0 of 3 points. This page holds two, so the next request
        // starts at index 2.
        feed("\$CAPTEST_DATA,0,3;0.0,13.2,0;0.5,13.0,0")
        assertEquals("\$CAPTEST,GET_DATA,2", sent.last())
        // This page brings the total to 3 of 3, so no further request goes out and sent stays at
        // two commands.
        feed("\$CAPTEST_DATA,2,3;1.0,12.8,0")
        assertEquals(listOf(13.2f, 13.0f, 12.8f), vm.batteryTestDataPoints.value.map { it.voltage })
        assertEquals(2, sent.size)
        // a new test clears the points held from the last one
        feed("\$CAPTEST_STATUS,ST=COMPLETED,AH=0,CAP=1.2,DUR=900,PTS=3", "\$CAPTEST_STATUS,ST=WAITING,PTS=0")
        assertTrue(vm.batteryTestDataPoints.value.isEmpty())
    }

    @Test
    fun mpptTestStatusCarriesTheMaxPowerPoint() {
        feed("\$MPPTTEST_STATUS,RUN=1,REMAIN=60")
        assertTrue(vm.mpptTestStatus.value.isRunning)
        assertEquals(60, vm.mpptTestStatus.value.remainingTime)
        assertNull(vm.mpptTestStatus.value.maxPowerPoint)
        feed("\$MPPTTEST_STATUS,RUN=0,REMAIN=0,V=17.8,I=2.4,P=42.7,TS=1714536000")
        val mpp = vm.mpptTestStatus.value.maxPowerPoint!!
        assertFalse(vm.mpptTestStatus.value.isRunning)
        assertEquals(42.7f, mpp.power, 1e-4f)
        // TS is in seconds and is stored multiplied by 1000 as milliseconds.
        assertEquals(1714536000000L, mpp.timestamp)
    }

    @Test
    fun equalizationAcksGiveTheResultText() {
        val results = mutableListOf<Pair<Boolean, String>>()
        parser.onEqualizationResult = { ok, message -> results += ok to message }
        // OK and NOT_SUPPORTED each get a fixed text; any other ERR reason, here BUSY, is appended
        // to a generic failure text.
        feed("\$ACK,EQ,START,OK", "\$ACK,EQ,START,ERR,NOT_SUPPORTED", "\$ACK,EQ,START,ERR,BUSY")
        assertEquals(listOf(true to "均衡已启动", false to "该电池类型不支持均衡", false to "开始均衡失败: BUSY"), results)
    }

    @Test
    fun setTimeAckRefreshesEnergyThenDailyAndMonthly() {
        var acknowledged = false
        parser.onTimestampSyncAcknowledged = { acknowledged = true }
        // The ack fires onTimestampSyncAcknowledged and immediately sends $QUERY,ENERGY.
        feed("\$ACK,CFG,SET_TIME,OK")
        assertTrue(acknowledged)
        assertEquals(listOf("\$QUERY,ENERGY"), sent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199))
        // At 1199 ms the delayed refresh has not run yet.
        assertEquals(1, sent.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // By 1599 ms ENERGY has been queried again, followed by DAILY7 and MONTHLY12, so the delay
        // lies between 1200 and 1599 ms.
        assertEquals(listOf("\$QUERY,ENERGY", "\$QUERY,ENERGY", "\$QUERY,DAILY7", "\$QUERY,MONTHLY12"), sent)
    }

    @Test
    fun malformedAndUnknownLinesAreLoggedAndChangeNothing() {
        val before = data.value
        // Seven lines are malformed: SOC=high, a VOLT48H header with x, a CAPTEST_DATA page with
        // no transfer in progress, the incomplete ACK, LOG_COUNT many, a bare ALERT and an empty
        // CFG_CURRENT_THR. $NOPE is the one unknown tag, and "noise" has no $ and adds to neither
        // count.
        feed("\$REALTIME,BV=12.5,SOC=high", "\$VOLT48H,0,x", "\$CAPTEST_DATA,5,9;1,2,0", "\$ACK,LOAD_ON",
            "\$LOG_COUNT,many", "\$ALERT", "\$CFG_CURRENT_THR,", "\$NOPE,1", "noise")
        // The REALTIME line is rejected whole, so even its valid BV=12.5 is not applied.
        assertEquals(before, data.value)
        assertTrue(vm.voltHistoryPoints.value.isEmpty() && vm.batteryTestDataPoints.value.isEmpty())
        assertTrue(sent.isEmpty())
        // Exactly one line is logged as an unknown reply and seven as parse failures.
        assertEquals(1, logs.count { it.startsWith("未知应答") })
        assertEquals(7, logs.count { it.startsWith("应答解析失败") })
    }
}
