/*
 * Renders the data-receive screen: a header with a title, a count badge, action buttons and a
 * status line, then a two-tab row that switches between a filtered list of protocol text entries
 * and the realtime data component. The only local state is the selected tab index in
 * DataReceiveTab, and the title, badge count, visible buttons, clear action, status line and body
 * are all chosen from it. Data lists, pause state and clear callbacks come from the caller, so
 * this code only reads them and forwards user actions back. ProtocolDataView filters the entries
 * and hands each one to ProtocolDataCard, which splits the direction, bracketed time and content
 * out of the string and packs them into a Tuple5. Small private composables build the button and
 * tab labels from StringResources keys.
 */
package com.example.ble_demo.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.BuildConfig
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.ui.components.RealtimeDataTab
import com.example.ble_demo.ui.components.StringResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 数据接收模块主组件
 * 
 * 这是数据接收模块的主组件，负责显示和管理所有数据相关的UI。
 * 包含实时数据和协议数据两个子选项卡，支持数据清空、暂停等功能。
 * 
 * 主要功能：
 * - 实时数据显示和管理
 * - 协议数据显示和管理
 * - 数据清空和暂停功能
 * - 数据统计信息显示
 * - 多语言支持
 * 
 * @param receivedData 接收到的原始数据列表
 * @param asciiData 接收到的ASCII协议数据列表
 * @param realtimeDataPoints 实时数据点列表
 * @param realtimeStatistics 实时数据统计信息
 * @param isProtocolRecordPaused 协议记录是否暂停
 * @param onToggleProtocolRecordPause 切换协议记录暂停状态回调
 * @param onClearData 清空协议数据回调
 * @param onClearRealtimeData 清空实时数据回调
 * @param language 界面语言，默认为"zh"
 */
