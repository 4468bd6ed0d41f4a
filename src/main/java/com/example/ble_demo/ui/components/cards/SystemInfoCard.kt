/*
 * Renders a settings card listing the connected device's identity and versions from DeviceInfo,
 * followed by capability rows derived from ProductCapabilities. Before drawing, it computes an
 * identity-known flag, an ordered voltage list and a formatted current value. Every capability row
 * shows the localized unknown text whenever the flag is false. All labels come from
 * StringResources for the given language and are looked up again on each recomposition.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ProjectVersions
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.components.SettingsCard
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.InfoRow
import com.example.ble_demo.utils.ProductCapabilities

/**
 * 系统信息卡片
 *
 * 显示设备基本信息，包括产品型号、序号、版本等
 */
@Composable
fun SystemInfoCard(
    deviceInfo: DeviceInfo,
    productCapabilities: ProductCapabilities,
    language: String
) {
    // The single localized fallback used for every capability row and for an empty voltage list.
    val unknownText = StringResources.getString("unknownState", language)
    // Both checks must pass, the device-reported model against its placeholder text and the
    // capability model against "UNKNOWN"; if either still holds its placeholder, all four
    // capability rows are masked.
    val isDeviceIdentityKnown = deviceInfo.productModel != "未知" && productCapabilities.model != "UNKNOWN"
    // Sorting by a fixed rank makes the text read low to high with AUTO last, whatever order
    // supportedVoltages has; for example [AUTO, V24, V12] becomes "12V / 24V / AUTO". An empty
    // list joins to a blank string, which ifBlank turns into unknownText.
    val voltageOrderText = productCapabilities.supportedVoltages
        .sortedBy {
            when (it) {
                SystemVoltage.V12 -> 1
                SystemVoltage.V24 -> 2
                SystemVoltage.V36 -> 3
                SystemVoltage.V48 -> 4
                SystemVoltage.AUTO -> 5
            }
        }
        .joinToString(" / ") {
            when (it) {
                SystemVoltage.V12 -> "12V"
                SystemVoltage.V24 -> "24V"
                SystemVoltage.V36 -> "36V"
                SystemVoltage.V48 -> "48V"
                SystemVoltage.AUTO -> "AUTO"
            }
        }.ifBlank { unknownText }
    // A whole value drops its decimal part, so 30.0 shows as "30A" rather than "30.0A", while 12.5
    // keeps its fraction as "12.5A".
    val maxCurrentText = if (productCapabilities.maxCurrentA % 1f == 0f) {
        "${productCapabilities.maxCurrentA.toInt()}A"
    } else {
        "${productCapabilities.maxCurrentA}A"
    }

    // The card draws its title with a grey info icon and places the rows below in its content
    // slot.
    SettingsCard(
        title = StringResources.getString("systemInfo", language),
        icon = Icons.Default.Info,
        iconColor = Color(0xFF666666)
    ) {
        // The rows sit 12dp apart.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 产品名称（来自DeviceInfo读取）
            InfoRow(
                label = StringResources.getString("productName", language),
                value = deviceInfo.productName
            )

            // 产品型号
            InfoRow(
                label = StringResources.getString("productModel", language),
                value = deviceInfo.productModel
            )

            // 产品序号
            InfoRow(
                label = StringResources.getString("productId", language),
                value = deviceInfo.productId
            )

            // 厂商
            InfoRow(
                label = StringResources.getString("manufacturer", language),
                value = deviceInfo.manufacturer
            )

            // APP 当前版本
            InfoRow(
                label = StringResources.getString("appVersion", language),
                value = "${ProjectVersions.APP_VERSION_NAME} (${ProjectVersions.APP_VERSION_CODE})"
            )

            // 硬件版本
            InfoRow(
                label = StringResources.getString("hardwareVersion", language),
                value = deviceInfo.hardwareVersion
            )

            // 软件版本
            InfoRow(
                label = StringResources.getString("firmwareVersion", language),
                value = deviceInfo.softwareVersion
            )

            // ADC
            InfoRow(
                label = "ADC",
                value = deviceInfo.adcChipVersion
            )

            // 协议版本
            InfoRow(
                label = StringResources.getString("protocolVersion", language),
                value = deviceInfo.protocolVersion
            )

            // 控制器类型
            InfoRow(
                label = StringResources.getString("controllerType", language),
                value = if (!isDeviceIdentityKnown) unknownText else if (productCapabilities.isMppt) "MPPT" else "PWM"
            )

            // 最大充电电流（A）
            InfoRow(
                label = StringResources.getString("maxChargeCurrent", language),
                value = if (!isDeviceIdentityKnown) unknownText else maxCurrentText
            )

            // 支持系统电压（从低到高）
            InfoRow(
                label = StringResources.getString("supportedSystemVoltage", language),
                value = if (!isDeviceIdentityKnown) unknownText else voltageOrderText
            )

            // MPPT 支持
            InfoRow(
                label = StringResources.getString("mpptSupport", language),
                value = if (!isDeviceIdentityKnown) unknownText else {
                    // This row and the controller-type row read the same isMppt flag, shown here
                    // as localized yes or no rather than MPPT or PWM.
                    if (productCapabilities.isMppt) {
                        StringResources.getString("yes", language)
                    } else {
                        StringResources.getString("no", language)
                    }
                }
            )

            // 蓝牙名称 (如果有)
            if (deviceInfo.bluetoothName.isNotEmpty()) {
                // The Bluetooth row is left out completely when the name is empty, so the card has
                // one row fewer.
                InfoRow(
                    label = StringResources.getString("bluetoothName", language),
                    value = deviceInfo.bluetoothName
                )
            }
        }
    }
}
