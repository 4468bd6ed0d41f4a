/*
 * Renders a tab of realtime readings held by the caller: a toolbar with a count and three buttons,
 * an optional statistics panel, and either an empty-state view or a scrolling list with one card
 * per reading. RealtimeDataTab owns only two UI toggles and the list scroll state. The points, the
 * precomputed RealtimeStatistics and the clearing action all come in as parameters, so a clear
 * takes effect only when the caller hands back a new list. The statistics toggle controls
 * StatisticsPanel, which lays out StatisticItem cells. The details toggle is passed to every
 * RealtimeDataCard, which builds its rows from DataValueItem and DetailRow. The language string is
 * compared against "en" in several places, where any other value falls back to Chinese text, and
 * it is also passed to StringResources.getString for keyed labels.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.ui.theme.appPageBackgroundBrush

import kotlinx.coroutines.launch

/**
 * Recomposes whenever the caller passes a new list or statistics object. Nothing here adds, trims
 * or sorts points, so both the display order and the count shown come straight from
 * realtimeDataPoints.
 */
@Composable
fun RealtimeDataTab(
    realtimeDataPoints: List<RealtimeDataPoint>,
    realtimeStatistics: RealtimeStatistics,
    onClearData: () -> Unit,
    language: String = "zh"
) {
    // Both toggles start off and are held by remember. They survive recomposition while this
    // composable stays in the tree, but reset to false if the tab leaves composition and comes
    // back.
    var showStatistics by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    
    // Scroll state is hoisted here so the effect below can drive the LazyColumn that uses it.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    
    // 新数据到达时自动滚到最新项
    LaunchedEffect(realtimeDataPoints.size) {
        // The effect is keyed on the list size, so it reruns only when the count changes; a new
        // list of the same length, such as one item replaced by another, starts no scroll. The
        // empty check skips scrolling after a clear, when no LazyColumn is shown.
        if (realtimeDataPoints.isNotEmpty()) {
            // Index 0 is the last element of realtimeDataPoints, because the list below is
            // reversed and laid out from the bottom. The animation runs in the remembered scope
            // rather than in the effect's own coroutine, so a size change that restarts the effect
            // does not cancel a scroll already in progress.
            coroutineScope.launch { listState.animateScrollToItem(0) }
        }
    }
 
    // The column stacks the toolbar, the optional statistics and then the list or empty view. The
    // last child's fillMaxSize takes only the height left after the children above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appPageBackgroundBrush)
    ) {
        // 工具栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is the live list size, but the denominator is fixed text and is not read
            // from any limit; with 12 points the header reads the localized label followed by
            // (12/60). Weight 1f lets the title shrink and ellipsize so the three buttons keep
            // their space.
            Text(
                text = "${StringResources.getString("realtimeRecordsCompact", language)} (${realtimeDataPoints.size}/60)",
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            
            // 右侧功能按钮组
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 统计按钮
                IconButton(onClick = { showStatistics = !showStatistics }) {
                    // The tint mirrors showStatistics: primary color while the panel is requested,
                    // gray otherwise.
                    Icon(
                        imageVector = Icons.Default.Analytics,
                        contentDescription = if (language == "en") "Statistics" else "统计信息",
                        tint = if (showStatistics) MaterialTheme.colorScheme.primary else Color.Gray
                    )
                }
                
                // 详情切换按钮
                IconButton(onClick = { showDetails = !showDetails }) {
                    Icon(
                        imageVector = if (showDetails) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (showDetails) "隐藏详情" else "显示详情",
                        tint = if (showDetails) MaterialTheme.colorScheme.primary else Color.Gray
                    )
                }
                
                // 清空按钮
                IconButton(
                    onClick = onClearData,
                    colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    // The button hands onClearData straight to the caller with no confirmation.
                    // This tab shows the empty view only once the caller supplies an empty list.
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = if (language == "en") "Clear realtime data" else "清空REALTIME数据"
                    )
                }
            }
        }
        
        // 统计面板
        if (showStatistics && realtimeDataPoints.isNotEmpty()) {
            // The panel is shown only when the toggle is on and there is at least one point. After
            // a clear the toggle keeps its value, so the panel returns on its own when new data
            // arrives.
            StatisticsPanel(
                statistics = realtimeStatistics,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                language = language
            )
        }
        
        // 实时数据流
        if (realtimeDataPoints.isEmpty()) {
            // The empty view replaces the list entirely, so listState has no LazyColumn attached
            // while there are no points.
            EmptyRealtimeView(language = language)
        } else {
            // reverseLayout places index 0 at the bottom and starts the list there, which is where
            // the scroll-to-0 effect lands.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                reverseLayout = true, // 反向布局，最新数据在底部
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Reversing and then laying out from the bottom cancel out on screen. For [a, b,
                // c] the items become [c, b, a]; c at index 0 sits at the bottom and a at the top,
                // so the top-to-bottom order matches the input. A new reversed copy is built each
                // time this content lambda runs.
                val reversedRealtimeDataPoints = realtimeDataPoints.reversed()
                // No key is given, so items are tracked by position. When a point is appended it
                // takes index 0, and every existing card moves up one index.
                items(reversedRealtimeDataPoints) { dataPoint ->
                    RealtimeDataCard(
                        dataPoint = dataPoint,
                        showDetails = showDetails,
                        language = language
                    )
                }
            }
        }
    }
}