@Composable
fun DataReceiveTab(
    receivedData: List<String>,
    asciiData: List<String>,
    realtimeDataPoints: List<RealtimeDataPoint>,
    realtimeStatistics: RealtimeStatistics,
    isProtocolRecordPaused: Boolean,
    onToggleProtocolRecordPause: () -> Unit,
    onClearData: () -> Unit,
    onClearRealtimeData: () -> Unit,
    language: String = "zh"
) {
    // Tab index 0 is protocol data and 1 is realtime data; it is held with remember rather than
    // saveable state, so it returns to 0 whenever this composable leaves the composition, and only
    // the two Tab clicks below change it.
    var dataTabIndex by remember { mutableStateOf(0) }
    
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header with statistics
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 1.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Title and action buttons row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                        // Title with compact count - left side
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Title depends on the selected tab
            val chipText = when (dataTabIndex) {
                // The title key follows the selected tab; the else branch is reached only if the
                // index holds a value other than 0 or 1, which the tab row here never sets.
                0 -> {
                    StringResources.getString("protocolDataCompact", language)
                }
                1 -> {
                    StringResources.getString("realtimeRecordsCompact", language)
                }
                else -> StringResources.getString("dataReceive", language)
            }
            
            Text(
                text = chipText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                // The badge is given the raw asciiData, so on tab 0 it counts every entry before
                // ProtocolDataView filters out log lines; for example, 10 entries with 3 filtered
                // out show a badge of 10 beside 7 cards.
                DataCountContent(asciiData, realtimeDataPoints, dataTabIndex)
            }
        }
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                
                // Compact action buttons row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                                        // Pause/Play button for protocol data only
                if (dataTabIndex == 0) {
                    // Shown only on tab 0; the button just calls the toggle callback, so its
                    // colors and label flip only when the caller passes back an updated
                    // isProtocolRecordPaused on recomposition.
                    FilledTonalButton(
                        onClick = onToggleProtocolRecordPause,
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = if (isProtocolRecordPaused) 
                                Color(0xFFE8F5E9) else Color(0xFFFFF3E0),
                            contentColor = if (isProtocolRecordPaused) 
                                Color(0xFF2E7D32) else Color(0xFFE65100)
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        ProtocolButtonContent(isProtocolRecordPaused, language)
                    }
                }
                
                // Test data button (Debug only) - only show on realtime tab
                if (BuildConfig.DEBUG && dataTabIndex == 1) {
                    // Debug测试数据添加按钮（仅在Debug版本显示）
                    val onAddTestData: () -> Unit = {
                        Log.d("DataReceiveTab", "Adding test data to history")
                    }
                    
                    // Appears only when BuildConfig.DEBUG is true and the realtime tab is
                    // selected; its click handler writes a debug log line and does not touch any
                    // data list.
                    FilledTonalButton(
                        onClick = onAddTestData,
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(18.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        TestDataButtonContent(language)
                    }
                }
                            
                            // Clear button text varies by tab
                            val onClearCurrentTab: () -> Unit = if (dataTabIndex == 1) {
                                // Tab 1 clears realtime points, while tab 0 (and any other index)
                                // clears protocol data, so a single button serves both tabs.
                                onClearRealtimeData
                            } else {
                                onClearData
                            }
                            
                            FilledTonalButton(
                                onClick = onClearCurrentTab,
                                modifier = Modifier.height(36.dp),
                                shape = RoundedCornerShape(18.dp),
                                colors = ButtonDefaults.filledTonalButtonColors(
                                    containerColor = MaterialTheme.colorScheme.errorContainer,
                                    contentColor = MaterialTheme.colorScheme.error
                                ),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                            ) {
                                // The label is the same on both tabs; only the callback wired
                                // above differs.
                                ClearButtonContent(language)
                            }
                        }
                    }
                
                // Status info
                Spacer(modifier = Modifier.height(4.dp))
                
                // Show different status info based on selected tab
                when (dataTabIndex) {
                    // Protocol status: the dot and the text both follow isProtocolRecordPaused,
                    // using separate string keys and colors for the paused and running states.
                    0 -> {
                        // Protocol data status
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Status indicator dot
                            Surface(
                                modifier = Modifier.size(7.dp),
                                shape = RoundedCornerShape(3.5.dp),
                                color = if (isProtocolRecordPaused) Color(0xFFE65100) else Color(0xFF4CAF50)
                            ) {}
                            
                            Spacer(modifier = Modifier.width(6.dp))
                            
                            // Status text based on pause state
                            Text(
                                text = if (isProtocolRecordPaused) {
                                    StringResources.getString("protocolRefreshPaused", language)
                                } else {
                                    StringResources.getString("protocolRefreshRunning", language)
                                },
                                fontSize = 11.sp,
                                color = if (isProtocolRecordPaused) Color(0xFFE65100) else Color(0xFF558B2F)
                            )
                        }
                    }
                    // These Texts are direct children of the header Column, so the latest-point
                    // line and the average line stack vertically.
                    1 -> {
                        // Realtime data status
                            Text(
                                text = StringResources.getString("latestDataPoint", language) + ": " +
                                    (if (realtimeDataPoints.isNotEmpty()) {
                                        // last() is guarded by the isNotEmpty check, so an empty
                                        // list shows the localized "none" text instead of
                                        // throwing; the newest point is taken as the final list
                                        // element and shown by its timeString.
                                        realtimeDataPoints.last().timeString
                                    } else {
                                        StringResources.getString("none", language)
                                    }),
                                color = Color.Gray,
                                fontSize = 11.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            
                            // The average appears only once at least one point exists;
                            // String.format uses the default locale with one decimal place, so
                            // 12.345 becomes 12.3W, or 12,3W in a locale that uses a comma
                            // separator.
                            if (realtimeStatistics.totalDataPoints > 0) {
                                Text(
                                    text = StringResources.getString("avgSolarPower", language) + ": " + 
                                        "${String.format("%.1f", realtimeStatistics.avgSolarPower)}W",
                                    color = Color.Gray,
                                    fontSize = 11.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                    }
                }
            }
        }
        
        // Tab row
        TabRow(selectedTabIndex = dataTabIndex) {
            // Each Tab only assigns dataTabIndex; the header above and the body below recompose
            // from that value.
            Tab(
                selected = dataTabIndex == 0,
                onClick = { dataTabIndex = 0 }
            ) {
                ProtocolTabContent(language)
            }
            Tab(
                selected = dataTabIndex == 1,
                onClick = { dataTabIndex = 1 }
            ) {
                RealtimeTabContent(language)
            }
        }
        
        // 根据选中的tab显示内容
        when (dataTabIndex) {
            // The same index picks the body; an index other than 0 or 1 would leave the body
            // empty.
            0 -> {
                // 协议数据
                ProtocolDataView(
                    asciiData = asciiData,
                    language = language
                )
            }
            // RealtimeDataTab receives the same onClearRealtimeData callback that the header's
            // clear button uses on tab 1.
            1 -> {
                // 实时数据
                RealtimeDataTab(
                    realtimeDataPoints = realtimeDataPoints,
                    realtimeStatistics = realtimeStatistics,
                    onClearData = onClearRealtimeData,
                    language = language
                )
            }
        }
    }
}

