/*
 * Describes each load protection state with a lookup code, a Chinese display name, a description
 * and a suggested fix, and turns incoming code strings back into a state.
 */
package com.example.ble_demo.ble

enum class LoadProtectionType(
    val code: String,
    val displayName: String,
    val description: String,
    val solution: String
) {
    LOW_VOLTAGE("Low Voltage", "低电压保护", "电池电压过低，保护负载设备", "检查电池充电状态，等待电池电压恢复"),
    OVERCURRENT("Overcurrent", "过电流保护", "负载电流超过安全限制", "检查负载设备功率，减少负载或检查短路"),
    OVERHEAT("Overheat", "系统过温保护", "设备温度过高，已联动停止负载与充电",
        "等待设备冷却，检查通风和环境温度"),
    MANUAL("Manual", "手动保护", "用户手动触发保护模式", "通过APP重新启用负载输出"),
    CONDITIONS_NOT_MET("CONDITIONS_NOT_MET", "条件不满足", "当前条件不满足负载开启要求", "检查电池电压和系统状态"),
    PROTECTION_ACTIVE("PROTECTION_ACTIVE", "保护激活", "负载保护功能已激活", "检查系统状态，确认无故障后重新开启");

    companion object {
        fun fromCode(code: String): LoadProtectionType? {
            // Matching ignores case, so "low voltage" finds LOW_VOLTAGE; a code that matches no
            // entry returns null.
            return values().find { it.code.equals(code, ignoreCase = true) }
        }
    }
}