/**
 * Card summarizing the precomputed statistics: three headline cells, then the average and maximum
 * for four measurements. It computes nothing itself and only formats the fields it reads.
 */
@Composable
private fun StatisticsPanel(
    statistics: RealtimeStatistics,
    modifier: Modifier = Modifier,
    language: String = "zh"
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = StringResources.getString("dataStatistics", language),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            
            // Each of the three cells takes weight 1f, so they split the width equally regardless
            // of text length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The unit is appended with no separator in Chinese and with a leading space in
                // English, so 42 points show as 42个 or 42 pts.
                val pointsUnit = if (language == "en") " pts" else "个"
                StatisticItem(
                    modifier = Modifier.weight(1f),
                    label = "数据点",
                    value = "${statistics.totalDataPoints}$pointsUnit",
                    icon = Icons.Default.DataUsage,
                    language = language
                )
                // The time range text arrives preformatted from RealtimeStatistics and is shown on
                // one line, ellipsized if too long.
                StatisticItem(
                    modifier = Modifier.weight(1f),
                    label = "时间跨度",
                    value = statistics.getFormattedTimeRange(),
                    icon = Icons.Default.AccessTime,
                    language = language
                )
                // The uptime is formatted with one decimal and rounded half up, so 87.26 shows as
                // 87.3%. String.format uses the default locale, so the decimal separator can be a
                // comma on some devices.
                StatisticItem(
                    modifier = Modifier.weight(1f),
                    label = "连接率",
                    value = "${"%.1f".format(statistics.connectionUptimePercent)}%",
                    icon = Icons.Default.Bluetooth,
                    language = language
                )
            }
            
            HorizontalDivider(Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
            
            // Four equal-weight columns each show a localized label, the average in bold and the
            // maximum below it marked with an up arrow. All values use one decimal, so an average
            // of 12.34 W reads 12.3W.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // maxLines 1 keeps every label in this row to a single line so the four
                    // columns stay aligned; longer text is clipped.
                    Text(
                        text = StringResources.getString("solarPanel", language),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                    Text(
                        text = "${"%.1f".format(statistics.avgSolarPower)}W",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "${"%.1f".format(statistics.maxSolarPower)}W↑",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
                
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = StringResources.getString("battery", language),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                    Text(
                        text = "${"%.1f".format(statistics.avgBatteryVoltage)}V",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "${"%.1f".format(statistics.maxBatteryVoltage)}V↑",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
                
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = StringResources.getString("load", language),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                    Text(
                        text = "${"%.1f".format(statistics.avgLoadPower)}W",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "${"%.1f".format(statistics.maxLoadPower)}W↑",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
                
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = StringResources.getString("internalTempShort", language),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                    Text(
                        text = "${"%.1f".format(statistics.avgTemperature)}°C",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "${"%.1f".format(statistics.maxTemperature)}°C↑",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}

/**
 * One headline cell: icon, translated label and value, stacked and centered. The language
 * parameter is used only to translate the label.
 */
@Composable
private fun StatisticItem(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    icon: ImageVector,
    language: String = "zh"
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Only these three exact Chinese strings are translated. A caller passing any other label
        // gets it unchanged in every language, so the labels in StatisticsPanel must match these
        // literals character for character.
        val finalLabel = when {
            language == "en" && label == "数据点" -> "Points"
            language == "en" && label == "时间跨度" -> "Span"
            language == "en" && label == "连接率" -> "Connected"
            else -> label
        }
        // The label may wrap to two lines before it ellipsizes, while the value below is kept to
        // one.
        Text(
            text = finalLabel,
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Text(
            text = value,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * One reading as a card: a header with the connection state, a row of four one-decimal values and,
 * when showDetails is true, a block of detail rows. The background color is chosen from
 * isConnected, with one color for a connected reading and another otherwise.
 */
@Composable
private fun RealtimeDataCard(
    dataPoint: RealtimeDataPoint,
    showDetails: Boolean,
    language: String
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (dataPoint.isConnected) Color(0xFFE8F5E8) else Color(0xFFFFEBEE)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // 时间戳和连接状态
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (dataPoint.isConnected) Icons.Default.Bluetooth else Icons.Default.BluetoothDisabled,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (dataPoint.isConnected) Color(0xFF4CAF50) else Color(0xFFF44336)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = dataPoint.timeString,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The status text takes the same color as the icon, chosen again from isConnected.
                Text(
                    text = StringResources.getString(if (dataPoint.isConnected) "connected" else "disconnected", language),
                    color = if (dataPoint.isConnected) Color(0xFF4CAF50) else Color(0xFFF44336),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(modifier = Modifier.height(8.dp))

            // 主要数据展示
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Main figures are formatted to one decimal. The four items are not weighted, so
                // SpaceEvenly spreads them by their own widths and the gaps shift as the text
                // lengths change.
                DataValueItem(StringResources.getString("solarPanel", language), "${"%.1f".format(dataPoint.solarPanel.power)}W", Color(0xFFFF9800))
                DataValueItem(StringResources.getString("battery", language), "${"%.1f".format(dataPoint.battery.voltage)}V", Color(0xFF4CAF50))
                DataValueItem(StringResources.getString("load", language), "${"%.1f".format(dataPoint.load.power)}W", Color(0xFF2196F3))
                DataValueItem(StringResources.getString("internalTempShort", language), "${"%.1f".format(dataPoint.temperature.internal)}°C", Color(0xFF9C27B0))
            }

            // Details appear on every card at once, because showDetails comes from the single
            // toggle in RealtimeDataTab.
            if (showDetails) {
                HorizontalDivider(Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Detail values are interpolated as they are, without the one-decimal
                    // formatting used above, so their digits depend on each field's own string
                    // form.
                    DetailRow(
                        if (language == "en") "Solar Panel" else "太阳能板",
                        "${dataPoint.solarPanel.voltage}V / ${dataPoint.solarPanel.current}A"
                    )
                    // Capacity is followed by a percent sign, and the charging flag picks between
                    // a charging word and an idle word; any language other than "en" gets the
                    // Chinese words.
                    DetailRow(
                        if (language == "en") "Battery Status" else "电池状态",
                        "${dataPoint.battery.capacity}% / ${if (dataPoint.battery.isCharging) (if (language == "en") "Charging" else "充电中") else (if (language == "en") "Idle" else "静置")}"
                    )
                    // The load and USB rows put the on/off word first and the voltage second, the
                    // reverse of the solar and battery rows.
                    DetailRow(
                        if (language == "en") "Load Status" else "负载状态",
                        "${if (dataPoint.load.isOn) (if (language == "en") "On" else "开启") else (if (language == "en") "Off" else "关闭")} / ${dataPoint.load.voltage}V"
                    )
                    DetailRow(
                        if (language == "en") "USB Output" else "USB输出",
                        "${if (dataPoint.usb.isOn) (if (language == "en") "On" else "开启") else (if (language == "en") "Off" else "关闭")} / ${dataPoint.usb.voltage}V"
                    )
                }
            }
        }
    }
}

/**
 * A label above a colored bold value, centered within the item's own width.
 */
@Composable
private fun DataValueItem(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Text(text = value, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * SpaceBetween pins the label to the left edge and the value to the right, and the gap takes the
 * remaining width.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Text(text = value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Placeholder shown instead of the list while there are no points. fillMaxSize here takes the
 * height left below the toolbar, and the Box centers the icon and the three messages in it.
 */
@Composable
private fun EmptyRealtimeView(language: String = "zh") {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Gray
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = StringResources.getString("noRealtimeData", language),
                color = Color.Gray,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = StringResources.getString("realtimeDataAutoCollect", language),
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The final hint uses the primary color to set it apart from the gray messages above
            // it.
            Text(
                text = StringResources.getString("dataCollectsInBackground", language),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
