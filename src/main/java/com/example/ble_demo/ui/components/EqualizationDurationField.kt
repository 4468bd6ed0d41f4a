/*
 * Edits the equalization duration of the shared BatteryConfig, in minutes, through
 * ParameterInputField with a localized label and a numeric keyboard, replacing the whole config on
 * each accepted edit.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.example.ble_demo.model.BatteryConfig

// 均衡充电持续时间输入框 - 键盘类型为数字
/**
 * 均衡充电的持续时间输入框 - 键盘类型为数字
 */
@Composable
fun equalizationDurationField(
    configState: MutableState<BatteryConfig>, language: String  // 语言代码
) {
    // Every read of config and every assignment to it goes straight through configState's value.
    var config by configState
    // 从字符串资源获取标签文本
    val label = StringResources.getString("equalizationDuration", language)
    // Text that is not a whole Int, such as "" or "1.5", parses to null and leaves the config
    // unchanged, while "-5" is stored as -5.
    ParameterInputField(
        label = label,
        value = config.equalizationDuration.toString(),
        // 回调只创建一次，调用时读取最新配置
        onValueChange = remember {
            { newValue: String ->
                newValue.toIntOrNull()?.let { value ->
                    config = config.copy(equalizationDuration = value)
                }
            }
        },
        description = ParameterHelp.EQUALIZATION_DURATION,
        unit = "MIN",
        keyboardType = KeyboardType.Number,
        language = language
    )
}
