/*
 * Defines the three series that can be drawn from voltage history points. Each constant carries a
 * label key, unit, decimal count, color and axis hints, and overrides valueOf to read its field
 * from a VoltHistoryPoint. format renders a value with that constant's precision and unit.
 * allowNegative, minMargin and minRange are only stored here.
 */
package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.Color
import com.example.ble_demo.model.VoltHistoryPoint
import kotlin.math.roundToInt

enum class VoltHistoryMetric(
    val labelKey: String,
    val unit: String,
    val decimals: Int,
    val color: Color,
    val allowNegative: Boolean,
    val minMargin: Float,
    val minRange: Float
) {
    BatteryVoltage(
        labelKey = "volt48hMetricVoltage",
        unit = "V",
        decimals = 2,
        color = Color(0xFF4CAF50),
        allowNegative = false,
        minMargin = 0.2f,
        minRange = 0.1f
    ) {
        override fun valueOf(point: VoltHistoryPoint): Float = point.batteryVoltageV
    },
    ChargeCurrent(
        labelKey = "volt48hMetricCurrent",
        unit = "A",
        decimals = 2,
        color = Color(0xFF2196F3),
        allowNegative = true,
        minMargin = 0.05f,
        minRange = 0.1f
    ) {
        override fun valueOf(point: VoltHistoryPoint): Float = point.chargeCurrentA
    },
    PwmPercent(
        labelKey = "volt48hMetricPwm",
        unit = "%",
        decimals = 0,
        color = Color(0xFFFF9800),
        allowNegative = false,
        minMargin = 1f,
        minRange = 5f
    ) {
        // pwmPercent is converted with toFloat() so every metric returns the same type.
        override fun valueOf(point: VoltHistoryPoint): Float = point.pwmPercent.toFloat()
    };

    abstract fun valueOf(point: VoltHistoryPoint): Float

    /**
     * With zero decimals the value is rounded, e.g. 37.6 gives "38%". Otherwise String.format uses
     * the default locale, e.g. 12.346 gives "12.35V", or "12,35V" where the decimal separator is a
     * comma.
     */
    fun format(value: Float): String {
        return if (decimals == 0) {
            "${value.roundToInt()}$unit"
        } else {
            "%.${decimals}f%s".format(value, unit)
        }
    }
}
