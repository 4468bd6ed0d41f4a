/*
 * Renders the battery capacity test screen from a BatteryTestStatus snapshot: a status card,
 * start, stop and clear controls, and the voltage-capacity chart below it. The state string is
 * uppercased once. It is then used both to pick the status text and to decide whether a test is
 * running, which enables either Start or Stop but never both. Start and stop each pass through a
 * confirmation dialog whose flag is held locally with remember. Only the dialog's confirm button
 * sends a "$CAPTEST" command through onSendCommand, while clearing calls onClearBatteryTestData
 * directly.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryTestStatus
import com.example.ble_demo.ui.components.StatusItem
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.VoltageCapacityChart
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import com.example.ble_demo.ui.components.capacityTestStateText

/**
 * 容量页：容量测试状态与控制（启动/停止均需确认，清除本地数据）以及电压-容量曲线。
 */
@Composable
fun CapacityTab(
    solarData: BluetoothSolarData,
    batteryTestDataPoints: List<VoltageCapacityPoint>,
    batteryTestStatus: BatteryTestStatus,
    currentLanguage: String,
    modifier: Modifier = Modifier,
    onSendCommand: (String) -> Unit,
    onClearBatteryTestData: () -> Unit
) {
    // Shorthand lookup closed over currentLanguage, so every label re-resolves whenever the tab
    // recomposes with a new language.
    val s = { key: String -> StringResources.getString(key, currentLanguage) }
    // Uppercasing makes the checks below case-insensitive, so "discharging" still counts as
    // running.
    val state = batteryTestStatus.state.uppercase()
    // Any other state counts as idle, including COMPLETED, an empty string or an unknown value. In
    // those cases Start is enabled and Stop is disabled.
    val isRunning = state == "WAITING" || state == "DISCHARGING" || state == "CHARGING"
    // Both dialog flags live only in this composition, so they reset to false whenever CapacityTab
    // leaves it.
    var showStartConfirm by remember { mutableStateOf(false) }
    var showStopConfirm by remember { mutableStateOf(false) }

    // Cancel and outside dismissal only lower the flag. The command goes out only from the confirm
    // button, which lowers the flag first so the dialog closes on the same recomposition.
    if (showStartConfirm) {
        AlertDialog(
            onDismissRequest = { showStartConfirm = false },
            title = { Text(s("startTestConfirmTitle")) },
            text = { Text(s("startTestConfirmMessage")) },
            confirmButton = {
                TextButton(onClick = { showStartConfirm = false; onSendCommand("\$CAPTEST,START") }) { Text(s("confirm")) }
            },
            dismissButton = { TextButton(onClick = { showStartConfirm = false }) { Text(s("cancel")) } }
        )
    }
    // The main and secondary messages are joined with a blank line. The dismiss button is labelled
    // as continuing the test, so backing out sends nothing.
    if (showStopConfirm) {
        AlertDialog(
            onDismissRequest = { showStopConfirm = false },
            title = { Text(s("stopTestConfirmTitle")) },
            text = { Text("${s("stopTestConfirmMessage")}\n\n${s("stopTestConfirmSecondary")}") },
            confirmButton = {
                TextButton(onClick = { showStopConfirm = false; onSendCommand("\$CAPTEST,STOP") }) { Text(s("confirmStopTest")) }
            },
            dismissButton = { TextButton(onClick = { showStopConfirm = false }) { Text(s("continueTest")) } }
        )
    }

    // The scroll modifier comes before padding, so the 16.dp inset scrolls together with the
    // content.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(s("batteryCapacityTest"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // capacityTestStateText gets the uppercased state, the same value used for the
                // running check.
                Text("${s("testStatus")}: ${capacityTestStateText(state, currentLanguage)}", color = Color(0xFF1976D2))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // String.format uses the default locale, so a value of 1.234 shows as "1.23Ah"
                    // but may use a comma separator on some devices.
                    StatusItem(s("currentPhaseCapacity"), String.format("%.2fAh", batteryTestStatus.currentAh))
                    StatusItem(s("totalMeasuredCapacity"), String.format("%.2fAh", batteryTestStatus.measuredCapacityAh), Color(0xFF4CAF50))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    val sec = batteryTestStatus.durationSec
                    // Hours, minutes and seconds are split by integer division. For example, 3725
                    // s gives 1, 125/60 = 2 and 5, shown as "01:02:05". Hours are not capped, so
                    // 100 h prints as "100:…".
                    StatusItem(s("duration"), String.format("%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60))
                    StatusItem(s("dataPointCount"), "${batteryTestStatus.pointCount}${s("unitPiece")}")
                }
                // The completion hint appears only for exactly "COMPLETED" after uppercasing.
                if (state == "COMPLETED") {
                    Text(s("capacityTestCompletedHint"), color = Color(0xFF4CAF50), fontSize = 12.sp)
                }
                Text(s("capacityMeasureNote"), color = Color.Gray, fontSize = 12.sp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Start and Stop share the row width equally, and their enabled flags are
                    // exact opposites driven by isRunning.
                    Button(onClick = { showStartConfirm = true }, enabled = !isRunning, modifier = Modifier.weight(1f)) {
                        Text(s("startTest"))
                    }
                    OutlinedButton(onClick = { showStopConfirm = true }, enabled = isRunning, modifier = Modifier.weight(1f)) {
                        Text(s("stopTest"))
                    }
                    // Clear has no confirmation and no enabled condition, so it works even while a
                    // test is running.
                    OutlinedButton(onClick = onClearBatteryTestData) { Text(s("clear")) }
                }
            }
        }
        // The chart receives the point list as given, with no filtering here.
        VoltageCapacityChart(dataPoints = batteryTestDataPoints, language = currentLanguage)
    }
}
