/*
 * Edits the fast charge voltage as a Float in volts, showing its current value and writing each
 * parseable entry back to the shared configState as a copied config.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.ble_demo.model.BatteryConfig

// 快速充电电压输入框
/**
 * 快速充电电压输入框
 */
@Composable
fun fastChargeVoltageField(
    configState: MutableState<BatteryConfig>, language: String  // 语言代码
) {
    // Reading config here gives the value the box shows, and assigning it replaces configState's
    // value.
    var config by configState
    // 从字符串资源获取标签文本
    val label = StringResources.getString("fastChargeVoltage", language)
    // A partial entry like "-" gives null and changes nothing, while "28.8" becomes 28.8f. The
    // text shown is Float.toString of the stored value.
    ParameterInputField(
        label = label,
        value = config.fastChargeVoltage.toString(),
        // 回调只创建一次，调用时读取最新配置
        onValueChange = remember {
            { newValue: String ->
                newValue.toFloatOrNull()?.let { value ->
                    config = config.copy(fastChargeVoltage = value)
                }
            }
        },
        description = ParameterHelp.FAST_CHARGE_VOLTAGE,
        unit = "V",
        language = language
    )
}
