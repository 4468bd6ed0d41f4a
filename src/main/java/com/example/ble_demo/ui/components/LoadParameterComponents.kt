/*
 * Provides Compose UI for viewing and editing a load's protection thresholds and its four daily
 * timer segments, plus a builder that turns a LoadData into a text command string. Both dialogs
 * copy the incoming LoadData into local state and let the user edit text fields and switches. On
 * confirm they hand a copy of LoadData carrying the edited fields to onConfirm; cancel or dismiss
 * only calls onDismiss and drops the edits. LoadTimingDialog owns a mutable list of segments, and
 * each TimerSegmentEditor gets a callback that writes its parsed segment back into that list by
 * index. generateLoadConfigCommand reads a finished LoadData and emits comma-separated key=value
 * pairs whose timer section depends on the mode.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.TimerSegment

// 加载参数行组件
@Composable
fun LoadParameterRow(label: String, value: String) {
    // Puts the label in grey on the left and the value in a darker, medium weight on the right,
    // pushed to opposite edges by SpaceBetween; both strings are shown exactly as given, with no
    // formatting or units added.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontSize = 14.sp,
            color = Color(0xFF666666)
        )
        Text(
            text = value,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF333333)
        )
    }
}

// 4时段定时设置对话框
@Composable
fun LoadTimingDialog(
    loadData: LoadData,
    onDismiss: () -> Unit,
    onConfirm: (LoadData) -> Unit,
    language: String = "zh"
) {
    // Working copy of the segments, rebuilt only when the caller passes a different timerSegments
    // list. The editors write into this copy by index, and the caller's list is not touched until
    // confirm.
    var timerSegments by remember(loadData.timerSegments) { mutableStateOf(loadData.timerSegments.toMutableList()) }
    
    // Confirm wraps a toList snapshot of the working list in a copy of loadData, so every other
    // field comes from loadData unchanged; cancel and tapping outside both just call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = StringResources.getString("fourSegmentTimingSetting", language),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            LazyColumn(
                modifier = Modifier.height(520.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Exactly four editors are built, for indices 0 to 3, so timerSegments must hold
                // at least four entries or this lookup fails; entries past the fourth are never
                // shown but still reach onConfirm untouched.
                items(4) { segmentIndex ->
                    TimerSegmentEditor(
                        segmentIndex = segmentIndex,
                        segment = timerSegments[segmentIndex],
                        language = language,
                        onSegmentUpdate = { updatedSegment ->
                            timerSegments[segmentIndex] = updatedSegment
                        }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(loadData.copy(timerSegments = timerSegments.toList()))
                }
            ) {
                Text(StringResources.getString("confirm", language))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(StringResources.getString("cancel", language))
            }
        }
    )
}

// 时段编辑器
@Composable
fun TimerSegmentEditor(
    segmentIndex: Int,
    segment: TimerSegment,
    language: String = "zh",
    onSegmentUpdate: (TimerSegment) -> Unit
) {
    // Each piece of state is keyed on the matching field of segment, so when the parent supplies a
    // segment with a new value for that field, the local text resets to it.
    var enabled by remember(segment.enabled) { mutableStateOf(segment.enabled) }
    var startHourText by remember(segment.startHour) { mutableStateOf(segment.startHour.toString()) }
    var startMinuteText by remember(segment.startMinute) { mutableStateOf(segment.startMinute.toString()) }
    // The stored duration is split into whole hours and leftover minutes for the two fields, e.g.
    // 480 becomes "8" and "0", and 95 becomes "1" and "35".
    var durationHoursText by remember(segment.durationMinutes) { mutableStateOf((segment.durationMinutes / 60).toString()) }
    var durationMinutesText by remember(segment.durationMinutes) { mutableStateOf((segment.durationMinutes % 60).toString()) }
    
    // 当任何值改变时更新segment
    LaunchedEffect(enabled, startHourText, startMinuteText, durationHoursText, durationMinutesText) {
        // Runs on first composition and again whenever the switch or any of the four texts
        // changes, so the parent gets a normalised segment even before the user edits. Blank or
        // non-numeric text counts as 0, and out-of-range numbers are clamped, e.g. a start hour of
        // "27" becomes 23 and minutes of "75" become 59.
        val startHourInt = startHourText.toIntOrNull()?.coerceIn(0, 23) ?: 0
        val startMinuteInt = startMinuteText.toIntOrNull()?.coerceIn(0, 59) ?: 0
        // Duration hours are capped at 23, so the longest duration this editor can produce is 23 *
        // 60 + 59 = 1439 minutes. An incoming 1500 shows as "25" hours and "0" minutes and is sent
        // back as 1380.
        val durationHoursInt = durationHoursText.toIntOrNull()?.coerceIn(0, 23) ?: 0
        val durationMinutesInt = durationMinutesText.toIntOrNull()?.coerceIn(0, 59) ?: 0
        val totalDurationMinutes = durationHoursInt * 60 + durationMinutesInt
        
        // The segment is sent even while disabled, keeping the last typed start and duration, so
        // turning the switch back on restores them.
        onSegmentUpdate(TimerSegment(enabled, startHourInt, startMinuteInt, totalDurationMinutes))
    }
    
    // The background tint shows at a glance whether the segment is enabled.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (enabled) Color(0xFFF0F8FF) else Color(0xFFF5F5F5)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title counts segments from 1 for display, while segmentIndex starts at 0.
                Text(
                    text = "${StringResources.getString("timeSegment", language)} ${segmentIndex + 1}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (enabled) Color(0xFF1976D2) else Color(0xFF666666)
                )
                Switch(
                    checked = enabled,
                    onCheckedChange = { enabled = it }
                )
            }
            
            // The time and duration inputs and the end-time preview exist only while the switch is
            // on; hidden fields keep their text state and still feed the LaunchedEffect above.
            if (enabled) {
                // 开始时间
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = StringResources.getString("startTime", language),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF333333),
                        modifier = Modifier.width(60.dp)
                    )
                    
                    // Any keystroke that would leave something other than zero to two digits is
                    // dropped, so the field can be empty, which later parses as 0. Range limits
                    // are applied only when parsing, not here, so "99" can be typed.
                    OutlinedTextField(
                        value = startHourText,
                        onValueChange = { value ->
                            if (value.isEmpty() || (value.all { it.isDigit() } && value.length <= 2)) {
                                startHourText = value
                            }
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("时", fontSize = 10.sp) },
                        placeholder = { Text("HH", fontSize = 11.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Text(":", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = startMinuteText,
                        onValueChange = { value ->
                            if (value.isEmpty() || (value.all { it.isDigit() } && value.length <= 2)) {
                                startMinuteText = value
                            }
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("分", fontSize = 10.sp) },
                        placeholder = { Text("MM", fontSize = 11.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
                
                // 持续时间
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = StringResources.getString("duration", language),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF333333),
                        modifier = Modifier.width(60.dp)
                    )
                    
                    // Duration hours and minutes use the same two-digit filter; a value such as
                    // "90" minutes is accepted while typing but clamped to 59 when parsed.
                    OutlinedTextField(
                        value = durationHoursText,
                        onValueChange = { value ->
                            if (value.isEmpty() || (value.all { it.isDigit() } && value.length <= 2)) {
                                durationHoursText = value
                            }
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("时", fontSize = 10.sp) },
                        placeholder = { Text("HH", fontSize = 11.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    
                    OutlinedTextField(
                        value = durationMinutesText,
                        onValueChange = { value ->
                            if (value.isEmpty() || (value.all { it.isDigit() } && value.length <= 2)) {
                                durationMinutesText = value
                            }
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("分", fontSize = 10.sp) },
                        placeholder = { Text("MM", fontSize = 11.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
                
                // 结束时间预览
                val startHourInt = startHourText.toIntOrNull()?.coerceIn(0, 23) ?: 0
                // Repeats the parsing and clamping rules of the LaunchedEffect, so the preview
                // matches the segment sent to the parent.
                val startMinuteInt = startMinuteText.toIntOrNull()?.coerceIn(0, 59) ?: 0
                val durationHoursInt = durationHoursText.toIntOrNull()?.coerceIn(0, 23) ?: 0
                val durationMinutesInt = durationMinutesText.toIntOrNull()?.coerceIn(0, 59) ?: 0
                val totalDurationMinutes = durationHoursInt * 60 + durationMinutesInt
                
                // Example: a start of 22:30 with a duration of 2 h 30 min gives 1500 total minutes
                // and is shown as 01:00, with no day marker.
                val endTime = calculateEndTime(startHourInt, startMinuteInt, totalDurationMinutes)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "${StringResources.getString("endTime", language)}: $endTime",
                        fontSize = 11.sp,
                        color = Color(0xFF666666),
                        fontStyle = FontStyle.Italic
                    )
                }
            }
        }
    }
}

// 计算结束时间
private fun calculateEndTime(startHour: Int, startMinute: Int, durationMinutes: Int): String {
    // Adds start and duration as minutes from midnight, then wraps the hour modulo 24 so times
    // past midnight roll over. Trace: 22:30 plus 150 minutes gives 1350 + 150 = 1500, then 1500 /
    // 60 = 25, 25 % 24 = 1 and 1500 % 60 = 0, giving "01:00".
    val totalMinutes = startHour * 60 + startMinute + durationMinutes
    val endHour = (totalMinutes / 60) % 24
    val endMinute = totalMinutes % 60
    // Pads both parts with zeros to two digits, e.g. 6 and 5 give "06:05".
    return String.format("%02d:%02d", endHour, endMinute)
}

// 加载参数设置对话框
@Composable
fun LoadParameterDialog(
    currentLoadData: LoadData,
    onDismiss: () -> Unit,
    onConfirm: (LoadData) -> Unit,
    language: String = "zh"
) {
    // Each editable value is held as a string (the switch as a Boolean) and keyed on the matching
    // field of currentLoadData, so a new value from the caller replaces whatever was typed for
    // that field only.
    var protectionEnabled by remember(currentLoadData.protectionEnabled) { mutableStateOf(currentLoadData.protectionEnabled) }
    var protectionLowVoltage by remember(currentLoadData.protectionLowVoltage) { mutableStateOf(currentLoadData.protectionLowVoltage.toString()) }
    var protectionLowReturn by remember(currentLoadData.protectionLowReturn) { mutableStateOf(currentLoadData.protectionLowReturn.toString()) }
    var protectionUltraLowStandby by remember(currentLoadData.protectionUltraLowStandby) { mutableStateOf(currentLoadData.protectionUltraLowStandby.toString()) }
    var protectionOvercurrent by remember(currentLoadData.protectionOvercurrent) { mutableStateOf(currentLoadData.protectionOvercurrent.toString()) }
    var protectionOverheat by remember(currentLoadData.protectionOverheat) { mutableStateOf(currentLoadData.protectionOverheat.toString()) }
    var protectionOverheatRecovery by remember(currentLoadData.protectionOverheatRecovery) { mutableStateOf(currentLoadData.protectionOverheatRecovery.toString()) }
    
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = StringResources.getString("loadParameterSetting", language),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            LazyColumn(
                modifier = Modifier.height(400.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // 保护功能标题
                item {
                    Text(
                        text = StringResources.getString("protectionFunction", language),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF495057)
                    )
                }
                
                // 保护功能开关
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = StringResources.getString("enableProtection", language),
                            fontSize = 14.sp,
                            color = Color(0xFF6C757D)
                        )
                        Switch(
                            checked = protectionEnabled,
                            onCheckedChange = { protectionEnabled = it }
                        )
                    }
                }
                
                // 电压保护阈值
                item {
                    Text(
                        text = StringResources.getString("voltageProtectionThreshold", language),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF0277BD)
                    )
                }
                item {
                    // These fields accept any text; validation happens only on confirm. Unlike the
                    // section titles, their labels are fixed text and do not change with language.
                    OutlinedTextField(
                        value = protectionLowVoltage,
                        onValueChange = { protectionLowVoltage = it },
                        label = { Text("低压断开 (V)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
                item {
                    OutlinedTextField(
                        value = protectionLowReturn,
                        onValueChange = { protectionLowReturn = it },
                        label = { Text("低压返回 (V)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
                item {
                    OutlinedTextField(
                        value = protectionUltraLowStandby,
                        onValueChange = { protectionUltraLowStandby = it },
                        label = { Text("超低压待机 (V)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
                
                // 电流与温度保护阈值
                item {
                    Text(
                        text = StringResources.getString("currentProtectionThreshold", language),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFFF57C00)
                    )
                }
                item {
                    OutlinedTextField(
                        value = protectionOvercurrent,
                        onValueChange = { protectionOvercurrent = it },
                        label = { Text("过流阈值 (A)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
                item {
                    // The two overheat fields use a whole-number keyboard and are parsed as Int on
                    // confirm, so a decimal such as "85.5" does not parse and the previous value
                    // is kept.
                    OutlinedTextField(
                        value = protectionOverheat,
                        onValueChange = { protectionOverheat = it },
                        label = { Text("过温阈值 (°C)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
                item {
                    OutlinedTextField(
                        value = protectionOverheatRecovery,
                        onValueChange = { protectionOverheatRecovery = it },
                        label = { Text("过温恢复 (°C)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    try {
                        // Each text is parsed on its own, and text that does not parse, including
                        // blank, falls back to the value already in currentLoadData, e.g. "11.x"
                        // keeps 11.2. Fields not edited here, such as mode, the delays, the auto
                        // voltages and timerSegments, are copied unchanged.
                        val updatedLoadData = currentLoadData.copy(
                            protectionEnabled = protectionEnabled,
                            protectionLowVoltage = protectionLowVoltage.toFloatOrNull() ?: currentLoadData.protectionLowVoltage,
                            protectionLowReturn = protectionLowReturn.toFloatOrNull() ?: currentLoadData.protectionLowReturn,
                            protectionUltraLowStandby = protectionUltraLowStandby.toFloatOrNull() ?: currentLoadData.protectionUltraLowStandby,
                            protectionOvercurrent = protectionOvercurrent.toFloatOrNull() ?: currentLoadData.protectionOvercurrent,
                            protectionOverheat = protectionOverheat.toIntOrNull() ?: currentLoadData.protectionOverheat,
                            protectionOverheatRecovery = protectionOverheatRecovery.toIntOrNull() ?: currentLoadData.protectionOverheatRecovery
                        )
                        // onConfirm is reached only if building the copy succeeded; the catch
                        // below swallows any exception and returns without calling onConfirm or
                        // onDismiss.
                        onConfirm(updatedLoadData)
                    } catch (e: Exception) {
                        // 出错时不提交
                    }
                }
            ) {
                Text(StringResources.getString("confirm", language))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(StringResources.getString("cancel", language))
            }
        }
    )
}

// 生成加载配置命令
fun generateLoadConfigCommand(loadData: LoadData): String {
    // The dollar sign is escaped so Kotlin does not read it as a template. The header is followed
    // by KEY=value pairs separated by commas, each number written with Kotlin's default toString
    // plus a unit suffix, e.g. a low voltage of 11.2f gives "LD=11.2V".
    val builder = StringBuilder("\$CFG,SET_LOAD:")
    
    // 基本参数
    builder.append("AS=${if (loadData.mode == LoadMode.AUTO) 1 else 0},")
    // AS is 1 only in AUTO mode, while M numbers the modes as MANUAL 1, AUTO 2 and SEGMENT_TIMER
    // 3. The when lists every LoadMode with no else, so adding a mode stops this from compiling
    // until the new mode is mapped.
    builder.append("M=${when (loadData.mode) {
        LoadMode.AUTO -> 2
        LoadMode.MANUAL -> 1
        LoadMode.SEGMENT_TIMER -> 3
    }},")
    builder.append("P=${if (loadData.protectionEnabled) 1 else 0},")
    builder.append("LD=${loadData.protectionLowVoltage}V,")
    builder.append("LR=${loadData.protectionLowReturn}V,")
    builder.append("LDL=${loadData.protectionLowDelay}ms,")
    builder.append("US=${loadData.protectionUltraLowStandby}V,")
    builder.append("OT=${loadData.protectionOvercurrent}A,")
    builder.append("OD=${loadData.protectionOvercurrentDelay}ms,")
    builder.append("HT=${loadData.protectionOverheat}C,")
    // HR has no trailing comma, because every later section starts with its own leading comma.
    builder.append("HR=${loadData.protectionOverheatRecovery}C")
    
    // 自动模式参数
    if (loadData.mode == LoadMode.AUTO) {
        // The auto on and off voltages and their delay are sent only in AUTO mode, right after HR.
        builder.append(",AO=${loadData.autoOnVoltage}V")
        builder.append(",AF=${loadData.autoOffVoltage}V")
        builder.append(",AD=${loadData.autoVoltageDelay}ms")
    }
    
    // 时段定时参数
    if (loadData.mode == LoadMode.SEGMENT_TIMER) {
        builder.append(",TE=1") // 启用时段定时
        builder.append(",SEGS=")
        // Each segment is written as enabled flag, start as HHMM and duration in minutes, joined
        // by colons, with a colon between segments too. For example, an enabled 06:00 segment of
        // 480 min followed by a disabled zero segment gives "1:0600:480:0:0000:0". Every entry in
        // the list is written, not just four, and an empty list leaves SEGS empty.
        loadData.timerSegments.forEachIndexed { index, segment ->
            if (index > 0) builder.append(":")
            builder.append("${if (segment.enabled) 1 else 0}:")
            builder.append("%02d%02d:".format(segment.startHour, segment.startMinute))
            builder.append("${segment.durationMinutes}")
        }
    } else {
        builder.append(",TE=0") // 禁用时段定时
        // Outside timer mode a fixed string for four disabled zero segments is sent, whatever
        // timerSegments holds.
        builder.append(",SEGS=0:0000:0:0:0000:0:0:0000:0:0:0000:0") // 默认段配置
    }
    
    return builder.toString()
}

/**
 * Design-time preview that stacks sample label and value pairs with 8 dp spacing to check
 * alignment.
 */