/**
 * 协议数据视图组件
 * 
 * 显示接收到的ASCII协议数据，支持空状态显示和数据列表。
 * 使用LazyColumn实现高效的列表滚动。
 * 
 * @param asciiData 接收到的ASCII协议数据列表
 * @param language 界面语言，默认为"zh"
 */
@Composable
private fun ProtocolDataView(
    asciiData: List<String>,
    language: String = "zh"
) {
    // Keep sent/received entries; drop redundant log messages
    val filteredDataList = asciiData.filter { data ->
        data.startsWith("← [") || data.startsWith("→ [") || (
        !data.contains("收到数据 [") && !data.contains("🚀") && !data.contains("📦") && !data.contains("✅") &&
        !data.contains("收到原始数据") && !data.contains("解析ASCII") && !data.contains("发送数据") && !data.contains("数据发送"))
    }
    
    // The filter keeps every entry that starts with the received or sent arrow prefix and drops
    // any other entry containing one of the listed markers; if nothing survives, including when
    // asciiData is empty, the empty-state view replaces the list.
    if (filteredDataList.isEmpty()) {
        EmptyProtocolDataView(language)
    } else {
        // reverseLayout places item 0 at the bottom, and the list is reversed first, so for
        // entries [a, b, c] the screen shows a at the top and c at the bottom, and the bottom end
        // (the last entry) is in view at start.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No item key is given, so rows are tracked by their position in the reversed list.
            items(filteredDataList.reversed()) { data ->
                ProtocolDataCard(data, language)
            }
        }
    }
}

/**
 * 空协议数据视图组件
 * 
 * 当没有协议数据时显示的空状态视图。
 * 
 * @param language 界面语言，默认为"zh"
 */
