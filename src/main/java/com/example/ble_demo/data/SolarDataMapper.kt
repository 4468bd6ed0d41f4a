/*
 * Turns one decoded Bluetooth snapshot (`BluetoothSolarData`) into the app's `SolarControllerData`
 * and `SystemTimeData` models by merging it into the previous state. `mapToControllerData` is the
 * entry point: it rebuilds each section and calls the small converters below to turn strings and
 * integer codes into enums. Flags decide which sections are replaced and which are carried over:
 * `batteryConfigReceived`, `loadConfigReceived`, an `"UNKNOWN"` MPPT algorithm and the `"未知"`
 * device-info text. Because untouched sections come from `currentData`, callers must pass the
 * latest model each time so configuration read earlier is not lost. The object holds no state of
 * its own.
 */
package com.example.ble_demo.data

import android.util.Log
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.model.UsbData

/**
 * Shared tag for every `Log` call in this file, so mapper messages can be filtered together in
 * logcat.
 */
private const val TAG = "SolarDataMapper"

/**
 * 太阳能数据映射器
 * 负责将蓝牙数据转换为业务模型数据
 */
object SolarDataMapper {

    /**
     * 将蓝牙太阳能数据转换为控制器数据
     * @param bluetoothData 蓝牙数据
     * @param currentData 当前控制器数据
     * @return 更新后的控制器数据
     */
    fun mapToControllerData(
        bluetoothData: BluetoothSolarData,
        currentData: SolarControllerData
    ): SolarControllerData {
        // 电池数据
        val batteryConfig = if (bluetoothData.batteryConfigReceived) {
            // Logged on every mapping call whose snapshot carries the battery configuration, not
            // only the first one.
            Log.d(TAG, "接收到电池配置数据，更新配置参数")
            // The configuration is rebuilt from scratch, so every battery setting comes from this
            // snapshot; none is merged with the previous config. Type, configured voltage and
            // detected voltage are converted here and again for `BatteryData` below, using the
            // same inputs, so both places agree.
            BatteryConfig(
                batteryType = convertBatteryType(bluetoothData.batteryType),
                systemVoltage = convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage),
                nominalVoltage = bluetoothData.batteryNominalVoltage,

                // 充电参数
                fastChargeVoltage = bluetoothData.batteryFastChargeVoltage,
                absorptionDuration = bluetoothData.batteryAbsorptionDuration,
                floatChargeVoltage = bluetoothData.batteryFloatChargeVoltage,
                fastReturnVoltage = bluetoothData.batteryFastReturnVoltage,
                bulkChargeStartVoltage = bluetoothData.batteryBulkChargeStartVoltage,
                fullChargeVoltage = bluetoothData.batteryFullChargeVoltage,

                // 保护参数
                overVoltageProtection = bluetoothData.batteryOverVoltageProtection,
                lowVoltageDisconnect = bluetoothData.batteryLowVoltageDisconnect,
                lowVoltageReturn = bluetoothData.batteryLowVoltageReturn,
                overVoltageReturn = bluetoothData.batteryOverVoltageReturn,

                // 均衡设置
                equalizationVoltage = bluetoothData.batteryEqualizationVoltage,
                equalizationDuration = bluetoothData.batteryEqualizationDuration,
                equalizationPeriod = bluetoothData.batteryEqualizationPeriod,
                temperatureCompensation = bluetoothData.batteryTemperatureCompensation,
                stateSwitchDelay = bluetoothData.batteryStateSwitchDelay,
                prechargeThresholdCurrent = bluetoothData.batteryPrechargeThresholdCurrent,
                maxChargeCurrent = bluetoothData.batteryMaxChargeCurrent,
                lithium24VSeries = inferLithium24VSeries(
                    type = convertBatteryType(bluetoothData.batteryType),
                    nominalVoltage = bluetoothData.batteryNominalVoltage,
                    systemVoltage = convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage),
                    detectedVoltage = convertDetectedVoltage(bluetoothData.batteryDetectedVoltage)
                )
            )
        } else {
            // 不更新电池配置
            currentData.battery.config
        }

        // 计算充电状态：充电停用或保护状态下 isCharging=false
        val chargeDisabled = !bluetoothData.chargeEnabled ||
                bluetoothData.protectionStatus.contains("CHG", ignoreCase = true)
        // The state name is uppercased before an exact list lookup, so `"float"` matches. With
        // charging enabled and no CHG protection, `"FLOAT"` at 0 A gives true, while `"IDLE"` at
        // 0.05 A gives false because the current is not above 0.1.
        val isChargingByState = bluetoothData.chargeState.uppercase() in listOf(
            "BULK", "ABSORPTION", "FLOAT", "EQUALIZATION", "PRECHARGE"
        )
        // Disabled charging or any protection flag containing "CHG" (any case) forces false, even
        // in a charging state or with current flowing. Otherwise either a charging state name or a
        // current above 0.1 A counts as charging; PROTECTION (charging stopped) is not a charging
        // state.
        val isActuallyCharging = if (chargeDisabled) false else (isChargingByState || bluetoothData.chargeCurrent > 0.1f)

        // Live readings such as voltage, current, SOC, status and stage are always taken from the
        // snapshot. The configuration-derived fields switch on the same `batteryConfigReceived`
        // flag as `batteryConfig`, so all of them change together or stay together. When no
        // configuration arrived, `activeSystemVoltage` keeps its previous value, even if the
        // device has changed its running voltage since.
        val batteryData = BatteryData(
            voltage = bluetoothData.batteryVoltage,
            current = bluetoothData.chargeCurrent,
            capacity = bluetoothData.batterySoc,
            status = convertBatteryStatus(bluetoothData.batteryStatus),
            isCharging = isActuallyCharging,
            chargingStage = BleConstants.convertChargeStateToEnum(bluetoothData.chargeState),

            // 配置字段映射（电池配置标志为true时使用蓝牙数据，否则保持现有数据）
            type = if (bluetoothData.batteryConfigReceived)
                convertBatteryType(bluetoothData.batteryType) else currentData.battery.type,
            systemVoltage = if (bluetoothData.batteryConfigReceived)
                convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage)
                else currentData.battery.systemVoltage,
            activeSystemVoltage = if (bluetoothData.batteryConfigReceived)
                convertActiveSystemVoltage(bluetoothData.batteryActiveSystemVoltage, convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage))
                else currentData.battery.activeSystemVoltage,
            detectedVoltage = if (bluetoothData.batteryConfigReceived)
                convertDetectedVoltage(bluetoothData.batteryDetectedVoltage)
                else currentData.battery.detectedVoltage,
            config = batteryConfig
        )

        // 太阳能板数据
        val solarPanelData = SolarPanelData(
            voltage = bluetoothData.solarVoltage,
            current = bluetoothData.solarCurrent,
            power = bluetoothData.solarPower,
            // 发电数据保持现有数据
            todayGeneration = currentData.solarPanel.todayGeneration,
            totalGeneration = currentData.solarPanel.totalGeneration
        )

        // 负载数据（电子负载）
        val loadData = if (bluetoothData.loadConfigReceived) {
            // Logged on every mapping call whose snapshot includes the load configuration.
            Log.d(TAG, "接收到负载配置数据，更新配置参数")
            // With a configuration present, the whole `LoadData` is rebuilt from the snapshot. The
            // one exception is the timer segments, which can still fall back to `currentData`
            // inside `convertTimerSegments`. The two temperature thresholds are truncated to whole
            // numbers by `toInt`, so 65.9 becomes 65.
            LoadData(
                voltage = bluetoothData.loadVoltage,
                current = bluetoothData.loadCurrent,
                power = bluetoothData.loadPower,
                isOn = bluetoothData.loadStatus.equals("ON", ignoreCase = true),
                mode = when (bluetoothData.loadControlMode) {
                    // Only codes 2 and 3 give a non-manual mode. Codes 0 and 1, and any other
                    // value such as 7, all give MANUAL.
                    0 -> LoadMode.MANUAL        // 0x00: 手动控制
                    1 -> LoadMode.MANUAL        // 0x01: 手动控制
                    2 -> LoadMode.AUTO          // 0x02: 自动模式
                    3 -> LoadMode.SEGMENT_TIMER // 0x03: 分段定时器模式
                    else -> LoadMode.MANUAL     // 默认为手动模式
                },
                // 自动模式配置
                autoOnVoltage = bluetoothData.loadAutoOnVoltage,   // 开灯电压
                autoOffVoltage = bluetoothData.loadAutoOffVoltage, // 关灯电压
                autoVoltageDelay = bluetoothData.loadAutoDelay,           // 延时时间
                // 分段定时器配置
                timerSegments = convertTimerSegments(bluetoothData, currentData.load.timerSegments),
                // 保护参数配置
                protectionEnabled = bluetoothData.loadProtection,                    // 负载保护
                protectionLowVoltage = bluetoothData.loadLowVoltageDisconnect,       // 欠压关断电压
                protectionLowReturn = bluetoothData.loadLowVoltageReturn,               // 欠压恢复电压
                protectionLowDelay = bluetoothData.loadLowVoltageDelay,                 // 欠压延时
                protectionUltraLowStandby = bluetoothData.loadUltraLowVoltageStandby,      // 极限欠压待机电压
                protectionOvercurrent = bluetoothData.loadOverCurrentThreshold,       // 过流阈值电流
                protectionOvercurrentDelay = bluetoothData.loadOverCurrentDelay,               // 过流延时
                protectionOverheat = bluetoothData.loadOverTemperatureThreshold.toInt(), // 过温度阈值
                protectionOverheatRecovery = bluetoothData.loadOverTemperatureRecovery.toInt()    // 过温度恢复
            )
        } else {
            // 不更新负载配置，仅更新实时数据
            currentData.load.copy(
                voltage = bluetoothData.loadVoltage,
                current = bluetoothData.loadCurrent,
                power = bluetoothData.loadPower,
                isOn = bluetoothData.loadStatus.equals("ON", ignoreCase = true)
            )
        }

        // USB数据（5V供电）- 保持现有输出参数
        val usbData = UsbData(
            if (bluetoothData.usbStatus.equals("ON", ignoreCase = true)) 5.0f else 0.0f,
            0.0f, // 不包含电流数据
            bluetoothData.usbStatus.equals("ON", ignoreCase = true),
            // 保持现有的输出参数（不覆盖）
            currentData.usb.outputVoltage,
            currentData.usb.currentLimit,
            currentData.usb.lowVoltageDisconnect,
            currentData.usb.lowVoltageReturn
        )

        // 温度数据
        val temperatureData = TemperatureData(
            internal = bluetoothData.temperature,
            external = bluetoothData.temperature, // 使用相同温度值
            status = convertTemperatureStatus(bluetoothData.temperature)
        )

        // MPPT数据 - 只有算法不为"UNKNOWN"才更新
        val mpptData = if (bluetoothData.mpptAlgorithm != "UNKNOWN") {
            // The check is an exact, case-sensitive match on `"UNKNOWN"`. Any other text,
            // including `"unknown"`, is treated as valid, and then all eight MPPT fields are
            // replaced at once.
            MpptData(
                algorithm = bluetoothData.mpptAlgorithm,
                state = bluetoothData.mpptStatus,
                direction = bluetoothData.mpptDirection,
                oscillationCount = bluetoothData.mpptOscillation,
                stableCount = bluetoothData.mpptStability,
                efficiency = bluetoothData.mpptEfficiency,
                powerGain = bluetoothData.mpptPowerGain,
                pwmValue = bluetoothData.mpptPwmValue
            )
        } else {
            // 若当前无有效MPPT数据，则保持现状
            currentData.mppt
        }

        // 设备信息数据 - 检查字段不是默认值"未知"才更新
        val deviceInfo = if (
            bluetoothData.productModel != "未知" ||
            bluetoothData.productId != "未知" ||
            bluetoothData.hardwareVersion != "未知" ||
            bluetoothData.softwareVersion != "未知" ||
            bluetoothData.adcChipVersion != "未知"
        ) {
            // If at least one of the five fields differs from `"未知"`, all five are copied. Fields
            // that still read `"未知"` in this snapshot overwrite earlier good values. Other
            // `DeviceInfo` fields keep their current values through `copy`.
            currentData.deviceInfo.copy(
                productModel = bluetoothData.productModel,
                productId = bluetoothData.productId,
                hardwareVersion = bluetoothData.hardwareVersion,
                softwareVersion = bluetoothData.softwareVersion,
                adcChipVersion = bluetoothData.adcChipVersion
            )
        } else {
            // 若当前无有效设备信息，则保持现状
            currentData.deviceInfo
        }

        // Receiving any snapshot marks the controller connected. Seven sections are replaced, and
        // every other field of `SolarControllerData` is carried over unchanged from `currentData`.
        return currentData.copy(
            isConnected = true,
            battery = batteryData,
            solarPanel = solarPanelData,
            load = loadData,
            usb = usbData,
            temperature = temperatureData,
            mppt = mpptData,
            deviceInfo = deviceInfo
        )
    }

    /**
     * 将蓝牙时间数据转换为系统时间数据
     * @param bluetoothData 蓝牙数据
     * @param currentSystemTime 当前系统时间数据
     * @return 更新后的系统时间数据
     */
    fun mapTimeData(
        bluetoothData: BluetoothSolarData,
        currentSystemTime: SystemTimeData
    ): SystemTimeData {
        // The phone clock is read once, so `phoneTime` and `timeDifference` are based on the same
        // instant.
        val phoneTimeMillis = System.currentTimeMillis()
        // `timeDifference` is the device reading minus the phone reading, so a positive value
        // means the device value is larger. `isTimeSynced` requires the exact, case-sensitive text
        // `"SYNCED"`. Fields of `SystemTimeData` not listed here keep their current values.
        return currentSystemTime.copy(
            deviceTime = bluetoothData.deviceTime,
            rawDeviceTime = bluetoothData.rawDeviceTime,
            phoneTime = phoneTimeMillis,
            timeDifference = bluetoothData.deviceTime - phoneTimeMillis,
            isTimeSynced = bluetoothData.timeSyncStatus == "SYNCED",
            timeZone = bluetoothData.timeZone
        )
    }

    /**
     * 转换电池状态
     * @param status 电池状态字符串
     * @return 电池状态枚举
     */
    fun convertBatteryStatus(status: String): BatteryStatus {
        // Input is uppercased first, so `"ovp"` and `"Ovp"` both map to OVERVOLTAGE. Three
        // spellings lead to OVERVOLTAGE and three to UNDERVOLTAGE. Any unrecognised text falls
        // back to NORMAL, so an unknown status cannot be told apart from a healthy battery.
        return when (status.uppercase()) {
            "NORMAL" -> BatteryStatus.NORMAL
            "LOW" -> BatteryStatus.LOW
            "CRITICAL" -> BatteryStatus.CRITICAL
            "MISMATCH" -> BatteryStatus.MISMATCH
            "OVERVOLTAGE" -> BatteryStatus.OVERVOLTAGE
            "OVP" -> BatteryStatus.OVERVOLTAGE
            "UVP" -> BatteryStatus.UNDERVOLTAGE
            "DISCONNECTED", "DISCONNECT" -> BatteryStatus.DISCONNECT
            "OVERVOLT" -> BatteryStatus.OVERVOLTAGE
            "UNDERVOLTAGE", "UNDERVOLT" -> BatteryStatus.UNDERVOLTAGE
            else -> BatteryStatus.NORMAL
        }
    }

    /**
     * 转换配置系统电压
     * @param voltageStr 电压字符串
     * @return 配置系统电压枚举
     */
    fun convertConfiguredSystemVoltage(voltageStr: String): SystemVoltage {
        // Trimming and uppercasing let `" 24v "` map to V24 in the same way as `"24"`.
        val voltage = voltageStr.trim().uppercase()
        return when (voltage) {
            "12V", "12" -> SystemVoltage.V12
            "24V", "24" -> SystemVoltage.V24
            "36V", "36" -> SystemVoltage.V36
            "48V", "48" -> SystemVoltage.V48
            else -> {
                // Every value that matches none of the numeric cases becomes AUTO, whether or not
                // it starts with `"AUTO"`. For example, both `"AUTO"` and `"60V"` give AUTO.
                if (voltage.startsWith("AUTO")) {
                    SystemVoltage.AUTO
                } else {
                    SystemVoltage.AUTO
                }
            }
        }
    }

    /**
     * 转换运行系统电压
     * @param activeVoltageStr 活动电压字符串
     * @param fallbackConfigMode 回退配置模式
     * @return 运行系统电压枚举
     */
    fun convertActiveSystemVoltage(activeVoltageStr: String, fallbackConfigMode: SystemVoltage): SystemVoltage {
        // The input is trimmed and uppercased, so `"a24"` matches `"A24"` and gives V24. Auto
        // forms carrying a detected voltage are recognised only for 12 and 24. A value such as
        // `"AUTO48V"` takes the `fallbackConfigMode` branch, which the caller fills with the
        // configured system voltage.
        val activeVolt = activeVoltageStr.trim().uppercase()
        return when (activeVolt) {
            "12V", "12" -> SystemVoltage.V12
            "24V", "24" -> SystemVoltage.V24
            "36", "36V" -> SystemVoltage.V36
            "48", "48V" -> SystemVoltage.V48
            "AUTO", "A" -> SystemVoltage.AUTO
            // 自动模式下带检测电压的格式
            "A12", "AUTO12V" -> SystemVoltage.V12
            "A24", "AUTO24V" -> SystemVoltage.V24
            else -> {
                // 如果运行电压未知，继承配置模式
                fallbackConfigMode
            }
        }
    }

    /**
     * 转换检测电压
     * 数值表示检测到的电压 12=12V,24=24V,36=36V,48=48V
     * @param dvStr 检测电压字符串
     * @return 检测电压枚举
     */
    fun convertDetectedVoltage(dvStr: String): SystemVoltage {
        // Only the bare numbers 12, 24, 36 and 48 are recognised; the input is trimmed but not
        // uppercased or stripped of a unit. A value such as `"24V"` therefore gives AUTO, meaning
        // no detected voltage.
        return when (dvStr.trim()) {
            "12" -> SystemVoltage.V12
            "24" -> SystemVoltage.V24
            "36" -> SystemVoltage.V36
            "48" -> SystemVoltage.V48
            else -> SystemVoltage.AUTO
        }
    }

    /**
     * 转换电池类型
     * @param type 电池类型数值 (0-8)
     * @return 电池类型枚举
     */
    fun convertBatteryType(type: Int): BatteryType {
        // Codes outside 0..8, such as -1 or 9, fall back to SEALED, the same result as code 0. The
        // returned enum cannot distinguish an unknown code from a sealed battery.
        return when (type) {
            0 -> BatteryType.SEALED       // 0: 密封（免维护、起停电池）
            1 -> BatteryType.GEL          // 1: 胶体
            2 -> BatteryType.LITHIUM      // 2: 锂电池（通用锂电池）
            3 -> BatteryType.FLOODED      // 3: 开口
            4 -> BatteryType.LIFEPO4      // 4: 锂电池(LiFePO4)
            5 -> BatteryType.CUSTOM       // 5: 自定义
            6 -> BatteryType.AGM          // 6: AGM
            7 -> BatteryType.SODIUM_ION   // 7: 钠离子
            8 -> BatteryType.LMFP         // 8: LMFP
            // 异常值默认为密封
            else -> BatteryType.SEALED
        }
    }

    /**
     * 转换温度状态
     * @param temperature 温度值
     * @return 温度状态枚举
     */
    fun convertTemperatureStatus(temperature: Float): TemperatureStatus {
        // Both limits are exclusive. Exactly 60.0 and exactly 0.0 count as NORMAL, while 60.1 is
        // HIGH and -0.1 is LOW.
        return when {
            temperature > 60f -> TemperatureStatus.HIGH
            temperature < 0f -> TemperatureStatus.LOW
            else -> TemperatureStatus.NORMAL
        }
    }

    /**
     * 解析时间字符串
     * @param timeStr 时间字符串 (HH:MM格式)
     * @return Pair<Int, Int> 小时和分钟
     */
    fun parseTimeString(timeStr: String): Pair<Int, Int> {
        // Any input that does not split into exactly two parts gives (0, 0). For example, `"7"`
        // and `"10:30:00"` both give (0, 0).
        return try {
            val parts = timeStr.split(":")
            if (parts.size == 2) {
                // A part that is not a number becomes 0 on its own, so `"ab:15"` gives (0, 15).
                // Values out of range are clamped rather than rejected, so `"25:70"` gives (23,
                // 59).
                val hour = parts[0].toIntOrNull() ?: 0
                val minute = parts[1].toIntOrNull() ?: 0
                Pair(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
            } else {
                Pair(0, 0)
            }
        } catch (e: Exception) {
            // Logged together with the throwable, so the stack trace appears in logcat; the caller
            // still receives midnight (0, 0).
            Log.e(TAG, "时间解析失败: $timeStr", e)
            Pair(0, 0)
        }
    }

    /**
     * 转换定时器段数据
     * @param bluetoothData 蓝牙数据
     * @param currentSegments 当前段数据
     * @return 更新后的段数据
     */
    fun convertTimerSegments(
        bluetoothData: BluetoothSolarData,
        currentSegments: List<TimerSegment>
    ): List<TimerSegment> {
        // Any exception thrown while building the list is caught below, and the previous segments
        // are returned instead.
        return try {
            // 优先使用多段数据
            val hasNewSegmentData = bluetoothData.loadTimerSeg0Enabled || bluetoothData.loadTimerSeg1Enabled || bluetoothData.loadTimerSeg2Enabled || bluetoothData.loadTimerSeg3Enabled

            // If any of the four segment flags is set, all four segments are rebuilt, and disabled
            // ones become (false, 0, 0, 0). If every flag is false and `loadTimerEnabled` is also
            // false, the previous list is returned as it was. The result is then not four disabled
            // segments.
            if (hasNewSegmentData) {
                // 有多段数据，逐段转换
                listOf(
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg0Enabled, bluetoothData.loadTimerSeg0Start, bluetoothData.loadTimerSeg0Duration),
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg1Enabled, bluetoothData.loadTimerSeg1Start, bluetoothData.loadTimerSeg1Duration),
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg2Enabled, bluetoothData.loadTimerSeg2Start, bluetoothData.loadTimerSeg2Duration),
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg3Enabled, bluetoothData.loadTimerSeg3Start, bluetoothData.loadTimerSeg3Duration)
                )
            } else if (bluetoothData.loadTimerEnabled) {
                // 回退到单段定时器数据
                val (startHour, startMin) = parseTimeString(bluetoothData.loadTimerOnTime)
                // The off time is used only to derive a duration, because a `TimerSegment` stores
                // a start time and a length rather than an end time.
                val (endHour, endMin) = parseTimeString(bluetoothData.loadTimerOffTime)
                // An on time of 18:00 and an off time of 06:00 wrap past midnight, giving 720
                // minutes.
                val duration = calculateDurationMinutes(startHour, startMin, endHour, endMin)

                // Four entries are returned, matching the multi-segment branch. The single timer
                // occupies index 0, and the other three are set to disabled zeros.
                listOf(
                    TimerSegment(true, startHour, startMin, duration),  // 第一段启用
                    TimerSegment(false, 0, 0, 0),                       // 其他段禁用
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0)
                )
            } else {
                // 都没有定时器数据，保持当前状态
                currentSegments
            }
        } catch (e: Exception) {
            // Only the exception message is logged here, not the stack trace, unlike in
            // `parseTimeString`.
            Log.e(TAG, "转换定时器段数据失败: ${e.message}")
            currentSegments
        }
    }

    /**
     * 转换单个定时器段
     * @param enabled 是否启用
     * @param startTime 开始时间 (HH:MM格式)
     * @param durationMinutes 持续时间(分钟)
     * @return 单个定时器段
     */
    fun convertSingleTimerSegment(
        enabled: Boolean,
        startTime: String,
        durationMinutes: Int
    ): TimerSegment {
        // For a disabled segment, `startTime` and `durationMinutes` are ignored, so the result is
        // the same as the zeroed placeholder used elsewhere.
        return if (enabled) {
            // The start time goes through `parseTimeString`, so a malformed value becomes 00:00 or
            // a clamped time. `durationMinutes` is passed through unchanged and unchecked.
            val (hour, minute) = parseTimeString(startTime)
            TimerSegment(true, hour, minute, durationMinutes)
        } else {
            TimerSegment(false, 0, 0, 0)
        }
    }

    /**
     * 计算持续时间(分钟)
     * @param startHour 开始小时
     * @param startMinute 开始分钟
     * @param endHour 结束小时
     * @param endMinute 结束分钟
     * @return 持续时间(分钟)
     */
    fun calculateDurationMinutes(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int): Int {
        // Both times are converted to minutes since midnight. When the values come from
        // `parseTimeString`, they lie in 0..1439.
        val startTotalMinutes = startHour * 60 + startMinute
        val endTotalMinutes = endHour * 60 + endMinute

        // Equal start and end times give 0, not a full day. For example, 08:00 to 08:00 returns 0.
        return if (endTotalMinutes >= startTotalMinutes) {
            // 22:30 to 06:15 gives start 1350 and end 375. Since end is smaller, the else branch
            // returns (1440 - 1350) + 375 = 465 minutes.
            endTotalMinutes - startTotalMinutes
        } else {
            // 跨天情况：(1440 - start) + end
            (24 * 60 - startTotalMinutes) + endTotalMinutes
        }
    }

    /**
     * 推断 24V 锂电池串数。
     * 根据系统电压与标称电压按启发式规则判定，非 24V 系统默认 8 串。
     */
    private fun inferLithium24VSeries(
        type: BatteryType,
        nominalVoltage: Float,
        systemVoltage: SystemVoltage,
        detectedVoltage: SystemVoltage
    ): Lithium24VSeries {
        // A system counts as 24 V if it is configured as V24, or if it is configured as AUTO and
        // the detected voltage is 24. AUTO with a detected 12 V is not counted.
        val is24V = systemVoltage == SystemVoltage.V24 ||
            (systemVoltage == SystemVoltage.AUTO && detectedVoltage == SystemVoltage.V24)

        // For a system that is not 24 V, the battery type and nominal voltage are not examined at
        // all; the result is always S8.
        if (!is24V) return Lithium24VSeries.S8

        // Only the two lithium families below choose a series count from the nominal voltage.
        // Every other type, including SEALED and CUSTOM, gives S8.
        return when (type) {
            // A nominal voltage of 22.2 is below 24.15 and gives S6. A nominal voltage of 25.9
            // gives S7.
            BatteryType.LITHIUM -> {
                // 三元锂：6串约 22.2V / 7串约 25.9V
                if (nominalVoltage < 24.15f) Lithium24VSeries.S6 else Lithium24VSeries.S7
            }
            // LiFePO4, LMFP and sodium-ion all share the same threshold. A nominal voltage of 22.4
            // gives S7, while 25.6 gives S8.
            BatteryType.LIFEPO4, BatteryType.LMFP, BatteryType.SODIUM_ION -> {
                // LFP：7串约 22.4V / 8串约 25.6V
                if (nominalVoltage < 23.0f) Lithium24VSeries.S7 else Lithium24VSeries.S8
            }
            else -> Lithium24VSeries.S8
        }
    }
}
