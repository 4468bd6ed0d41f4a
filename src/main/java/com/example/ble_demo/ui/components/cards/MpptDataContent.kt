/*
 * Renders a three-row grid of MPPT readings as composable content that can be passed to any slot
 * taking an AnimatedVisibilityScope lambda. Live values come from bluetoothData. Where a field
 * still holds the text "UNKNOWN" or a non-positive number, the grid falls back to mpptData or to
 * "N/A". Titles either arrive through the constructor or are looked up from StringResources by key
 * and language code, and several values arrive already formatted. Every field is fixed at
 * construction, so showing new readings needs a new instance.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.ui.components.StringResources

/**
 * 處理 MPPT 數據展示的內容，分為三行數據項。
 */
class MpptDataContent(
    private val typeTitle: String,
    private val bluetoothData: BluetoothSolarData,
    private val language: String,
    private val mpptData: MpptData,
    private val directionTitle: String,
    private val directionValue: String,
    private val modeTitle: String,
    private val efficiencyTitle: String,
    private val lastPowerValue: String,
    private val stablePowerValue: String,
    private val powerGainValue: String,
    private val oscillationValue: String,
    private val stableValue: String,
    private val deltaTimeValue: String,
    private val algorithmTitle: String
) : @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * Compose calls this like a lambda, and each call lays out the same three rows from the stored
     * fields.
     */
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column {
            // Leaves a 6dp gap above the first row, and the inner column then puts 4dp between
            // rows.
            Spacer(modifier = Modifier.height(6.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // 第一行：基礎資訊
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    // "UNKNOWN" is treated as no reading, so the type shows "N/A" instead of the
                    // raw word.
                    val typeVal = bluetoothData.mpptType.takeIf { it != "UNKNOWN" } ?: "N/A"
                    // Unlike type and mode, an unknown Bluetooth status falls back to
                    // mpptData.state rather than "N/A".
                    val statusVal = bluetoothData.mpptStatus.takeIf { it != "UNKNOWN" } ?: mpptData.state
                    val modeVal = bluetoothData.mpptMode.takeIf { it != "UNKNOWN" } ?: "N/A"
                    // Only a positive efficiency counts as live. It is formatted to one decimal in
                    // the default locale, so 97.46 becomes "97.5". Zero or a negative value uses
                    // mpptData.efficiency unformatted.
                    val effVal = if (bluetoothData.mpptEfficiency > 0) String.format("%.1f", bluetoothData.mpptEfficiency) else mpptData.efficiency
                    val runVal = bluetoothData.mpptRunning.takeIf { it != "UNKNOWN" } ?: "N/A"

                    // Each item has weight 1f, so the six items split the row width equally after
                    // the 3dp gaps. Rows two and three hold five items each, so their items are
                    // wider than these.
                    MpptDataItem(typeTitle, typeVal, Icons.Default.Category, Color(0xFF4CAF50), modifier = Modifier.weight(1f))
                    MpptDataItem(StringResources.getString("runningStatus", language), statusVal, Icons.Default.PlayArrow, Color(0xFF2196F3), modifier = Modifier.weight(1f))
                    // directionValue is shown exactly as passed in, with no "UNKNOWN" check.
                    MpptDataItem(directionTitle, directionValue, Icons.AutoMirrored.Filled.TrendingUp, Color(0xFFFF5722), modifier = Modifier.weight(1f))
                    MpptDataItem(modeTitle, modeVal, Icons.Default.TrackChanges, Color(0xFF673AB7), modifier = Modifier.weight(1f))
                    // The percent sign is appended here, whichever source effVal came from.
                    MpptDataItem(efficiencyTitle, "$effVal%", Icons.Default.Speed, Color(0xFF9C27B0), modifier = Modifier.weight(1f))
                    MpptDataItem(StringResources.getString("mpptRunning", language), runVal, Icons.Default.PowerSettingsNew, Color(0xFFFF9800), modifier = Modifier.weight(1f))
                }

                // 第二行：功率追蹤
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    // Zero or negative power shows "0.0" instead of falling back to mpptData. For
                    // example, 12.34 gives "12.3W".
                    val currPwr = if (bluetoothData.mpptCurrentPower > 0) String.format("%.1f", bluetoothData.mpptCurrentPower) else "0.0"
                    MpptDataItem(StringResources.getString("mpptCurrentPower", language), "${currPwr}W", Icons.Default.FlashOn, Color(0xFFFFEB3B), modifier = Modifier.weight(1f))
                    // Last power, stable power and gain are preformatted strings from the
                    // constructor, and no unit is added to them here.
                    MpptDataItem(StringResources.getString("mpptLastPower", language), lastPowerValue, Icons.Default.History, Color(0xFF00BCD4), modifier = Modifier.weight(1f))
                    MpptDataItem(StringResources.getString("mpptStablePower", language), stablePowerValue, Icons.Default.Anchor, Color(0xFF607D8B), modifier = Modifier.weight(1f))
                    MpptDataItem(StringResources.getString("powerGain", language), powerGainValue, Icons.Default.Bolt, Color(0xFF4CAF50), modifier = Modifier.weight(1f))
                    // A non-positive Bluetooth duty cycle uses mpptData.pwmValue. Either value is
                    // shown unformatted, with "%" added on the next line.
                    val pwmVal = if (bluetoothData.mpptPwmValue > 0) bluetoothData.mpptPwmValue else mpptData.pwmValue
                    MpptDataItem(StringResources.getString("pwmDutyCycle", language), "$pwmVal%", Icons.Default.Timeline, Color(0xFF9C27B0), modifier = Modifier.weight(1f))
                }

                // 第三行：統計參數
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    // The algorithm name falls back to mpptData.algorithm when Bluetooth reports
                    // "UNKNOWN".
                    val algoVal = bluetoothData.mpptAlgorithm.takeIf { it != "UNKNOWN" } ?: mpptData.algorithm
                    // Unlike the current PWM, the last PWM has no fallback, so whatever
                    // bluetoothData holds, zero included, is shown with "%".
                    MpptDataItem(StringResources.getString("mpptLastPwm", language), "${bluetoothData.mpptLastPwm}%", Icons.Default.Refresh, Color(0xFF795548), modifier = Modifier.weight(1f))
                    // Oscillation count, stable count and delta time are shown exactly as the
                    // caller formatted them.
                    MpptDataItem(StringResources.getString("oscillationCount", language), oscillationValue, Icons.Default.Vibration, Color(0xFFE91E63), modifier = Modifier.weight(1f))
                    MpptDataItem(StringResources.getString("stableCount", language), stableValue, Icons.Default.Timer, Color(0xFF3F51B5), modifier = Modifier.weight(1f))
                    MpptDataItem(StringResources.getString("mpptDeltaTime", language), deltaTimeValue, Icons.Default.Schedule, Color(0xFF009688), modifier = Modifier.weight(1f))
                    // Uses the caller's algorithmTitle rather than a StringResources key, as the
                    // type, direction, mode and efficiency items do.
                    MpptDataItem(algorithmTitle, algoVal, Icons.Default.Psychology, Color(0xFFFF5722), modifier = Modifier.weight(1f))
                }
            }
        }
    }

}
