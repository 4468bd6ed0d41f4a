/*
 * Lines up each load protection and auto-mode value of the current LoadData against the
 * recommended one, as "current → recommended" rows in a scrolling AlertDialog. The two LoadData
 * objects are paired field by field into two lists of (string key, (current, recommended)), and
 * one loop renders both lists under their section titles. The confirm button calls
 * onUseRecommended. The dismiss button and a tap outside both call onDismiss, which defaults to
 * doing nothing. The dialog neither applies values nor hides itself, so the caller has to stop
 * showing it from these callbacks.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SystemVoltage

/**
 * Asked after the battery parameters of a new battery type were written: shows the current and
 * the recommended load protection and auto-mode values and offers to use the recommended ones.
 */
@Composable
fun LoadParamSyncDialog(
    oldBatteryType: BatteryType,
    newBatteryType: BatteryType,
    systemVoltage: SystemVoltage,
    batteryVoltage: Float,
    language: String,
    currentLoadParams: LoadData,
    recommendedLoadParams: LoadData,
    onUseRecommended: () -> Unit,
    onDismiss: () -> Unit = {}
) {
    val c = currentLoadParams
    val r = recommendedLoadParams
    // Each entry holds a string resource key and a (current, recommended) pair. The key is looked
    // up only when the rows are drawn, so the lists themselves do not depend on the language.
    val protectionRows = listOf(
        "protectionLowVoltageDisconnect" to (c.protectionLowVoltage to r.protectionLowVoltage),
        "protectionLowVoltageReturn" to (c.protectionLowReturn to r.protectionLowReturn),
        "protectionLowActionDelayLabel" to (c.protectionLowDelay to r.protectionLowDelay),
        "protectionUltraLowVoltageStandby" to (c.protectionUltraLowStandby to r.protectionUltraLowStandby),
        "protectionOverCurrent" to (c.protectionOvercurrent to r.protectionOvercurrent),
        "protectionOverheat" to (c.protectionOverheat to r.protectionOverheat),
        "protectionOverheatReturn" to (c.protectionOverheatRecovery to r.protectionOverheatRecovery)
    )
    // The delay is shown as a bare number with no unit, the same as the protection rows.
    val autoRows = listOf(
        "autoOnVoltageLabel" to (c.autoOnVoltage to r.autoOnVoltage),
        "autoOffVoltageLabel" to (c.autoOffVoltage to r.autoOffVoltage),
        "autoVoltageDelayLabel" to (c.autoVoltageDelay to r.autoVoltageDelay)
    )
    // onDismissRequest and the dismiss button share onDismiss, so tapping outside the dialog is
    // handled the same as choosing to keep the current parameters.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                StringResources.getString("batteryParamsWritten", language) + "\n" +
                    StringResources.getString("loadProtectionQuestion", language),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(StringResources.getString("batteryTypeChanged", language), fontSize = 13.sp, color = Color(0xFFE65100))
                // Both type names go through localizedBatteryTypeName, so the row reads, for
                // example, "old name → new name" in the chosen language.
                LoadParameterRow(
                    StringResources.getString("batteryType", language),
                    "${localizedBatteryTypeName(oldBatteryType, language)} → ${localizedBatteryTypeName(newBatteryType, language)}"
                )
                // The text is built from the system voltage setting together with the measured
                // battery voltage.
                LoadParameterRow(StringResources.getString("voltageSystem", language), getActualVoltageText(systemVoltage, batteryVoltage))
                // Sending both sections through one loop keeps the titles and row formats
                // identical. Values print with Kotlin's default toString, so a Float row reads
                // like "10.5 → 11.0" and an Int delay row like "30 → 60".
                listOf("loadProtectionComparison" to protectionRows, "loadAutoModeComparison" to autoRows).forEach { (titleKey, rows) ->
                    Text(StringResources.getString(titleKey, language), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Each row pair is destructured into its key and its (current, recommended)
                    // pair, and the pair's first and second values become the two sides of the
                    // arrow.
                    rows.forEach { (key, values) ->
                        LoadParameterRow(StringResources.getString(key, language), "${values.first} → ${values.second}")
                    }
                }
                Text(StringResources.getString("recommendUseRecommended", language), fontSize = 13.sp, color = Color(0xFFE65100))
            }
        },
        confirmButton = {
            TextButton(onClick = onUseRecommended) { Text(StringResources.getString("useRecommendedValue", language)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(StringResources.getString("keepCurrentParams", language)) }
        }
    )
}
