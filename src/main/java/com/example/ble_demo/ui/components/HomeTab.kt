/*
 * Renders the home screen as one scrolling column: a disconnection warning, the circular battery
 * display, a capacity-test notice, a card with solar, load-power and load-status values, and a row
 * with the load/USB toggle and a refresh button. All data comes in through parameters, and the
 * only state kept here is the scroll position. User actions leave only through onToggleSwitch and
 * onRefresh. Whether a button is enabled depends on the connection state, and the toggle also
 * depends on BleConstants checks of the load status reported in solarData. capacityTestStateText
 * maps a test-state string, in any letter case, to a localized label, and unknown states fall back
 * to the "unknownState" key.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryTestStatus
import com.example.ble_demo.model.SolarControllerData

/**
 * 首页：电池大卡片、光伏/负载概要、负载+USB 联动开关与刷新。
 */
@Composable
fun HomeTab(
    controllerData: SolarControllerData,
    solarData: BluetoothSolarData,
    batteryTestStatus: BatteryTestStatus,
    connectionState: ConnectionState,
    currentLanguage: String,
    onToggleSwitch: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only CONNECTED counts as connected, so every other state, including any in-between one,
    // shows the red warning and disables both buttons.
    val isConnected = connectionState == ConnectionState.CONNECTED
    // The on/off flag comes from controllerData, while the load status used for the enable check
    // and the status item comes from solarData, so the button label and its enabled state are read
    // from two different objects.
    val loadOn = controllerData.load.isOn
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (!isConnected) {
            Text(StringResources.getString("deviceDisconnected", currentLanguage), color = Color(0xFFD32F2F))
        }
        BatteryCircularDisplay(bluetoothData = solarData, language = currentLanguage)
        // 容量测试进行中时提示
        if (!batteryTestStatus.state.equals("IDLE", ignoreCase = true)) {
            // Any state other than IDLE shows this line, ignoring case. That includes strings
            // capacityTestStateText does not know, which then read as the "unknownState" text.
            Text(
                "${StringResources.getString("batteryCapacityTest", currentLanguage)}: ${capacityTestStateText(batteryTestStatus.state, currentLanguage)}",
                color = Color(0xFF1976D2),
                fontWeight = FontWeight.Medium
            )
        }
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // String.format without a locale uses the device's default locale, so the decimal
                // separator can be a comma. For example, 13.46 V and 52.04 W print as "13.5V
                // 52.0W".
                StatusItem(
                    label = StringResources.getString("solarPanel", currentLanguage),
                    value = "${String.format("%.1f", solarData.solarVoltage)}V ${String.format("%.1f", solarData.solarPower)}W"
                )
                StatusItem(
                    label = StringResources.getString("load", currentLanguage),
                    value = "${String.format("%.1f", solarData.loadPower)}W"
                )
                // The text and the colour are both derived from the same solarData.loadStatus
                // value, so they always describe the same status.
                StatusItem(
                    label = StringResources.getString("loadStatus", currentLanguage),
                    value = localizedLoadStatusText(solarData.loadStatus, currentLanguage),
                    color = BleConstants.getLoadStatusColor(solarData.loadStatus)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 负载与USB联动：按控制器上报的负载状态决定能否开/关
            val canToggle = if (loadOn) BleConstants.canTurnOffLoad(solarData.loadStatus)
            else BleConstants.canTurnOnLoad(solarData.loadStatus)
            // The button needs both a connection and canToggle. For example, with the load on, the
            // button is greyed out whenever canTurnOffLoad rejects the current status. The label
            // key follows loadOn in the same way.
            Button(onClick = onToggleSwitch, enabled = isConnected && canToggle, modifier = Modifier.weight(1f)) {
                Text(StringResources.getString(if (loadOn) "disableLoadUsb" else "enableLoadUsb", currentLanguage))
            }
            // Refresh depends only on the connection, so it stays usable even when the load status
            // blocks the toggle.
            OutlinedButton(onClick = onRefresh, enabled = isConnected) {
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(StringResources.getString("refresh", currentLanguage))
            }
        }
    }
}

/** 容量测试状态字符串 → 本地化文本 */
fun capacityTestStateText(state: String, language: String): String = StringResources.getString(
    when (state.uppercase()) {
        "IDLE" -> "testIdle"
        "WAITING" -> "testWaiting"
        "CHARGING" -> "testCharging"
        "DISCHARGING" -> "testDischarging"
        "COMPLETED" -> "testCompleted"
        else -> "unknownState"
    },
    language
)
