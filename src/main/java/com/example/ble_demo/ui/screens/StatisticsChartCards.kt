/*
 * Builds two Compose cards that present the daily and monthly statistics records they are given,
 * each as a column chart with a table of per-period values underneath. Each card sorts its records
 * by timestamp, pushes generation and consumption into a Vico model producer inside a
 * LaunchedEffect, and draws that one model twice: as an axis-only host in a fixed-width start
 * column and as a bar chart in a horizontally scrolling area. A single ScrollState drives both the
 * bar area and the value table, and both use the same per-period width, so each column of text
 * stays under its pair of bars. Header buttons only hand control back through callbacks, and
 * isBlockedByUnsyncedTime disables them and switches the empty state to an await-sync message. The
 * helper functions turn epoch-second timestamps into month or day labels, and formatEnergy picks
 * Wh or kWh.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.ui.components.StringResources
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStartAxis
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberColumnCartesianLayer
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.common.component.rememberLineComponent
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.columnSeries
import com.patrykandpatrick.vico.core.cartesian.layer.ColumnCartesianLayer
import com.patrykandpatrick.vico.core.common.shape.Shape
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats an epoch timestamp given in seconds as a year-month label in the device's default time
 * zone. The multiplication by 1000 converts seconds to the milliseconds that Date expects, so
 * 86400 becomes 86400000. A new formatter is built on every call, so no formatter state is shared
 * between calls. Locale.US fixes the digit style regardless of the device locale.
 */
private fun formatMonthlyLabel(timestamp: Long): String {
    val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
    sdf.timeZone = TimeZone.getDefault()
    return sdf.format(Date(timestamp * 1000))
}

// Format the daily statistics date (MM-dd) in the default time zone.
private fun formatDailyLabel(timestamp: Long): String {
    // Uses the same seconds-to-milliseconds step as the monthly label. Because the locale is
    // Locale.getDefault, the digits follow the device locale.
    val sdf = SimpleDateFormat("MM-dd", Locale.getDefault())
    sdf.timeZone = TimeZone.getDefault()
    return sdf.format(Date(timestamp * 1000))
}

/**
 * Renders the daily records as paired generation and consumption columns above a per-day value
 * table. Records may arrive in any order, and they are sorted ascending by timestamp, so the
 * oldest day is on the left. The three header buttons do nothing themselves beyond calling
 * onTriggerArchive, onTriggerHourly and onRefresh.
 */
