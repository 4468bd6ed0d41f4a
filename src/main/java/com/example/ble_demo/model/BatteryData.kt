/*
 * Holds one battery reading with its charge state, type and voltage settings as an immutable
 * value.
 */
package com.example.ble_demo.model

/**
 * All fields have defaults, so BatteryData() means zero readings, not charging, PRECHARGE stage
 * and AUTO voltages.
 */
data class BatteryData(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val capacity: Int = 0,
    val status: BatteryStatus = BatteryStatus.NORMAL,
    val isCharging: Boolean = false,
    val chargingStage: ChargingStage = ChargingStage.PRECHARGE,
    val type: BatteryType = BatteryType.SEALED,
    val systemVoltage: SystemVoltage = SystemVoltage.AUTO,
    val activeSystemVoltage: SystemVoltage = SystemVoltage.AUTO, // 当前系统实际工作电压
    val detectedVoltage: SystemVoltage = SystemVoltage.AUTO,
    val config: BatteryConfig = BatteryConfig()
)
