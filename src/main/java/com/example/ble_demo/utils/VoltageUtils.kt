/*
 * Converts between SystemVoltage values and either text or measured volts. Each mapping is a fixed
 * when table with no stored state. AUTO is treated like 12 V by the multiplier.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

object VoltageUtils {
    /**
     * 从电压字符串解析电压等级
     */
    fun parseVoltageString(voltageString: String?): SystemVoltage? {
        if (voltageString == null) return null
        return when {
            // Checks run in order and the first match wins, so "12/24V" parses as V12. A string
            // with none of these numbers returns null.
            voltageString.contains("12", ignoreCase = true) -> SystemVoltage.V12
            voltageString.contains("24", ignoreCase = true) -> SystemVoltage.V24
            voltageString.contains("36", ignoreCase = true) -> SystemVoltage.V36
            voltageString.contains("48", ignoreCase = true) -> SystemVoltage.V48
            else -> null
        }
    }
    
    /**
     * 将电压等级转换为显示字符串
     */
    fun voltageToString(voltage: SystemVoltage): String {
        return when (voltage) {
            SystemVoltage.AUTO -> "AUTO"
            SystemVoltage.V12 -> "12V"
            SystemVoltage.V24 -> "24V"
            SystemVoltage.V36 -> "36V"
            SystemVoltage.V48 -> "48V"
        }
    }
    
    /**
     * 获取电压基数
     */
    fun getVoltageMultiplier(voltage: SystemVoltage): Float {
        return when (voltage) {
            // The multiplier is the nominal voltage divided by 12, so 12 V thresholds can be
            // scaled, for example ×4 for V48.
            SystemVoltage.AUTO -> 1.0f  // AUTO按12V处理
            SystemVoltage.V12 -> 1.0f
            SystemVoltage.V24 -> 2.0f
            SystemVoltage.V36 -> 3.0f
            SystemVoltage.V48 -> 4.0f
        }
    }
    
    /**
     * 检测电压等级（根据电压值）
     */
    fun detectVoltageFromValue(voltage: Float): SystemVoltage {
        return when {
            // Ranges include their lower bound and exclude their upper bound, so 18.0 maps to V24
            // and 29.9 to V24. Any reading below 8 V, including zero or a negative value, returns
            // V12.
            voltage >= 8.0f && voltage < 18.0f -> SystemVoltage.V12
            voltage >= 18.0f && voltage < 30.0f -> SystemVoltage.V24
            voltage >= 30.0f && voltage < 42.0f -> SystemVoltage.V36
            voltage >= 42.0f -> SystemVoltage.V48
            else -> SystemVoltage.V12  // 默认12V
        }
    }
}
