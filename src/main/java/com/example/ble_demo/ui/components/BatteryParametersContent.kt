/*
 * Builds the expanded body of a battery charging-parameters panel as a composable lambda with a
 * ColumnScope receiver, which the caller invokes inside a scope it supplies. The lambda renders a
 * heading, eight read-only rows formatted from batteryConfig, and two inline-editable current
 * rows. Edits never mutate batteryConfig: each one produces a clamped copy that is passed to
 * onConfigChange, so the caller must feed the new config back in before the display changes.
 * Labels use English only when language equals "en"; every other value gets Chinese text.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 充电参数展开内容 - 显示充电策略参数
 * Charging parameters expanded content - shows charging strategy parameters
 */
internal fun BatteryParametersContent(
    language: String,
    batteryConfig: com.example.ble_demo.model.BatteryConfig,
    onConfigChange: (com.example.ble_demo.model.BatteryConfig) -> Unit
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading text comes from a StringResources lookup by key, unlike the read-only rows
        // below, whose labels are inline conditionals on language.
        Text(
            text = StringResources.getString("chargingParams", language),
            color = Color(0xFF2196F3),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Display the battery parameters
        BatteryParameterRow(
            label = if (language == "en") "Nominal Voltage" else "标称电压",
            value = "${batteryConfig.nominalVoltage}V",
            description = if (language == "en") "Rated operating voltage of the battery" else "电池的额定工作电压"
        )

        // Voltage values are string templates with a "V" suffix, so each number appears exactly as
        // the field's toString renders it, with no rounding or fixed decimals.
        BatteryParameterRow(
            label = if (language == "en") "Fast Charge Voltage" else "快充电压",
            value = "${batteryConfig.fastChargeVoltage}V",
            description = if (language == "en") "Target voltage during fast charge" else "快速充电时的目标电压"
        )

        BatteryParameterRow(
            label = if (language == "en") "Float Voltage" else "浮充电压",
            value = "${batteryConfig.floatChargeVoltage}V",
            description = if (language == "en") "Voltage used during float charging" else "维持充电时的电压"
        )

        // The unit suffix differs by language: a duration of 30 shows as "30 min" in English, with
        // a space, and as "30分钟" otherwise.
        BatteryParameterRow(
            label = if (language == "en") "Absorption Time" else "恒压时间",
            value = "${batteryConfig.absorptionDuration}${if (language == "en") " min" else "分钟"}",
            description = if (language == "en") "Duration of the absorption stage" else "恒压(吸收)阶段的持续时间"
        )

        // Its description says this is the threshold for leaving float mode and returning to fast
        // charge, so it pairs with the float voltage row above.
        BatteryParameterRow(
            label = if (language == "en") "Fast Return Voltage" else "快充返回电压",
            value = "${batteryConfig.fastReturnVoltage}V",
            description = if (language == "en") "Voltage threshold to leave float and return to fast charge" else "从浮充转换为快充的电压阈值"
        )

        BatteryParameterRow(
            label = if (language == "en") "Bulk Start Voltage" else "恒流快充开始电压",
            value = "${batteryConfig.bulkChargeStartVoltage}V",
            description = if (language == "en") "Battery voltage threshold to start bulk charging" else "开始恒流充电的电池电压阈值"
        )

        BatteryParameterRow(
            label = if (language == "en") "Full Charge Voltage" else "满电电压",
            value = "${batteryConfig.fullChargeVoltage}V",
            description = if (language == "en") "Voltage threshold for a fully charged battery" else "电池满电时的电压阈值"
        )

        // This is the last read-only row. The two editable rows below clamp input before copying:
        // a precharge threshold of 12 becomes 10 and 0 becomes 0.05, while a max charge current of
        // 75 becomes 60 and a negative value becomes 0.
        BatteryParameterRow(
            label = if (language == "en") "OVP Voltage" else "过压保护电压",
            value = "${batteryConfig.overVoltageProtection}V",
            description = if (language == "en") "Over-voltage protection threshold" else "电池过压保护电压阈值"
        )

        // Precharge threshold current
        InlineEditableCurrentRow(
            label = StringResources.getString("prechargeThresholdCurrent", language),
            description = StringResources.getString("prechargeThresholdCurrentHint", language),
            value = batteryConfig.prechargeThresholdCurrent,
            onValueChange = { newValue ->
                onConfigChange(batteryConfig.copy(prechargeThresholdCurrent = newValue.coerceIn(0.05f, 10.0f)))
            }
        )

        // Max charge current
        InlineEditableCurrentRow(
            label = StringResources.getString("maxChargeCurrent", language),
            description = StringResources.getString("maxChargeCurrentHint", language),
            value = batteryConfig.maxChargeCurrent,
            onValueChange = { newValue ->
                onConfigChange(batteryConfig.copy(maxChargeCurrent = newValue.coerceIn(0.0f, 60.0f)))
            },
            showNoLimitOption = true,
            noLimitText = if (language == "en") "No Limit" else "不限制"
        )
    }
}
