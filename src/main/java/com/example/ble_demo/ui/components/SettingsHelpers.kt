/*
 * Maps a configured system voltage and a measured battery voltage to either display text or an
 * effective `SystemVoltage`, and draws a parameter label whose help icon opens a tooltip when
 * tapped. Both voltage functions use the same AUTO bands (below 18, 30 and 42 V, else 48 V), so
 * they agree whenever no active-voltage string decides the result. `resolveEffectiveVoltage` first
 * looks for a voltage reported as text and only then falls back to the measurement. The remaining
 * composables are previews built from fixed sample content.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.model.SystemVoltage

import kotlinx.coroutines.launch

/**
 * 获取实际电压显示文本
 * 
 * @param systemVoltage 系统电压枚举
 * @param actualVoltage 实际电压值（V）
 * @return 电压显示文本
 */
fun getActualVoltageText(systemVoltage: SystemVoltage, actualVoltage: Float): String {
    // A fixed setting returns its own label and ignores `actualVoltage`; only AUTO reads the
    // measurement.
    return when (systemVoltage) {
        SystemVoltage.V12 -> "12V"
        SystemVoltage.V24 -> "24V"
        SystemVoltage.V36 -> "36V"
        SystemVoltage.V48 -> "48V"
        SystemVoltage.AUTO -> {
            // 从实际电压判断
            when {
                // Bands are checked from low to high, so the first bound that the voltage is under
                // wins. For example, 26.5 V fails `< 18` and passes `< 30`, giving "24V (自动识别)".
                // Any value of 42 V or more lands in the `else` branch, and so does NaN, because
                // every NaN comparison is false.
                actualVoltage < 18f -> "12V (自动识别)"
                actualVoltage < 30f -> "24V (自动识别)"
                actualVoltage < 42f -> "36V (自动识别)"
                else -> "48V (自动识别)"
            }
        }
    }
}

/**
 * 根据电池配置文件或实际电压，解析当前有效的系统电压
 */
fun resolveEffectiveVoltage(
    configSystemVoltage: SystemVoltage,
    activeSystemVoltage: String,
    actualVoltage: Float
): SystemVoltage {
    // Any setting other than AUTO is returned unchanged, and neither the string nor the
    // measurement is consulted.
    return when (configSystemVoltage) {
        SystemVoltage.AUTO -> when {
            // Substrings are tested in the order 48, 36, 24, 12, and the first match wins. A
            // string containing both "24" and "48" therefore yields V48. A string with none of
            // these digits falls through to the voltage bands below.
            activeSystemVoltage.contains("48") -> SystemVoltage.V48
            activeSystemVoltage.contains("36") -> SystemVoltage.V36
            activeSystemVoltage.contains("24") -> SystemVoltage.V24
            activeSystemVoltage.contains("12") -> SystemVoltage.V12
            // These are the same bands as in `getActualVoltageText`. For example, 40.0 V fails `<
            // 18` and `< 30` and passes `< 42`, giving V36.
            actualVoltage < 18f -> SystemVoltage.V12
            actualVoltage < 30f -> SystemVoltage.V24
            actualVoltage < 42f -> SystemVoltage.V36
            else -> SystemVoltage.V48
        }
        else -> configSystemVoltage
    }
}

/**
 * 带帮助提示的参数标签组件（使用 RichTooltip）
 * 
 * @param text 标签文本
 * @param helpText 帮助提示文本
 * @param fontSize 字体大小
 * @param language 语言代码
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParameterLabelWithHelp(
    text: String,
    helpText: String,
    fontSize: TextUnit = 10.sp,
    language: String = "zh"
) {
    // `isPersistent = true` keeps the rich tooltip on screen until it is dismissed, instead of
    // letting it time out. It starts hidden.
    val tooltipState = rememberTooltipState(initialIsVisible = false, isPersistent = true)
    // `TooltipState.show()` is a suspend function, so a scope tied to this composition is needed
    // to call it from a click handler.
    val scope = rememberCoroutineScope()
    
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // `weight(1f, fill = false)` lets a long label shrink so the help icon stays visible.
        // Because `softWrap` is false, only explicit line breaks can produce a second line, and
        // overflow is ellipsized.
        Text(
            text = text,
            fontSize = fontSize,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        
        // The tooltip is anchored to the icon content below, and the rich-tooltip position
        // provider chooses where it appears relative to that anchor.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
            tooltip = {
                RichTooltip(
                    colors = TooltipDefaults.richTooltipColors(
                        containerColor = Color(0xFF424242),
                        contentColor = Color.White
                    )
                ) {
                    Text(text = helpText)
                }
            },
            state = tooltipState
        ) {
            // The accessibility description comes from `StringResources` by key and language, so
            // it follows the `language` parameter rather than a fixed string.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                contentDescription = StringResources.getString("helpContentDescription", language),
                tint = Color(0xFF999999),
                modifier = Modifier
                    .size(14.dp)
                    .clickable {
                        // The work is launched rather than called directly because `show()`
                        // suspends and a click lambda is not a coroutine.
                        scope.launch {
                            tooltipState.show()
                        }
                    }
            )
        }
    }
}

// ========== Preview 函数 ==========

@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
fun BatterySettingsSectionPreview() {
    // The preview draws a plain icon with no tooltip, and the empty `onValueChange` means the
    // sample values 85 and 30 never change when typed into.
    MaterialTheme {
        Surface(color = Color(0xFF0A0A0A)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "电池SOC（%）",
                        fontSize = 12.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                        contentDescription = "帮助",
                        tint = Color(0xFF808080),
                        modifier = Modifier.size(14.dp)
                    )
                }
                OutlinedTextField(
                    value = "85",
                    onValueChange = {},
                    label = { Text("电池SOC（%）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = "30",
                    onValueChange = {},
                    label = { Text("电池容量（Ah）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        }
    }
}

/**
 * This preview only renders a text placeholder on the same dark background and draws no real tab
 * content.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
fun SettingsTabBatteryPreview() {
    MaterialTheme {
        Surface(color = Color(0xFF0A0A0A)) {
            Text(
                text = "电池设置标签页预览（需要 ViewModel 实例）",
                color = Color.White,
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}

/**
 * This preview has the same placeholder structure as the battery tab preview and differs only in
 * its text.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
fun SettingsTabLoadPreview() {
    MaterialTheme {
        Surface(color = Color(0xFF0A0A0A)) {
            Text(
                text = "负载设置标签页预览（需要 ViewModel 实例）",
                color = Color.White,
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}

/**
 * This preview is a text-only placeholder for the system tab.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
fun SettingsTabPreview() {
    MaterialTheme {
        Surface(color = Color(0xFF0A0A0A)) {
            Text(
                text = "系统设置标签页预览（需要 ViewModel 实例）",
                color = Color.White,
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}

/**
 * The surface colour here is the same as in every other preview, so only the placeholder text
 * marks it as the dark-theme variant.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
fun SettingsTabDarkPreview() {
    MaterialTheme {
        Surface(color = Color(0xFF0A0A0A)) {
            Text(
                text = "系统设置标签页预览（深色主题，需要 ViewModel 实例）",
                color = Color.White,
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}
