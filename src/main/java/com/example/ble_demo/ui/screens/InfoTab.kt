/*
 * Builds the info screen from three SettingsCards: device clock against phone clock with read and
 * sync buttons, generation and consumption statistics, and the device event log.
 * controllerData.systemTime is read once per composition, and the displayed difference and sync
 * status come from it. Commands go out as "$GET" and "$CFG" strings through onSendCommand. Reading
 * and syncing time and refreshing logs are disabled while disconnected, but clearing logs is
 * always enabled. The local clock is read only during composition, so it does not tick live.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.ui.components.StatusItem
import com.example.ble_demo.ui.components.SettingsCard
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.InfoRow
import com.example.ble_demo.ui.util.TimeUtils
import java.util.TimeZone

/**
 * 信息页：设备时间与校时、统计数据、设备事件日志（读取/清空）。
 */
@Composable
fun InfoTab(
    controllerData: SolarControllerData,
    solarData: BluetoothSolarData,
    isConnected: Boolean,
    currentLanguage: String,
    logEvents: List<LogEvent>,
    statistics: StatisticsData,
    onClearLogs: () -> Unit,
    onRefreshLogs: () -> Unit,
    onSendCommand: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Label lookup bound to currentLanguage.
    val s = { key: String -> StringResources.getString(key, currentLanguage) }
    // A snapshot of systemTime for this composition. All three time rows below read from it.
    val time = controllerData.systemTime
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SettingsCard(s("deviceTime")) {
            // A deviceTime of zero or less is treated as not yet read and shown as "--". Otherwise
            // it is formatted as milliseconds, like the local clock below.
            InfoRow(s("deviceTime"), if (time.deviceTime > 0) TimeUtils.formatLocal(time.deviceTime) else "--")
            // Read at composition time only. The value changes only when the screen recomposes.
            InfoRow(s("localTime"), TimeUtils.formatLocal(System.currentTimeMillis()))
            // The difference is divided by 1000 for seconds, so 3000 shows as "3". It is gated on
            // deviceTime rather than on the difference itself.
            InfoRow(s("timeDiff"), if (time.deviceTime > 0) "${time.timeDifference / 1000}${s("seconds")}" else "--")
            // isTimeSynced only selects which label key to show.
            InfoRow(s("syncStatus"), s(if (time.isTimeSynced) "timeInSync" else "timeSyncRecommend"))
            Text(TimeUtils.currentTimezoneLabel(), color = Color.Gray, fontSize = 12.sp)
            // The sync offset comes from TimeZone.getOffset at the current instant, so it includes
            // daylight saving. Dividing milliseconds by 60000 gives minutes; for example, UTC+8 is
            // 28800000 ms, giving "$CFG,SET_TZ:480".
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onSendCommand("\$GET,DATETIME") }, enabled = isConnected) { Text(s("readTime")) }
                // 先下发时区，控制器确认后由蓝牙层继续下发时间戳
                OutlinedButton(
                    onClick = { onSendCommand("\$CFG,SET_TZ:${TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000}") },
                    enabled = isConnected
                ) { Text(s("syncTime")) }
            }
        }
        SettingsCard(s("statistics")) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Values show two decimals and no unit. Each label joins two resource strings with
                // no separator, so spacing depends on the strings themselves.
                StatusItem(s("day") + s("generation"), String.format("%.2f", statistics.dailyGeneration))
                StatusItem(s("month") + s("generation"), String.format("%.2f", statistics.monthlyGeneration))
                StatusItem(s("total") + s("generation"), String.format("%.2f", statistics.totalGeneration))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                StatusItem(s("day") + s("consumption"), String.format("%.2f", statistics.dailyConsumption))
                StatusItem(s("month") + s("consumption"), String.format("%.2f", statistics.monthlyConsumption))
                StatusItem(s("total") + s("consumption"), String.format("%.2f", statistics.totalConsumption))
            }
        }
        SettingsCard(s("eventRecords")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh needs a connection, but clear does not, since onClearLogs is called
                // directly.
                OutlinedButton(onClick = onRefreshLogs, enabled = isConnected) { Text(s("refreshLogs")) }
                OutlinedButton(onClick = onClearLogs) { Text(s("clearLogs")) }
            }
            // The empty-state text replaces the list. forEach below draws nothing in that case.
            if (logEvents.isEmpty()) {
                Text(s("noEvents"), color = Color.Gray)
            }
            // Every event is composed at once inside the scrolling Column, each preceded by a
            // divider, so long logs are not lazily loaded.
            logEvents.forEach { event ->
                HorizontalDivider()
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Valid timestamps are in seconds and are multiplied by 1000 for formatLocal.
                    // Events without valid time show their index instead, as "#" plus the index.
                    Text(
                        if (event.timeValid) TimeUtils.formatLocal(event.timestamp * 1000) else "#${event.index}",
                        color = Color.Gray,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // trim removes the joining space when the value renders empty, leaving just
                    // the message. The message column is 1.4 times as wide as the time column.
                    Text("${event.message} ${event.value}".trim(), fontSize = 13.sp, modifier = Modifier.weight(1.4f))
                }
            }
        }
    }
}
