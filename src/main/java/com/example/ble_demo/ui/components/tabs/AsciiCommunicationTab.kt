/*
 * Shows one card for typing and sending a free-form ASCII command, followed by the communication
 * records. The text field is controlled: its value comes from customCommand and each edit goes to
 * onCustomCommandChange, so the caller must store the text and pass it back or typing has no
 * effect. Sending hands the trimmed text to onSendCommand and leaves clearing the field to the
 * caller.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.screens.ProtocolDataCard

/**
 * ASCII通讯选项卡：命令输入、发送（仅连接时）和通讯记录（最新在上）
 */
@Composable
fun AsciiCommunicationTab(
    asciiData: List<String>,
    isConnected: Boolean,
    customCommand: String,
    onCustomCommandChange: (String) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String = "zh"
) {
    // The input card and the records share one LazyColumn, so the card scrolls away with the
    // records.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(StringResources.getString("asciiCommunication", language), fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = customCommand,
                        onValueChange = onCustomCommandChange,
                        placeholder = { Text(StringResources.getString("asciiCommandPlaceholder", language)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The button is enabled only while connected and while the text has a
                    // non-whitespace character, so a blank command can't be sent; trimming means "
                    // ABC " goes out as "ABC".
                    Button(
                        onClick = { onSendCommand(customCommand.trim()) },
                        enabled = isConnected && customCommand.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(StringResources.getString("sendCommand", language))
                    }
                }
            }
        }
        // The empty hint is added after the input card, so the card stays on screen even when
        // there are no records.
        if (asciiData.isEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(StringResources.getString("noAsciiRecords", language), color = Color.Gray)
                    Text(StringResources.getString("asciiRecordsNote", language), color = Color.Gray)
                }
            }
        }
        // asReversed is a reversed view of the list, not a copy, so the entry appended last to
        // asciiData is drawn first, and each entry is rendered by ProtocolDataCard.
        items(asciiData.asReversed()) { entry -> ProtocolDataCard(entry, language) }
    }
}