@Preview(showBackground = true)
@Composable
fun LoadParameterRowPreview() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LoadParameterRow("保护功能", "已启用")
        LoadParameterRow("自动启动", "已禁用")
        LoadParameterRow("低压断开", "11.2 V")
        LoadParameterRow("低压返回", "12.6 V")
        LoadParameterRow("过流阈值", "30.0 A")
        LoadParameterRow("过温阈值", "85°C")
        LoadParameterRow("开启时间", "06:00")
        LoadParameterRow("关闭时间", "22:00")
    }
}

@Preview(showBackground = true)
@Composable
fun LoadTimingDialogPreview() {
    // The sample starts in SEGMENT_TIMER mode with only the first of four segments enabled, so the
    // preview shows one expanded editor, whose end time reads 14:00, and three collapsed ones.
    val sampleLoadData = LoadData(
        12.6f,
        2.5f,
        32.5f,
        true,
        LoadMode.SEGMENT_TIMER,
        13.0f,
        11.5f,
        300,
        timerSegments = listOf(
            TimerSegment(enabled = true, startHour = 6, startMinute = 0, durationMinutes = 480),
            TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0),
            TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0),
            TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0)
        ),
        protectionEnabled = true,
        protectionLowVoltage = 11.2f,
        protectionLowReturn = 12.6f,
        protectionUltraLowStandby = 10.5f,
        protectionOvercurrent = 30.0f,
        protectionOverheat = 85,
        protectionOverheatRecovery = 80
    )
    
    // The callbacks do nothing, so confirm and cancel have no visible effect in the preview.
    LoadTimingDialog(
        loadData = sampleLoadData,
        onDismiss = {},
        onConfirm = {}
    )
}

@Preview(showBackground = true)
@Composable
fun LoadParameterDialogPreview() {
    // Sample for the protection dialog; the named protection values appear pre-filled as text in
    // its fields, and its four segments satisfy the same shape as the timing preview.
    val sampleLoadData = LoadData(
        12.6f,
        2.5f,
        32.5f,
        false,
        LoadMode.AUTO,
        13.0f,
        11.5f,
        300,
        timerSegments = listOf(
            TimerSegment(enabled = false, startHour = 6, startMinute = 0, durationMinutes = 480),
            TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0),
            TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0),
            TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0)
        ),
        protectionEnabled = true,
        protectionLowVoltage = 11.2f,
        protectionLowReturn = 12.6f,
        protectionUltraLowStandby = 10.5f,
        protectionOvercurrent = 30.0f,
        protectionOverheat = 85,
        protectionOverheatRecovery = 80
    )
    
    LoadParameterDialog(
        currentLoadData = sampleLoadData,
        onDismiss = {},
        onConfirm = {}
    )
}
