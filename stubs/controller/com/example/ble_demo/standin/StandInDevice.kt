// Stand-in for the solar charge controller (test-side, not part of the app): the simulated device
// behind StandInController. It reads command lines and answers in the one wire grammar (see
// BleProtocolParser's doc comment) with values it keeps and computes from a small battery / solar /
// load simulation that runs on Robolectric's clock. It holds no app logic.
package com.example.ble_demo.standin

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

internal class StandInDevice(
    private val model: String,
    var batteryVoltage: Float,
    setupRequired: Boolean,
    private val send: (String) -> Unit
) {
    private class Day(var gen: Float = 0f, var con: Float = 0f, var vMax: Float = 0f, var vMin: Float = 99f,
                      var pChg: Float = 0f, var pDis: Float = 0f)
    private class Log(val ts: Long, val type: Int, val value: Int, val valid: Boolean)

    private val k = if (batteryVoltage > 18f) 2 else 1 // 12 V or 24 V system
    private val isMppt = model.endsWith("M")
    private val capacityAh = 100f
    private val handler = Handler(Looper.getMainLooper())
    private val startMs = SystemClock.elapsedRealtime()
    private var lastStepMs = startMs

    private var battery = batteryDefaults(setupRequired)
    private var load = loadDefaults()
    private var thresholdA = 0.100f
    private var loadOn = false
    private var loadProtected = false
    private var lowAlertSent = false
    private var eqRunning = false
    private var fixedPwm: Int? = null

    // the RTC starts at its power-on default until the app sets the time
    private var rtcOffsetSec = 1704067200L
    private var tzMin = 0
    private var synced = false

    // running totals and history
    private var totalGen = 0f
    private var totalCon = 0f
    private var invalidGen = 0f
    private var invalidCon = 0f
    private val days = sortedMapOf<Long, Day>()
    private val volt48 = ArrayDeque<String>()
    private var nextVoltSampleSec = 0L
    private val logs = mutableListOf<Log>()

    // tests
    private var capState = "IDLE"
    private var capAh = 0f
    private var capCapacity = 0f
    private var capStartSec = 0L
    private val capPoints = mutableListOf<String>()
    private var mpptRemain = 0
    private var mpptTotal = 0
    private var mpptBest: Triple<Float, Float, Float>? = null
    private var lastMpptPower = 0f

    // values of the latest simulation step
    private var pv = 0f; private var pi = 0f; private var chargeA = 0f; private var loadA = 0f
    private var pwm = 0; private var stage = "BULK"

    init {
        addLog(7, 1)
        step(0f)
    }

    private fun batteryDefaults(setup: Boolean) = linkedMapOf(
        "TYPE" to "4", "SV" to "A", "AV" to "A${12 * k}", "DV" to "${12 * k}", "NV" to v(12.8f), "FCV" to v(14.4f),
        "ABS" to "120", "FRV" to v(13.2f), "FLV" to v(13.6f), "BSV" to v(13.0f), "FULL" to v(14.4f), "LVD" to v(11.2f),
        "LVR" to v(12.6f), "OVR" to v(14.5f), "OVP" to v(15.0f), "EQV" to v(14.6f), "EQT" to "60", "EQP" to "30",
        "TC" to "0", "SSD" to "3", "PTC" to "0.2", "MCC" to "0", "SETUP" to if (setup) "1" else "0"
    )

    private fun loadDefaults() = linkedMapOf(
        "AS" to "0", "M" to "1", "P" to "1", "LD" to v(11.2f) + "V", "LR" to v(12.6f) + "V", "LDL" to "5000ms",
        "US" to v(10.8f) + "V", "OT" to "30.0A", "OD" to "1000ms", "HT" to "80C", "HR" to "70C", "AO" to v(12.6f) + "V",
        "AF" to v(11.8f) + "V", "AD" to "3000ms", "TE" to "0", "SEGS" to "0:1800:480:0:2000:240:0:0600:120:0:1200:60"
    )

    private fun v(volts12: Float) = f(volts12 * k, 1)

    /** Handles one command line, as the app wrote it (no CR/LF). */
    fun handle(command: String) {
        advance()
        val body = command.removePrefix("$")
        val arg = body.substringAfter(':', "")
        val parts = body.substringBefore(':').split(',')
        val head = parts.take(2).joinToString(",")
        val ack = { ok: Boolean, reason: String -> send("\$ACK,$head,${if (ok) "OK" else "ERR"}${if (reason.isEmpty()) "" else ",$reason"}") }
        when (head) {
            "QUERY,REALTIME", "QUERY_REALTIME", "QUERY_BATTERY", "QUERY_POWER", "QUERY_STATUS" -> send(realtime())
            "LOAD_ON" -> if (loadProtected || batteryVoltage < num(load["LD"])) {
                ack(false, "Low Voltage")
            } else {
                loadOn = true; addLog(14, 0); ack(true, "")
            }
            "LOAD_OFF" -> { loadOn = false; loadProtected = false; addLog(15, 0); ack(true, "") }
            "CFG,GET_BAT" -> send("\$CFG_BAT," + kv(battery))
            "CFG,SET_BAT" -> {
                battery.putAll(pairs(arg)); battery["SETUP"] = "0"
                addLog(13, num(battery["TYPE"]).toInt()); ack(true, "")
            }
            "CFG,GET_LOAD" -> send("\$CFG_LOAD," + kv(load))
            "CFG,SET_LOAD" -> { load.putAll(pairs(arg)); ack(true, "") }
            "CFG,GET_CURRENT_THR" -> send("\$CFG_CURRENT_THR,${f(thresholdA, 3)}")
            "CFG,SET_CURRENT_THR" -> { thresholdA = num(arg); ack(true, ""); send("\$CFG_CURRENT_THR,${f(thresholdA, 3)}") }
            "GET,VERSION" -> send("\$VERSION,MODEL=$model,ID=${model.takeLast(4)}-0001,HW=1.0,SW=1.0.0,ADC=1")
            "CFG,SET_TZ" -> { tzMin = num(arg).toInt(); ack(true, "") }
            "CFG,SET_TIME" -> { rtcOffsetSec = num(arg).toLong() - uptimeSec(); synced = true; ack(true, "") }
            "GET,DATETIME" -> send("\$DATETIME,TS=${rtcSec()},RAW=${rtcSec()},TZ=$tzMin,SYNC=${if (synced) 1 else 0}")
            "QUERY,ENERGY" -> send(energy())
            "QUERY,DAILY7" -> send(history("DAILY7", days.entries.toList().takeLast(7).map { it.key to it.value }))
            "QUERY,MONTHLY12" -> send(history("MONTHLY12", months().takeLast(12)))
            "QUERY,VOLT48H" -> sendVolt48h()
            "QUERY,MPPT" -> send(mppt())
            "CFG,CLEAR_VOLT48H" -> { volt48.clear(); ack(true, "") }
            "CFG,CLEAR_STATS" -> { days.clear(); totalGen = 0f; totalCon = 0f; invalidGen = 0f; invalidCon = 0f; ack(true, "") }
            "CFG,TRIGGER_HOURLY_SNAPSHOT" -> { sampleVolt(); ack(true, "") }
            "CFG,TRIGGER_DAILY_ARCHIVE", "CFG,TRIGGER_MONTHLY_ARCHIVE" -> ack(true, "") // records are kept live
            "CFG,FACTORY_RESET" -> {
                battery = batteryDefaults(true); load = loadDefaults(); thresholdA = 0.100f
                loadOn = false; eqRunning = false; fixedPwm = null; logs.clear(); addLog(7, 1); ack(true, "")
            }
            "LOG,GET_COUNT" -> send("\$LOG_COUNT,${logs.size}")
            "LOG,GET_DATA" -> {
                val start = num(parts.getOrNull(2)).toInt()
                send("\$LOG_DATA," + logs.withIndex().drop(start).take(10).joinToString(";") { (i, l) ->
                    "$i,${l.ts},${l.type},${l.value},${if (l.valid) 1 else 0}"
                })
            }
            "LOG,CLEAR" -> { logs.clear(); ack(true, "") }
            "MPPTTEST,START" -> if (stage != "BULK") ack(false, "NOT_BULK") else {
                mpptTotal = num(parts.getOrNull(2) ?: "60").toInt(); mpptRemain = mpptTotal; mpptBest = null
                ack(true, ""); handler.postDelayed(mpptTick, 1000)
            }
            "MPPTTEST,STOP" -> { handler.removeCallbacks(mpptTick); mpptRemain = 0; ack(true, ""); send(mpptStatus()) }
            "CAPTEST,START" -> {
                capState = "DISCHARGING"; capAh = 0f; capCapacity = 0f; capStartSec = uptimeSec(); capPoints.clear()
                ack(true, "")
            }
            "CAPTEST,STOP" -> { capState = "IDLE"; ack(true, "") }
            "CAPTEST,STATUS" -> send("\$CAPTEST_STATUS,ST=$capState,AH=${f(capAh)},CAP=${f(capCapacity)}," +
                "DUR=${if (capState == "IDLE") 0 else uptimeSec() - capStartSec},PTS=${capPoints.size}")
            "CAPTEST,GET_DATA" -> {
                val start = num(parts.getOrNull(2)).toInt()
                send("\$CAPTEST_DATA,$start,${capPoints.size}" + capPoints.drop(start).take(20).joinToString("") { ";$it" })
            }
            "EQ,START" -> if (num(battery["TYPE"]).toInt() in listOf(0, 1, 3, 5, 6)) {
                eqRunning = true; ack(true, "")
            } else ack(false, "NOT_SUPPORTED")
            "EQ,STOP" -> { eqRunning = false; ack(true, "") }
            "DEBUG,FRAME_TEST" -> send("\$DEBUG_FRAME_TEST,LEN=${command.length}")
            "DEBUG,ADC5" -> send("\$DEBUG_ADC5,CH1=${adc(batteryVoltage / 11)},CH2=${adc(pv / 11)},CH3=${adc(chargeA * 0.1f)}," +
                "CH4=${adc(loadA * 0.1f)},TEMP=${f(temperature(), 1)}")
            "DEBUG,CALXY10" -> send("\$DEBUG_CALXY10," + (0 until 10).joinToString(",") { "X$it=${adc(it * 3f / 11)},Y$it=${it * 3000}" })
            "DEBUG,PWM_SCAN" -> pwmScan()
            "DEBUG,FIXED_PWM" -> {
                fixedPwm = parts.getOrNull(2)?.toIntOrNull()
                send("\$DEBUG_FIXED_PWM,EN=${if (fixedPwm != null) 1 else 0},VAL=${fixedPwm ?: 0}")
            }
            else -> if (command.startsWith("$")) ack(false, "UNKNOWN")
        }
    }

    // ---------- simulation ----------

    private fun uptimeSec() = (lastStepMs - startMs) / 1000
    private fun rtcSec() = rtcOffsetSec + uptimeSec()
    private fun offset() = ZoneOffset.ofTotalSeconds(tzMin * 60)
    private fun dayStart(sec: Long) = Instant.ofEpochSecond(sec).atOffset(offset()).toLocalDate().atStartOfDay().toEpochSecond(offset())
    private fun temperature() = 25f + (pv * pi + batteryVoltage * loadA) / 20f
    private fun soc() = ((batteryVoltage / k - 11.5f) / 1.9f * 100f).coerceIn(0f, 100f)

    /** Panel current at voltage [v]; the sun moves slowly between 60 % and 100 %. */
    private fun panelCurrent(v: Float): Float {
        val sun = 0.8f + 0.2f * sin(2 * PI * uptimeSec() / 600.0).toFloat()
        return (5f * sun * (1 - exp((v - 22f * k) / (1.5f * k)))).coerceAtLeast(0f)
    }

    private fun panelMpp(): Pair<Float, Float> =
        (1..220).map { it * 0.1f * k }.maxBy { it * panelCurrent(it) }.let { it to panelCurrent(it) }

    /** Brings the state up to now in steps of at most one minute (at least one step, maybe of zero). */
    private fun advance() {
        val now = SystemClock.elapsedRealtime()
        do {
            val dt = minOf(60_000L, now - lastStepMs)
            lastStepMs += dt
            step(dt / 3_600_000f)
        } while (lastStepMs < now)
        val lvd = num(load["LD"])
        if (loadOn && batteryVoltage < lvd) {
            loadOn = false; loadProtected = true; addLog(18, (batteryVoltage * 1000).toInt()); send("\$ALERT,1203,WARNING")
        } else if (loadProtected && batteryVoltage >= num(load["LR"])) {
            loadProtected = false; loadOn = true; addLog(19, (batteryVoltage * 1000).toInt())
        }
        if (soc() < 20f && !lowAlertSent) {
            lowAlertSent = true; addLog(1, (batteryVoltage * 1000).toInt()); send("\$ALERT,1101,WARNING")
        } else if (soc() > 30f) lowAlertSent = false
    }

    private fun step(hours: Float) {
        val target = num(battery[if (eqRunning) "EQV" else "FCV"])
        val (mppV, mppI) = panelMpp()
        if (isMppt) { pv = mppV; pi = mppI } else { pv = minOf(batteryVoltage + 0.5f, 22f * k); pi = panelCurrent(pv) }
        val available = pv * pi * 0.96f / batteryVoltage
        val maxCharge = num(battery["MCC"]).takeIf { it > 0f } ?: 40f
        stage = when {
            capState == "DISCHARGING" -> "PROTECTION"
            eqRunning -> "EQUALIZATION"
            batteryVoltage < target - 0.3f * k -> "BULK"
            batteryVoltage < target -> "ABSORPTION"
            else -> "FLOAT"
        }
        chargeA = when (stage) {
            "PROTECTION" -> 0f
            "BULK", "EQUALIZATION" -> minOf(available, maxCharge)
            "ABSORPTION" -> minOf(available, maxCharge) * (target - batteryVoltage) / (0.3f * k)
            else -> minOf(available, 0.2f)
        }
        pwm = fixedPwm ?: if (available > 0f) (chargeA / available * 100).roundToInt() else 0
        loadA = if (loadOn) 2f else 0f
        val testA = if (capState == "DISCHARGING") 10f else 0f
        val net = chargeA - loadA - testA
        batteryVoltage = (batteryVoltage + net * hours / capacityAh * 1.9f * k).coerceIn(9f * k, 15.5f * k)

        val gen = batteryVoltage * chargeA * hours
        val con = batteryVoltage * loadA * hours
        totalGen += gen; totalCon += con
        if (synced) {
            val day = days.getOrPut(dayStart(rtcSec())) { Day() }
            day.gen += gen; day.con += con
            day.vMax = maxOf(day.vMax, batteryVoltage); day.vMin = minOf(day.vMin, batteryVoltage)
            day.pChg = maxOf(day.pChg, batteryVoltage * chargeA); day.pDis = maxOf(day.pDis, batteryVoltage * loadA)
        } else {
            invalidGen += gen; invalidCon += con
        }
        if (uptimeSec() >= nextVoltSampleSec) { sampleVolt(); nextVoltSampleSec += 1800 }
        if (capState == "DISCHARGING" || capState == "CHARGING") capacityStep(hours, testA)
    }

    private fun capacityStep(hours: Float, testA: Float) {
        val phase = if (capState == "DISCHARGING") 0 else 1
        val before = capAh
        capAh += (if (phase == 0) testA else chargeA) * hours
        if (capAh.toInt() > before.toInt() || capPoints.isEmpty()) capPoints += "${f(capAh)},${f(batteryVoltage)},$phase"
        if (phase == 0 && batteryVoltage <= num(battery["LVD"])) {
            capCapacity = capAh; capAh = 0f; capState = "CHARGING"
        } else if (phase == 1 && stage == "FLOAT") capState = "COMPLETED"
    }

    private fun sampleVolt() {
        volt48.addLast("${rtcSec()},${f(batteryVoltage)},${f(chargeA - loadA)},$pwm")
        while (volt48.size > 96) volt48.removeFirst()
    }

    private fun addLog(type: Int, value: Int) {
        logs += Log(if (synced) rtcSec() else uptimeSec(), type, value, synced)
    }

    // ---------- replies ----------

    private fun realtime(): String {
        val soc = soc()
        val bs = when {
            batteryVoltage > num(battery["OVP"]) -> "OVP"
            batteryVoltage < num(battery["LVD"]) -> "CRITICAL"
            soc < 20f -> "LOW"
            else -> "NORMAL"
        }
        val net = chargeA - loadA - if (capState == "DISCHARGING") 10f else 0f
        val ls = if (loadProtected) "PROTECTED_LV" else if (loadOn) "ON" else "OFF"
        return "\$REALTIME,BV=${f(batteryVoltage)},BI=${f(net)},BP=${f(batteryVoltage * net, 1)},SOC=${soc.roundToInt()}," +
            "CS=$stage,BS=$bs,PV=${f(pv)},PI=${f(pi)},PP=${f(pv * pi, 1)},PS=${if (pi > 0f) "OK" else "NONE"}," +
            "LV=${f(if (loadOn) batteryVoltage - 0.05f else 0f)},LI=${f(loadA)},LP=${f(batteryVoltage * loadA, 1)},LS=$ls," +
            "T=${f(temperature(), 1)},PWM=$pwm,PF=200Hz,EFF=96.0,CHG=${if (stage == "PROTECTION") 0 else 1}," +
            "PROT=${if (loadProtected) "LOAD_LV" else "NONE"},EQ=${if (eqRunning) "RUNNING" else "IDLE"},USB=ON"
    }

    private fun energy(): String {
        val today = if (synced) days[dayStart(rtcSec())] else null
        val monthStart = months().lastOrNull()?.second
        return "\$ENERGY,TGEN=${f(today?.gen ?: 0f, 1)},TCON=${f(today?.con ?: 0f, 1)},AGEN=${f(totalGen, 1)},ACON=${f(totalCon, 1)}," +
            "MGEN=${f(monthStart?.gen ?: 0f, 1)},MCON=${f(monthStart?.con ?: 0f, 1)},TV=${if (synced) 1 else 0}," +
            "IGEN=${f(invalidGen, 1)},ICON=${f(invalidCon, 1)}"
    }

    private fun months(): List<Pair<Long, Day>> = days.entries
        .groupBy { Instant.ofEpochSecond(it.key).atOffset(offset()).toLocalDate().withDayOfMonth(1).atStartOfDay().toEpochSecond(offset()) }
        .map { (month, list) ->
            month to Day(list.sumOf { it.value.gen.toDouble() }.toFloat(), list.sumOf { it.value.con.toDouble() }.toFloat(),
                list.maxOf { it.value.vMax }, list.minOf { it.value.vMin }, list.maxOf { it.value.pChg }, list.maxOf { it.value.pDis })
        }

    private fun history(tag: String, records: List<Pair<Long, Day>>): String =
        if (!synced) "\$$tag,ERR,TIME_UNSYNCED"
        else "\$$tag" + records.joinToString(";", prefix = if (records.isEmpty()) "" else ",") { (ts, d) ->
            "$ts,${f(d.gen, 1)},${f(d.con, 1)},${f(d.vMax)},${f(d.vMin)},${f(d.pChg, 1)},${f(d.pDis, 1)}"
        }

    private fun sendVolt48h() {
        val pages = volt48.chunked(16)
        if (pages.isEmpty()) send("\$VOLT48H,0,0,${if (synced) 1 else 0}")
        pages.forEachIndexed { i, page -> send("\$VOLT48H,$i,${pages.size},${if (synced) 1 else 0};" + page.joinToString(";")) }
    }

    private fun mppt(): String {
        val power = pv * pi
        val direct = (batteryVoltage + 0.5f).let { it * panelCurrent(it) }
        val line = "\$MPPT,ALG=${if (isMppt) "P&O" else "PWM_DIRECT"},ST=RUNNING,DIR=${if (power > lastMpptPower) "INC" else "HOLD"}," +
            "OSC=0,STB=${(100 - abs(power - lastMpptPower) / maxOf(power, 1f) * 100).roundToInt()},EFF=96.0," +
            "GAIN=${f((power - direct) / maxOf(direct, 1f) * 100, 1)},PWM=$pwm,TYPE=${if (isMppt) "LOAD_AWARE" else "PWM_DIRECT"}," +
            "MODE=${if (isMppt) "SOLAR" else "DIRECT"},LP=${f(lastMpptPower, 1)},CP=${f(power, 1)},SP=${f(power, 1)},LPWM=$pwm,DT=1000,RUN=1"
        lastMpptPower = power
        return line
    }

    /** One second of the MPPT test: sweeps the panel from open circuit down and keeps the best point. */
    private val mpptTick = object : Runnable {
        override fun run() {
            advance()
            mpptRemain--
            val v = 22f * k * mpptRemain / mpptTotal
            val p = v * panelCurrent(v)
            if (p > (mpptBest?.third ?: -1f)) mpptBest = Triple(v, panelCurrent(v), p)
            send(mpptStatus())
            if (mpptRemain > 0) handler.postDelayed(this, 1000)
        }
    }

    private fun mpptStatus() = "\$MPPTTEST_STATUS,RUN=${if (mpptRemain > 0) 1 else 0},REMAIN=$mpptRemain" +
        (mpptBest?.let { (v, i, p) -> ",V=${f(v)},I=${f(i)},P=${f(p, 1)},TS=${rtcSec()}" } ?: "")

    private fun pwmScan() {
        send("\$DEBUG_PWM_SCAN,START")
        val samples = (1..10).map { i ->
            val duty = i * 10
            val v = minOf(batteryVoltage * 100 / duty, 22f * k)
            val sp = v * panelCurrent(v)
            send("\$DEBUG_PWM_SCAN,SAMPLE,IDX=${i - 1},PWM=$duty,BP=${f(sp * 0.96f, 1)},SP=${f(sp, 1)},BV=${f(batteryVoltage)},PV=${f(v)}")
            Triple(duty, sp * 0.96f, sp)
        }
        val best = samples.maxBy { it.second }
        send("\$DEBUG_PWM_SCAN,DONE,PWM=${best.first},BP=${f(best.second, 1)},SP=${f(best.third, 1)}")
    }

    // ---------- text helpers ----------

    /** 12-bit reading of a pin voltage on a 3.3 V reference (voltages come through 11:1 dividers, currents 0.1 V/A). */
    private fun adc(pinVolts: Float) = (pinVolts / 3.3f * 4095).roundToInt().coerceIn(0, 4095)
    private fun f(x: Float, digits: Int = 2) = String.format(Locale.US, "%.${digits}f", x)
    private fun kv(map: Map<String, String>) = map.entries.joinToString(",") { "${it.key}=${it.value}" }
    private fun pairs(text: String) = text.split(',').filter { '=' in it }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    private fun num(text: String?) = text?.let { Regex("^[+-]?\\d+(\\.\\d+)?").find(it.trim())?.value?.toFloat() } ?: 0f
}
