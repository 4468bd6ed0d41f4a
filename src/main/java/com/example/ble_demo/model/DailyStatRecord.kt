package com.example.ble_demo.model

/**
 * 单日运行规模统计历史记录
 */
data class DailyStatRecord(
    val timestamp: Long,         // 日期戳
    val generationWh: Float,     // 日总发电量 (Wh)
    val consumptionWh: Float,    // 日总用电量 (Wh)
    val batteryMaxVoltage: Float,    // 电池最高电压
    val batteryMinVoltage: Float,    // 电池最低电压
    val batteryMaxChargePower: Float, // 电池最大充电功率
    val batteryMaxDischargePower: Float // 电池最大放电功率
)