@Composable
private fun EmptyProtocolDataView(language: String = "zh") {
    // Centered icon over two gray lines of localized text; the icon has no content description, so
    // accessibility services read only the text.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Icon(
                imageVector = Icons.Default.Inbox,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Gray
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = StringResources.getString("noProtocolData", language),
                color = Color.Gray,
                fontSize = 18.sp
            )
            Text(
                text = StringResources.getString("protocolDataWillShowHere", language),
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * 协议数据卡片组件
 * 
 * 显示单条协议数据的卡片，包含数据类型、时间戳、内容等信息。
 * 支持接收数据、发送数据、系统消息等不同类型的显示。
 * 
 * @param data 要显示的数据字符串
 * @param language 界面语言，默认为"zh"
 */
@Composable
fun ProtocolDataCard(data: String, language: String = "zh") {
    // Parse timestamp and data type from the formatted string
    val (dataType, containerColor, textColor, displayText, timestamp) = when {
        // Received entries are parsed as an arrow, a bracketed time, then content: the time is the
        // text between the first [ and the next ], and the content is everything after the last "]
        // ". For example, "← [123] OK" gives time 123 and content OK.
        data.startsWith("← [") -> {
            val time = data.substringAfter("[").substringBefore("]")
            val content = data.substringAfterLast("] ")
            Tuple5(StringResources.getString("receivedTag", language), Color(0xFFE8F5E8), Color(0xFF2E7D32), content, time)
        }
        // Sent entries are parsed exactly like received ones and differ only in their tag and
        // colors.
        data.startsWith("→ [") -> {
            val time = data.substringAfter("[").substringBefore("]")
            val content = data.substringAfterLast("] ")
            Tuple5(StringResources.getString("sentTag", language), Color(0xFFE3F2FD), Color(0xFF1976D2), content, time)
        }
        else -> {
            // Other entries may lack brackets; in that case the current millisecond time is used,
            // which later formats as the moment the card was composed.
            val time = if (data.contains("[") && data.contains("]")) {
                data.substringAfter("[").substringBefore("]")
            } else {
                System.currentTimeMillis().toString()
            }
            // Without "] " the whole string becomes the content; otherwise only the text after its
            // last occurrence is kept, so "x [a] b] c" yields c.
            val content = if (data.contains("] ")) {
                data.substringAfterLast("] ")
            } else data
            Tuple5(StringResources.getString("systemMessage", language), Color(0xFFF5F5F5), Color(0xFF757575), content, time)
        }
    }
    
    // Card colors come from the destructured tuple. Content is capped at five monospace lines with
    // an ellipsis, while the header's character count still reflects the full text.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 头部：类型和时间
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = dataType,
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = try {
                        // Only a numeric time parses; bracket text such as 12:00:01 makes
                        // toLongOrNull return null, so the current time is formatted instead. The
                        // right side appends the content length and a localized suffix, so content
                        // OK shows 2. If formatting throws, the raw timestamp string is shown with
                        // the same count.
                        val timestampLong = timestamp.toLongOrNull() ?: System.currentTimeMillis()
                        "${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
                            .format(Date(timestampLong))} | ${displayText.length}${StringResources.getString("charCountSuffix", language)}"
                    } catch (e: Exception) { 
                        "$timestamp | ${displayText.length}${StringResources.getString("charCountSuffix", language)}" 
                    },
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            
            Spacer(modifier = Modifier.height(4.dp))
            
            // 内容
            Text(
                text = displayText,
                color = textColor,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 5
            )
        }
    }
}

// ==================== 按钮与选项卡内容 ====================

/** Count badge: protocol records on tab 0, realtime points on tab 1. */
@Composable
private fun DataCountContent(asciiData: List<String>, realtimeDataPoints: List<RealtimeDataPoint>, dataTabIndex: Int) {
    // Any index other than 1 falls back to the protocol entry count.
    Text(
        text = (if (dataTabIndex == 1) realtimeDataPoints.size else asciiData.size).toString(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 12.sp
    )
}

/**
 * The icon and the label key swap together: paused shows a play icon with the resume key, and
 * running shows a pause icon with the pause key.
 */
@Composable
private fun ProtocolButtonContent(isProtocolRecordPaused: Boolean, language: String) =
    IconLabel(if (isProtocolRecordPaused) Icons.Default.PlayArrow else Icons.Default.Pause,
        if (isProtocolRecordPaused) "resumeRefresh" else "pauseRefresh", language)

@Composable
private fun TestDataButtonContent(language: String) = IconLabel(Icons.Default.Add, "test", language)

/**
 * The clear label uses the compact key on both tabs.
 */
@Composable
private fun ClearButtonContent(language: String) = IconLabel(Icons.Default.Delete, "clearCompact", language)

/**
 * Emits an icon, a 4dp gap and text with no container of its own, so they are laid out by the
 * caller's scope; inside FilledTonalButton that scope is a Row, which places them side by side.
 */
@Composable
private fun IconLabel(icon: androidx.compose.ui.graphics.vector.ImageVector, key: String, language: String) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(StringResources.getString(key, language), fontSize = 13.sp)
}

/**
 * Both tab labels are a localized text with 12dp of vertical padding.
 */
@Composable
private fun ProtocolTabContent(language: String) =
    Text(StringResources.getString("protocolData", language), modifier = Modifier.padding(vertical = 12.dp))

@Composable
private fun RealtimeTabContent(language: String) =
    Text(StringResources.getString("realtimeData", language), modifier = Modifier.padding(vertical = 12.dp))

/**
 * Holds the five values ProtocolDataCard destructures, in order: type tag, container color, text
 * color, content and time; as a data class it provides the component functions that destructuring
 * needs.
 */
private data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)
