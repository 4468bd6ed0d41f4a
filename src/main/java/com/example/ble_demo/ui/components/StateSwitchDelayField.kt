/*
 * Edits the state switch delay, in seconds, as an Int with a numeric keyboard. This is the only
 * field here that passes no description, so no ParameterHelp text goes to ParameterInputField.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.example.ble_demo.model.BatteryConfig

// 状态切换延时输入框 - 键盘类型为数字
/**
* 状态切换延迟输入框 - 设置充电状态切换的延时
 */
@Composable
fun stateSwitchDelayField(
    configState: MutableState<BatteryConfig>, language: String  // 语言代码
) {
    // Assigning config stores a whole new BatteryConfig in configState and does not change the old
    // instance.
    var config by configState
    // 从字符串资源获取标签文本
    val label = StringResources.getString("stateSwitchDelay", language)
    // Only full Int text updates the delay: "10" stores 10, while "10.5" or "" gives null and
    // keeps the previous delay.
    ParameterInputField(
        label = label,
        value = config.stateSwitchDelay.toString(),
        // 回调只创建一次，调用时读取最新配置
        onValueChange = remember {
            { newValue: String ->
                newValue.toIntOrNull()?.let { value ->
                    config = config.copy(stateSwitchDelay = value)
                }
            }
        },
        unit = "S",
        keyboardType = KeyboardType.Number,
        language = language
    )
}
