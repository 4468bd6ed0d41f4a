/*
 * Edits the equalization period of the shared BatteryConfig, in hours, with a numeric keyboard,
 * writing each parsed value back to configState as a fresh copy of the config.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.example.ble_demo.model.BatteryConfig

// 均衡充电周期输入框 - 键盘类型为数字
/**
 * 均衡充电的周期输入框 - 键盘类型为数字
 */
@Composable
fun equalizationPeriodField(
    configState: MutableState<BatteryConfig>, language: String  // 语言代码
) {
    // Assigning config sets configState's value, so every composable reading that state
    // recomposes.
    var config by configState
    // 从字符串资源获取标签文本
    val label = StringResources.getString("equalizationPeriod", language)
    // The box shows the stored Int. Text past Int range, for example "3000000000", gives null and
    // is ignored, so no range limit is applied here.
    ParameterInputField(
        label = label,
        value = config.equalizationPeriod.toString(),
        // 回调只创建一次，调用时读取最新配置
        onValueChange = remember {
            { newValue: String ->
                newValue.toIntOrNull()?.let { value ->
                    config = config.copy(equalizationPeriod = value)
                }
            }
        },
        description = ParameterHelp.EQUALIZATION_PERIOD,
        unit = "H",
        keyboardType = KeyboardType.Number,
        language = language
    )
}
