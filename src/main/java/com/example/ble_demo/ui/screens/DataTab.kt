/*
 * Lays out the data screen as one scrolling column of cards: energy totals, 7-day and 12-month
 * statistics, 48-hour voltage history, realtime voltage and power charts, and MPPT readings.
 * DataTab holds no state itself. It passes its inputs and callbacks to the child composables,
 * which decide when to query, clear or send commands. The only local state is the
 * clear-confirmation flag inside EnergyStatisticsCard. StatsValidityUiState has two effects: it
 * drives warning text in the energy card and supplies the blocking flag passed to the daily and
 * monthly cards.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.PowerChart
import com.example.ble_demo.ui.components.StatusItem
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.VoltHistoryChart
import com.example.ble_demo.ui.components.VoltageChart
import com.example.ble_demo.ui.components.cards.MpptDataDisplay
import com.example.ble_demo.utils.ProductCapabilities

/**
 * 数据页：能量统计、7天/12月统计、48小时历史、实时电压/功率曲线（含 MPPT 测试）与 MPPT 状态。
 */
@Composable
fun DataTab(
    realtimeDataPoints: List<RealtimeDataPoint>,
    solarData: BluetoothSolarData,
    controllerData: SolarControllerData,
    productCapabilities: ProductCapabilities,
    capacityMeterData: CapacityMeterData,
    statsValidityUiState: StatsValidityUiState,
    dailyRecords: List<DailyStatRecord>,
    monthlyRecords: List<MonthlyStatRecord>,
    voltHistoryPoints: List<VoltHistoryPoint>,
    currentLanguage: String,
    mpptTestStatus: MpptTestStatus,
    onSendCommand: (String) -> Unit,
    onQueryEnergy: () -> Unit,
    onQueryDaily7: () -> Unit,
    onQueryMonthly12: () -> Unit,
    onQueryVolt48H: () -> Unit,
    onClearVolt48H: () -> Unit,
    onTriggerHourlySnapshot: () -> Unit,
    onTriggerDailyArchive: () -> Unit,
    onClearStatistics: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The children appear in exactly the order they are called below. Reordering these calls
    // reorders the cards on screen.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The energy card receives the whole validity state because it shows both the time-sync
        // warning and the invalid-time totals.
        EnergyStatisticsCard(capacityMeterData, statsValidityUiState, currentLanguage, onQueryEnergy, onClearStatistics)
        // Besides refresh, the daily card gets the two manual triggers, hourly snapshot and daily
        // archive. From the validity state it gets only the historyBlockedByUnsyncedTime flag.
        Daily7StatsCard(
            dailyRecords = dailyRecords,
            isBlockedByUnsyncedTime = statsValidityUiState.historyBlockedByUnsyncedTime,
            language = currentLanguage,
            onRefresh = onQueryDaily7,
            onTriggerHourly = onTriggerHourlySnapshot,
            onTriggerArchive = onTriggerDailyArchive
        )
        // The monthly card shares the same blocking flag as the daily card but has only a refresh
        // action.
        Monthly12StatsCard(
            monthlyRecords = monthlyRecords,
            isBlockedByUnsyncedTime = statsValidityUiState.historyBlockedByUnsyncedTime,
            language = currentLanguage,
            onRefresh = onQueryMonthly12
        )
        // The 48-hour chart is wired to both querying and clearing, so both actions are available
        // from inside that chart.
        VoltHistoryChart(points = voltHistoryPoints, language = currentLanguage, onRefresh = onQueryVolt48H, onClear = onClearVolt48H)
        // The voltage chart and the power chart below read the same realtimeDataPoints list.
        VoltageChart(realtimeDataPoints = realtimeDataPoints, language = currentLanguage)
        // PowerChart is the only child given onSendCommand. It also receives chargeState and
        // mpptTestStatus, so MPPT test commands are issued from inside it.
        PowerChart(
            realtimeDataPoints = realtimeDataPoints,
            language = currentLanguage,
            productCapabilities = productCapabilities,
            chargeState = solarData.chargeState,
            mpptTestStatus = mpptTestStatus,
            onSendCommand = onSendCommand
        )
        // The MPPT display combines live solarData with the controller's mppt section, filtered by
        // productCapabilities.
        MpptDataDisplay(solarData, controllerData.mppt, productCapabilities, currentLanguage, Modifier.fillMaxWidth())
    }
}

/** 能量统计卡片：今日/累计发电与用电，刷新、删除（需确认），以及未校时数据提示 */
@Composable
private fun EnergyStatisticsCard(
    data: CapacityMeterData,
    validity: StatsValidityUiState,
    language: String,
    onRefresh: () -> Unit,
    onClear: () -> Unit
) {
    // The lookup is bound to this card's language parameter rather than to DataTab's.
    val s = { key: String -> StringResources.getString(key, language) }
    // The flag is remembered per card instance and starts false on each new composition.
    var showClearConfirm by remember { mutableStateOf(false) }
    // onClear runs only from the confirm button, after the flag is lowered. Cancel and outside
    // dismissal just close the dialog.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text(s("clearStatisticsConfirmTitle")) },
            text = { Text(s("clearStatisticsConfirmMessage")) },
            confirmButton = {
                TextButton(onClick = { showClearConfirm = false; onClear() }) { Text(s("confirm")) }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) { Text(s("cancel")) }
            }
        )
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s("energyStatistics"), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Refresh calls onRefresh directly, without confirmation.
                IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, contentDescription = s("refresh")) }
                // Delete only raises the dialog flag. Nothing is cleared until the dialog is
                // confirmed.
                IconButton(onClick = { showClearConfirm = true }) { Icon(Icons.Default.Delete, contentDescription = s("clearStatistics")) }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Today's and total figures all go through formatEnergy. Generation is always
                // green and consumption orange.
                StatusItem(s("todaySolarGeneration"), formatEnergy(data.todayGeneration), Color(0xFF4CAF50))
                StatusItem(s("todayLoadConsumption"), formatEnergy(data.todayConsumption), Color(0xFFFF9800))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                StatusItem(s("totalSolar"), formatEnergy(data.totalGeneration), Color(0xFF4CAF50))
                StatusItem(s("totalLoad"), formatEnergy(data.totalConsumption), Color(0xFFFF9800))
            }
            // This warning depends only on isTimeValidForStats, so it can appear with or without
            // the invalid-data block below.
            if (!validity.isTimeValidForStats) {
                Text(s("statsTimeSyncRequired"), color = Color(0xFFE65100), fontSize = 12.sp)
            }
            // The invalid-time block is controlled separately by hasInvalidTimeData. It shows the
            // generation and consumption recorded while time was invalid, plus the retention note.
            if (validity.hasInvalidTimeData) {
                Text(s("invalidTimeDataTitle"), fontWeight = FontWeight.Bold, color = Color(0xFFE65100))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    StatusItem(s("invalidSolarGeneration"), formatEnergy(validity.invalidGenerationWh))
                    StatusItem(s("invalidLoadConsumption"), formatEnergy(validity.invalidConsumptionWh))
                }
                Text(s("statsInvalidDataRetained"), color = Color.Gray, fontSize = 12.sp)
            }
        }
    }
}
