/*
 * Edits the temperature compensation coefficient, in volts per degree Celsius, as a Float, copying
 * the shared BatteryConfig with each parsed value into configState.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.ble_demo.model.BatteryConfig

// 温度补偿系数输入框
/**
 * 温度补偿系数输入框
 */
@Composable
fun temperatureCompensationField(
    configState: MutableState<BatteryConfig>, language: String  // 语言代码
) {
    // Shared with the callback below, so edits made there replace configState's value.
    var config by configState
    // 从字符串资源获取标签文本
    val label = StringResources.getString("temperatureCompensation", language)
    // Negative coefficients parse, so "-0.03" stores -0.03f. Text that is not a Float yields null
    // and leaves the config as it was.
    ParameterInputField(
        label = label,
        value = config.temperatureCompensation.toString(),
        // 回调只创建一次，调用时读取最新配置
        onValueChange = remember {
            { newValue: String ->
                newValue.toFloatOrNull()?.let { value ->
                    config = config.copy(temperatureCompensation = value)
                }
            }
        },
        description = ParameterHelp.TEMPERATURE_COMPENSATION,
        unit = "V/°C",
        language = language
    )
}
