/*
 * Fixed Chinese help texts for the controller's configurable parameters, grouped into battery
 * charging thresholds, fast charge, float charge, equalization, load protection and automatic load
 * switching. Each entry is a const val, so it is a compile-time string inlined wherever it is
 * read. The object holds no state and no logic; screens read a constant by name to show beside the
 * matching setting.
 */
package com.example.ble_demo.ui.components

/**
 * 参数说明常量。
 */
object ParameterHelp {
    const val NOMINAL_VOLTAGE = "电池的标称电压，如12V铅酸电池标称电压为12V"
    const val FULL_CHARGE_VOLTAGE = "判定电池已充满的电压阈值"
    const val BULK_CHARGE_START_VOLTAGE = "恒流快充开始的电压阈值"
    const val OVER_VOLTAGE_PROTECTION = "充电过压保护阈值，防止过充损坏电池"
    const val TEMPERATURE_COMPENSATION = "温度补偿系数，根据温度自动调整充电电压（V/°C）"

    const val FAST_CHARGE_VOLTAGE = "快速充电阶段的目标电压"
    const val FAST_CHARGE_DURATION = "恒压(吸收)阶段的最大持续时间，超时后转为浮充"
    const val FAST_RETURN_VOLTAGE = "电池电压低于此值时，从浮充返回快充模式"

    const val FLOAT_CHARGE_VOLTAGE = "浮充阶段的维持电压，用于保持电池满电状态"

    /**
     * The equalization voltage text tells the user that a value of 0 disables equalization; that
     * rule is only stated here, not applied.
     */
    const val EQUALIZATION_VOLTAGE = "均衡充电的目标电压，用于消除铅酸电池的硫化。设为0则禁用"
    const val EQUALIZATION_DURATION = "均衡充电的持续时间（分钟）"
    const val EQUALIZATION_PERIOD = "多少小时后再次执行均衡充电"

    const val PROTECTION_LOW_VOLTAGE = "当电池电压低于此值时，负载将被断开以保护电池"
    const val PROTECTION_LOW_RETURN = "电池电压恢复到此值以上时，负载重新开启"
    /**
     * This delay text covers both directions, disconnecting below the cut-off and reconnecting
     * above the return value, as a debounce against voltage jitter.
     */
    const val PROTECTION_LOW_DELAY = "当电池电压持续低于断开阈值，或持续高于恢复阈值达到该时间后，系统才执行保护断开或恢复，避免电压抖动导致频繁切换"
    const val PROTECTION_OVERCURRENT = "负载电流超过此值时触发过流保护，断开负载"
    const val PROTECTION_OVERCURRENT_DELAY = "过流保护的延时时间，避免启动瞬间大电流误触发"
    const val PROTECTION_OVERHEAT = "控制器温度超过此值时触发过热保护"
    const val PROTECTION_OVERHEAT_RECOVERY = "温度降低到此值以下时恢复正常工作"
    const val PROTECTION_ULTRA_LOW_STANDBY = "电池电压低于此值时进入超低压待机模式，停止充电和负载"

    const val AUTO_ON_VOLTAGE = "自动模式下，电池电压达到此值时自动开启负载"
    const val AUTO_OFF_VOLTAGE = "自动模式下，电池电压低于此值时自动关闭负载"
    const val AUTO_VOLTAGE_DELAY = "电压变化后的延时时间，避免频繁开关"
}
