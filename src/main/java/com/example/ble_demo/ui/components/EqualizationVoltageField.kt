/*
 * Edits the equalization voltage as a Float in volts, with the default keyboard of
 * ParameterInputField, storing each parsed entry in configState through a copy of the config.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.ble_demo.model.BatteryConfig

// 均衡充电电压输入框 - 均衡充电期间的目标电压，设为0可禁用均衡充电
/**
 * 均衡充电电压输入框
 */
@Composable
fun equalizationVoltageField(
    configState: MutableState<BatteryConfig>, language: String  // 语言代码
) {
    // Local delegate over the shared state, so the callback always writes to configState.
    var config by configState
    // 从字符串资源获取标签文本
    val label = StringResources.getString("equalizationVoltage", language)
    // toFloatOrNull accepts decimal text such as "14.8" and stores it as 14.8f, while "" or "14,8"
    // gives null and the old voltage stays.
    ParameterInputField(
        label = label,
        value = config.equalizationVoltage.toString(),
        // 回调只创建一次，调用时读取最新配置
        onValueChange = remember {
            { newValue: String ->
                newValue.toFloatOrNull()?.let { value ->
                    config = config.copy(equalizationVoltage = value)
                }
            }
        },
        description = ParameterHelp.EQUALIZATION_VOLTAGE,
        unit = "V",
        language = language
    )
}
