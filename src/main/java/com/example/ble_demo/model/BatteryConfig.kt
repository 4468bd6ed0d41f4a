/*
 * Holds one immutable set of battery charging and protection settings, with a default for every
 * field, so a config can be built with no arguments and then adjusted through the data class
 * copy().
 */
package com.example.ble_demo.model

/**
 * In the defaults, overVoltageReturn 14.5 sits below overVoltageProtection 15.6 and
 * lowVoltageReturn 12.6 sits above lowVoltageDisconnect 11.2, leaving a gap between each trip and
 * return level; temperatureCompensation is per 2 V, so 12.0 / 2 = 6 units gives -0.108 V per ℃.
 */
data class BatteryConfig(
    val batteryType: BatteryType = BatteryType.SEALED,
    val systemVoltage: SystemVoltage = SystemVoltage.AUTO,
    val nominalVoltage: Float = 12.0f,
    
    // 充电参数 (V)
    val fastChargeVoltage: Float = 14.4f,
    val absorptionDuration: Int = 120, // 分钟
    val floatChargeVoltage: Float = 13.7f,
    val fastReturnVoltage: Float = 13.0f,
    
    // 放电与保护参数 (V)
    val bulkChargeStartVoltage: Float = 10.5f,  // 恒流充电开始电压
    val fullChargeVoltage: Float = 14.4f,       // 充满电压
    val overVoltageProtection: Float = 15.6f,
    val lowVoltageDisconnect: Float = 11.2f,
    val lowVoltageReturn: Float = 12.6f,
    val overVoltageReturn: Float = 14.5f,
    
    // 均衡充电参数
    val equalizationVoltage: Float = 0.0f,      // 均衡充电电压(V)，0表示不启用
    val equalizationDuration: Int = 0,          // 均衡充电时长(分钟)
    val equalizationPeriod: Int = 0,            // 均衡充电周期(天)，0表示不定期
    
    // 温度系数 (V/℃/2V)
    val temperatureCompensation: Float = -0.018f,
    
    // 状态切换延迟 (分钟)
    val stateSwitchDelay: Int = 3,
    
    // 预充电阈值电流 (A)
    val prechargeThresholdCurrent: Float = 0.2f,  // 预充电阈值电流，低于此值开始预充电
    val maxChargeCurrent: Float = 0.0f,           // 最大充电电流，0表示不限制
    
    // 24V锂电特定
    val lithium24VSeries: Lithium24VSeries = Lithium24VSeries.S8,

    // 浮充等待（预设表给出）
    val floatWaitDecayRate: Float = 0f,
    val floatWaitTimeUnit: Int = 0,
    val floatWaitTime: Float = 0f
)