@Composable
fun Daily7StatsCard(
    dailyRecords: List<DailyStatRecord>,
    isBlockedByUnsyncedTime: Boolean,
    language: String,
    onRefresh: () -> Unit,
    onTriggerHourly: () -> Unit,
    onTriggerArchive: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 2.dp
        )
    ) {
        // spacedBy(12.dp) also separates the conditional children below, which are the blocked
        // hint, the empty-state box and the chart section. Each of them adds its gap only when it
        // is actually shown.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Default.CalendarToday,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFF2196F3)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Inline texts switch to Chinese only for the exact value "zh", and any other
                    // language value falls back to English. Keyed texts are looked up through
                    // StringResources.getString with the same language value.
                    Text(
                        text = if (language == "zh") "最近7天数据" else "Last 7 Days",
                        color = Color(0xFF212121),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // All three buttons read the same enabled flag, so no callback can fire while
                // isBlockedByUnsyncedTime is true. The disabled state comes from IconButton
                // itself, and the callbacks are left unchanged.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Archive
                    IconButton(
                        onClick = onTriggerArchive,
                        modifier = Modifier.size(36.dp),
                        enabled = !isBlockedByUnsyncedTime
                    ) {
                        // The tint depends on language. With "zh", each button gets its own colour
                        // (green, purple and brown), and otherwise all three share the same blue.
                        Icon(
                            imageVector = Icons.Default.Assignment,
                            contentDescription = StringResources.getString("triggerArchiveCommand", language),
                            modifier = Modifier.size(20.dp),
                            tint = if (language == "zh") Color(0xFF4CAF50) else Color(0xFF2196F3)
                        )
                    }
                    // Hourly snapshot
                    IconButton(
                        onClick = onTriggerHourly,
                        modifier = Modifier.size(36.dp),
                        enabled = !isBlockedByUnsyncedTime
                    ) {
                        Icon(
                            imageVector = Icons.Default.Archive,
                            contentDescription = StringResources.getString("triggerHourlySnapshot", language),
                            modifier = Modifier.size(20.dp),
                            tint = if (language == "zh") Color(0xFF9C27B0) else Color(0xFF2196F3)
                        )
                    }
                    // Refresh
                    IconButton(
                        onClick = onRefresh,
                        modifier = Modifier.size(36.dp),
                        enabled = !isBlockedByUnsyncedTime
                    ) {
                        Icon(
                            imageVector = Icons.Default.Sync,
                            contentDescription = StringResources.getString("dailyStatsRefresh", language),
                            modifier = Modifier.size(20.dp),
                            tint = if (language == "zh") Color(0xFF795548) else Color(0xFF2196F3)
                        )
                    }
                }
            }

            // Divider
            HorizontalDivider(thickness = 1.dp, color = Color(0xFFE0E0E0))

            // The hint appears whenever the flag is set, whether or not records exist, so any
            // records already passed in still render below it.
            if (isBlockedByUnsyncedTime) {
                Text(
                    text = StringResources.getString("dailyStatsBlockedHint", language),
                    color = Color(0xFFF57C00),
                    fontSize = 12.sp
                )
            }

            // Data display
            if (dailyRecords.isEmpty() && isBlockedByUnsyncedTime) {
                // The order of the checks matters. The blocked-and-empty case is tested first, so
                // an empty list while blocked shows the await-sync text. Only an empty list with
                // the flag cleared reaches the no-data box with its snapshot hint.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = StringResources.getString("historyStatsAwaitSync", language),
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
            } else if (dailyRecords.isEmpty()) {
                // This branch is reached only when the list is empty and isBlockedByUnsyncedTime
                // is false. Its second line shows the text stored under the
                // triggerHourlySnapshotHint key, which pairs with the hourly button in the header.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(
                            imageVector = Icons.Default.DateRange,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color.LightGray
                        )
                        Text(
                            text = if (language == "zh") "暂无7天数据" else "No 7-day data",
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                        Text(
                            text = StringResources.getString("triggerHourlySnapshotHint", language),
                            color = Color.LightGray,
                            fontSize = 12.sp
                        )
                    }
                }
            } else {
                // Fixed width for unit labels, based on language
                val unitLabelWidth = if (language == "zh") 72.dp else 96.dp

                // Sorting once gives a single ordering for the model series, the canvas width and
                // the value columns, so index i in each series matches the i-th day column below.
                // sortedBy is stable, so records with equal timestamps keep their input order.
                val sortedDailyRecords = dailyRecords.sortedBy { it.timestamp }

                // Legend, centered above the chart
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Legend colours repeat the column colours of the scrolling chart and must be
                    // changed together with them.
                    LegendItem(
                        if (language == "zh") "光伏发电" else "Solar Gen.",
                        Color(0xFF4CAF50)
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    // The legend lists generation first and consumption second, which is the same
                    // order as the series pushed into the model below.
                    LegendItem(
                        if (language == "zh") "负载用电" else "Load Cons.",
                        Color(0xFFFF9800)
                    )
                }

                // Width of one day column
                val barWidth = 70.dp
                // This ScrollState is attached to both horizontalScroll rows, the chart canvas and
                // the value table, so scrolling either moves the other by the same offset. The
                // canvas is barWidth per record and each value column is barWidth wide, so the two
                // stay aligned. For 7 records, both contents are 490.dp wide.
                val scrollState = rememberScrollState()
                
                // Initialize Vico model producer for the chart
                val modelProducer = remember { CartesianChartModelProducer() }

                // Update chart data when records change
                LaunchedEffect(sortedDailyRecords) {
                    // runTransaction replaces the whole model on each run, and both chart hosts
                    // below observe this one remembered producer, so they update together.
                    // LaunchedEffect compares its key with equals, so the transaction reruns only
                    // when the sorted list is not equal to the previous one.
                    modelProducer.runTransaction {
                        columnSeries {
                            // Series order is positional. The first series is generation and the
                            // second is consumption, and they map to the first (green) and second
                            // (orange) column components of the scrolling chart.
                            series(sortedDailyRecords.map { it.generationWh })
                            series(sortedDailyRecords.map { it.consumptionWh })
                        }
                    }
                }

                // Chart row and value row sharing one scroll state
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Chart row: fixed axis and scrollable bars
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Fixed Y-Axis for Charts
                        Box(modifier = Modifier
                            .width(unitLabelWidth)
                            .height(200.dp), contentAlignment = Alignment.TopStart) {
                            // Transparent columns of zero thickness leave only the start axis
                            // visible in this fixed-width box. guideline = null keeps horizontal
                            // grid lines out of the narrow axis column. Reading the same
                            // modelProducer gives this axis the same value range as the scrolling
                            // bars beside it.
                            CartesianChartHost(
                                chart = rememberCartesianChart(
                                    rememberColumnCartesianLayer(
                                        ColumnCartesianLayer.ColumnProvider.series(
                                            rememberLineComponent(color = Color.Transparent, thickness = 0.dp),
                                            rememberLineComponent(color = Color.Transparent, thickness = 0.dp)
                                        )
                                    ),
                                    startAxis = rememberStartAxis(guideline = null),
                                    bottomAxis = null
                                ),
                                modelProducer = modelProducer,
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        // Scrollable chart area
                        Box(modifier = Modifier
                            .weight(1f)
                            .height(200.dp), contentAlignment = Alignment.TopStart) {
                            // The inner Row scrolls inside a Box weighted to the width left after
                            // the axis column. When the canvas is narrower than that box, there is
                            // nothing to scroll and the bars start at the left edge.
                            Row(
                                modifier = Modifier.horizontalScroll(scrollState),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Chart canvas
                                Box(modifier = Modifier
                                    .width(barWidth * sortedDailyRecords.size)
                                    .height(200.dp), contentAlignment = Alignment.TopStart) {
                                    // The canvas is barWidth times the record count, the same
                                    // total width as the value row below. startAxis = null keeps
                                    // the axis out of the scrolling content, so the scale does not
                                    // move with the bars.
                                    CartesianChartHost(
                                        chart = rememberCartesianChart(
                                            rememberColumnCartesianLayer(
                                                ColumnCartesianLayer.ColumnProvider.series(
                                                    rememberLineComponent(color = Color(0xFF4CAF50), thickness = 12.dp, shape = Shape.rounded(40)),
                                                    rememberLineComponent(color = Color(0xFFFF9800), thickness = 12.dp, shape = Shape.rounded(40))
                                                )
                                            ),
                                            startAxis = null,
                                            bottomAxis = null
                                        ),
                                        modelProducer = modelProducer,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                }
                            }
                        }
                    }

                    // Value row: fixed labels and scrollable per-day values
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Labels here must stay in the same order and count as the per-day texts
                        // in each day column (date, solar, load, max V, min V, max charge, max discharge).
                        // Adding a value on one side only shifts every row below it.
                        Column(
                            modifier = Modifier.width(unitLabelWidth),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // This header cell mirrors the per-day column, using the same 4.dp top
                            // padding and the 4.dp Spacer that follows it, so each fixed label
                            // sits at the height of its matching value row.
                            Text(
                                text = if (language == "zh") "日期" else "Date",
                                modifier = Modifier.padding(top = 4.dp),
                                color = Color(0xFF757575),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = if (language == "zh") "光伏" else "Solar",
                                color = Color(0xFF9E9E9E),
                                fontSize = 9.sp
                            )
                            Text(
                                text = if (language == "zh") "负载" else "Load",
                                color = Color(0xFF9E9E9E),
                                fontSize = 9.sp
                            )
                            Text(
                                text = if (language == "zh") "最高电压" else "Max V",
                                color = Color(0xFF9E9E9E),
                                fontSize = 9.sp
                            )
                            Text(
                                text = if (language == "zh") "最低电压" else "Min V",
                                color = Color(0xFF9E9E9E),
                                fontSize = 9.sp
                            )
                            // Power labels come from StringResources and are limited to one line
                            // with an ellipsis. A long translation therefore cannot wrap inside
                            // the 72.dp or 96.dp column and push later labels out of step with the
                            // value rows.
                            Text(
                                text = StringResources.getString("maxChargePower", language),
                                color = Color(0xFF9E9E9E),
                                fontSize = 9.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = StringResources.getString("maxDischargePower", language),
                                color = Color(0xFF9E9E9E),
                                fontSize = 9.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        // The weighted Box takes the width left after unitLabelWidth, the same as
                        // the chart's scrolling Box above, so both scroll viewports begin at the
                        // same x position.
                        Box(modifier = Modifier.weight(1f)) {
                            Row(modifier = Modifier.horizontalScroll(scrollState)) {
                                // This emits one column per record in sorted order. Each column is
                                // barWidth wide, matching each record's share of the chart canvas
                                // width above.
                                sortedDailyRecords.forEach { record ->
                                    Column(
                                        modifier = Modifier.width(barWidth),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        /**
                                         * The day label uses formatDailyLabel, so the shown month
                                         * and day depend on the device's default time zone. The
                                         * same timestamp can read as a different day on a device
                                         * set to another zone.
                                         */
                                        Text(
                                            text = formatDailyLabel(record.timestamp),
                                            modifier = Modifier.padding(top = 4.dp),
                                            color = Color(0xFF616161),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Spacer(modifier = Modifier.height(4.dp))
                                        /**
                                         * formatEnergy switches units at 1000 Wh. For example,
                                         * 850f gives "850.0Wh", 1000f gives "1.00kWh" and 2500f
                                         * gives "2.50kWh". String.format uses the default locale,
                                         * so the decimal separator follows the device.
                                         */
                                        Text(
                                            text = formatEnergy(record.generationWh),
                                            color = Color(0xFF4CAF50),
                                            fontSize = 10.sp
                                        )
                                        Text(
                                            text = formatEnergy(record.consumptionWh),
                                            color = Color(0xFFFF9800),
                                            fontSize = 10.sp
                                        )
                                        /**
                                         * Voltages print with two decimals and powers with one, so
                                         * 13.456 becomes "13.46V" and 120.34 becomes "120.3W".
                                         * Kotlin's format uses the default locale, so some locales
                                         * print a comma instead of a point.
                                         */
                                        Text(
                                            text = "%.2fV".format(record.batteryMaxVoltage),
                                            color = Color.Gray,
                                            fontSize = 10.sp
                                        )
                                        Text(
                                            text = "%.2fV".format(record.batteryMinVoltage),
                                            color = Color.Gray,
                                            fontSize = 10.sp
                                        )
                                        Text(
                                            text = "%.1fW".format(record.batteryMaxChargePower),
                                            color = Color.Gray,
                                            fontSize = 10.sp
                                        )
                                        Text(
                                            text = "%.1fW".format(record.batteryMaxDischargePower),
                                            color = Color.Gray,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 近 12 个月统计卡片
 */
@Composable
fun Monthly12StatsCard(
    monthlyRecords: List<MonthlyStatRecord>,
    isBlockedByUnsyncedTime: Boolean,
    language: String,
    onRefresh: () -> Unit
) {
    // This is the monthly counterpart of the daily card, with a single refresh button. The data
    // flow is the same (sort, model transaction, fixed axis host, scrolling bars, shared-scroll
    // table). The empty and blocked cases leave the Column early with return@Column instead of an
    // if/else chain. Each month gets 82.dp.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFF9C27B0)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (language == "zh") "最近12月数据" else "Last 12 Months",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF212121)
                    )
                }

                // Only a refresh action exists here. Like the daily buttons, it is disabled while
                // isBlockedByUnsyncedTime is true.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    IconButton(
                        onClick = onRefresh,
                        modifier = Modifier.size(36.dp),
                        enabled = !isBlockedByUnsyncedTime
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = if (language == "zh") "刷新" else "Refresh"
                        )
                    }
                }
            }

            HorizontalDivider(color = Color(0xFFE0E0E0), thickness = 1.dp)

            // 阻塞时的提示
            if (isBlockedByUnsyncedTime) {
                // The hint shows whenever the flag is set, even when records exist, and the chart
                // below still renders for those records.
                Text(
                    text = StringResources.getString("monthlyStatsBlockedHint", language),
                    color = Color(0xFFF57C00),
                    fontSize = 12.sp
                )
            }

            // 等待时间同步状态
            if (monthlyRecords.isEmpty() && isBlockedByUnsyncedTime) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = StringResources.getString("historyStatsAwaitSync", language),
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
                // Returning from the Column lambda skips the legend, the model producer, the chart
                // and the table for this composition. Because the blocked check runs first, an
                // empty list while blocked never reaches the no-data box.
                return@Column
            }

            // 无数据状态
            if (monthlyRecords.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(
                            imageVector = Icons.Filled.CalendarMonth,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color.LightGray
                        )
                        Text(
                            text = if (language == "zh") "暂无12月数据" else "No 12-month data",
                            fontSize = 14.sp,
                            color = Color.Gray
                        )
                        Text(
                            text = StringResources.getString("monthlyNoDataHint", language),
                            fontSize = 12.sp,
                            color = Color.LightGray
                        )
                    }
                }
                // Past this return the list is non-empty, so sortedRecords has at least one entry
                // and the canvas below is at least one itemWidth wide.
                return@Column
            }

            // 图例说明 - 在表格上方
            val sortedRecords = monthlyRecords.sortedBy { it.timestamp }
            
            // 设定固定柱子宽度，达到横向滚动效果
            val itemWidth = 82.dp 
            // This follows the same width rule as the daily card's unitLabelWidth: 72.dp for "zh"
            // and 96.dp otherwise. Both the fixed axis box and the fixed label column use it, so
            // the two scroll viewports start at the same offset.
            val startAxisWidth = if (language == "zh") 72.dp else 96.dp

            // The legend sits in its own centered Column with vertical padding, so it stays fixed
            // above the scrolling chart and does not move with it.
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图例行
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LegendItem(if (language == "zh") "光伏发电" else "Solar Gen.", Color(0xFF4CAF50))
                    Spacer(modifier = Modifier.width(16.dp))
                    LegendItem(if (language == "zh") "负载用电" else "Load Cons.", Color(0xFFFF9800))
                }
            }

            // 图表与标签共用同一个横向滚动状态
            val scrollState = rememberScrollState()
            // remember keeps one producer for this card across recompositions. The LaunchedEffect
            // key is compared with equals, so the transaction reruns only when sortedRecords
            // changes in content.
            val modelProducer = remember { CartesianChartModelProducer() }
            LaunchedEffect(sortedRecords) {
                modelProducer.runTransaction {
                    columnSeries {
                        // The first series is generation and the second is consumption. Their
                        // positions must stay in step with the green and orange column components
                        // of the scrolling chart.
                        series(sortedRecords.map { it.generationWh })
                        series(sortedRecords.map { it.consumptionWh })
                    }
                }
            }
            // This stacks the chart row above the label row. Both rows start with a startAxisWidth
            // column followed by a weighted scrolling area, which keeps the bars and the value
            // columns aligned.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 图表区域：固定轴 + 可滚动区域
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 固定的图表 Y 轴（仅刻度）
                    Box(
                        modifier = Modifier.width(startAxisWidth).height(230.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Both columns are transparent and have zero thickness, so this host draws
                        // only the start axis. It still needs a column layer so the axis range is
                        // computed from the same model as the scrolling chart.
                        // The start axis exists only on this fixed host, so the ticks stay in
                        // place while the bars scroll beside them.
                        CartesianChartHost(
                            chart = rememberCartesianChart(
                                rememberColumnCartesianLayer(
                                    ColumnCartesianLayer.ColumnProvider.series(
                                        rememberLineComponent(color = Color.Transparent, thickness = 0.dp),
                                        rememberLineComponent(color = Color.Transparent, thickness = 0.dp)
                                    )
                                ),
                                startAxis = rememberStartAxis()
                            ),
                            modelProducer = modelProducer,
                            modifier = Modifier.fillMaxSize()
                        )
                    }

                    // The Box is weighted to the width left after startAxisWidth. Its Row shares
                    // scrollState with the label row below, so bars and month columns scroll
                    // together.
                    Box(
                        modifier = Modifier.weight(1f).height(220.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The scrolling content is itemWidth times the record count, so 12 months
                        // give 12 × 82.dp = 984.dp. Scrolling only happens when that width exceeds
                        // the weighted box.
                        Row(
                            modifier = Modifier.horizontalScroll(scrollState),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // 图表主体
                            Box(modifier = Modifier.width(itemWidth * sortedRecords.size).height(220.dp), contentAlignment = Alignment.TopStart) {
                                // Column components map to series by position. Green goes to the
                                // first series (generation) and orange to the second
                                // (consumption).
                                // There is no axis here, so only the bars move under horizontal
                                // scroll.
                                CartesianChartHost(
                                    chart = rememberCartesianChart(
                                        rememberColumnCartesianLayer(
                                            ColumnCartesianLayer.ColumnProvider.series(
                                                rememberLineComponent(
                                                    color = Color(0xFF4CAF50),
                                                    thickness = 12.dp,
                                                    shape = Shape.rounded(allPercent = 40)
                                                ),
                                                rememberLineComponent(
                                                    color = Color(0xFFFF9800),
                                                    thickness = 12.dp,
                                                    shape = Shape.rounded(allPercent = 40)
                                                )
                                            )
                                        )
                                    ),
                                    modelProducer = modelProducer,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }

                // X 轴标签：固定轴 + 可滚动标签
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 固定 X 轴说明（含参数标签）
                    Column(
                        modifier = Modifier.width(startAxisWidth),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // This header cell uses the same 4.dp top padding and 4.dp Spacer as each
                        // month column, so the fixed labels line up with the value rows beside
                        // them.
                        Text(
                            text = if (language == "zh") "月份" else "Month",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFF757575),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = if (language == "zh") "光伏" else "Solar",
                            color = Color(0xFF9E9E9E),
                            fontSize = 9.sp
                        )
                        Text(
                            text = if (language == "zh") "负载" else "Load",
                            color = Color(0xFF9E9E9E),
                            fontSize = 9.sp
                        )
                        Text(
                            text = if (language == "zh") "最高电压" else "Max V",
                            color = Color(0xFF9E9E9E),
                            fontSize = 9.sp
                        )
                        Text(
                            text = if (language == "zh") "最低电压" else "Min V",
                            color = Color(0xFF9E9E9E),
                            fontSize = 9.sp
                        )
                        // The label is limited to one line with an ellipsis, so a long translated
                        // power label cannot wrap and shift the rows below it relative to the
                        // month columns.
                        Text(
                            text = StringResources.getString("maxChargePower", language),
                            color = Color(0xFF9E9E9E),
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Text(
                            text = StringResources.getString("maxDischargePower", language),
                            color = Color(0xFF9E9E9E),
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // 可滚动的 12 个月标签
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // This is the same scrollState as the chart's scrolling Row, so dragging
                        // the labels also scrolls the bars, and the reverse.
                        Row(
                            modifier = Modifier.horizontalScroll(scrollState),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // This emits one column per record in ascending timestamp order. Each
                            // column is itemWidth wide, the same share each month has on the chart
                            // canvas.
                            sortedRecords.forEach { record ->
                                Column(
                                    modifier = Modifier.width(itemWidth),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    /**
                                     * The month label comes from formatMonthlyLabel, which reads
                                     * the timestamp as seconds in the default time zone. It
                                     * therefore depends on the device's zone, as the daily labels
                                     * do.
                                     */
                                    Text(
                                        text = formatMonthlyLabel(record.timestamp),
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = Color(0xFF616161),
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    /**
                                     * formatEnergy prints Wh below 1000 and kWh from 1000 upward,
                                     * so 640f gives "640.0Wh" and 15200f gives "15.20kWh".
                                     */
                                    Text(text = formatEnergy(record.generationWh), color = Color(0xFF4CAF50), fontSize = 10.sp)
                                    Text(text = formatEnergy(record.consumptionWh), color = Color(0xFFFF9800), fontSize = 10.sp)
                                    /**
                                     * These use the same number patterns as the daily table: two
                                     * decimals for voltage and one for power, all formatted with
                                     * the default locale.
                                     */
                                    Text(text = "%.2fV".format(record.batteryMaxVoltage), color = Color.Gray, fontSize = 10.sp)
                                    Text(text = "%.2fV".format(record.batteryMinVoltage), color = Color.Gray, fontSize = 10.sp)
                                    Text(text = "%.1fW".format(record.batteryMaxChargePower), color = Color.Gray, fontSize = 10.sp)
                                    Text(text = "%.1fW".format(record.batteryMaxDischargePower), color = Color.Gray, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 图例：色块 + 文字 */
@Composable
fun LegendItem(label: String, color: Color) {
    // The Row centers the swatch and the text vertically, with a 4.dp gap between them. Callers
    // add 16.dp between items themselves. The swatch colour comes only from the argument, so it
    // matches the chart only through the colours the call sites pass.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Box has no content, so its 10.dp size alone sets the swatch. Passing the shape to
        // background rounds the fill's corners by 2.dp.
        Box(modifier = Modifier.size(10.dp).background(color, RoundedCornerShape(2.dp)))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = label, color = Color(0xFF616161), fontSize = 12.sp)
    }
}

/** 能量格式化：不足 1 kWh 显示 Wh，否则显示 kWh */
fun formatEnergy(wh: Float): String =
    if (wh < 1000f) String.format("%.1fWh", wh) else String.format("%.2fkWh", wh / 1000f)
