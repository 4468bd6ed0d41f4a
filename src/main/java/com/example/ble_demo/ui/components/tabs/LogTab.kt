/*
 * Shows the log screen: a row with buttons to clear logs and check permissions, then each log
 * message as a monospace line in the order given. Both buttons only call back, so the list empties
 * only when the caller passes new logMessages after onClearLogs. An empty list shows a single
 * placeholder line below the buttons.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/**
 * 日志选项卡：清空日志、检查权限，以及日志列表
 */
@Composable
fun LogTab(
    logMessages: List<String>,
    onClearLogs: () -> Unit,
    onCheckPermissions: () -> Unit,
    language: String = "zh"
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item {
            // weight(1f) on both buttons splits the row's width equally between them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onClearLogs, modifier = Modifier.weight(1f)) {
                    Text(StringResources.getString("clearLogs", language))
                }
                OutlinedButton(onClick = onCheckPermissions, modifier = Modifier.weight(1f)) {
                    Text(StringResources.getString("checkPermissions", language))
                }
            }
        }
        // The placeholder is added after the button row, so the buttons stay reachable when there
        // are no logs.
        if (logMessages.isEmpty()) {
            item { Text(StringResources.getString("noLogInfo", language), color = Color.Gray) }
        }
        // Messages are drawn in list order with no reversal, so whatever order the caller keeps is
        // the order on screen.
        items(logMessages) { message ->
            Text(message, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
