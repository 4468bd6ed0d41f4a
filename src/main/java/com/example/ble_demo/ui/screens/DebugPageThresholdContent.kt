/*
 * Shows a two-language panel for reading and setting the current threshold, below which current
 * displays as 0. The caller owns the field text in thresholdInput, and each button sends a $CFG
 * command through model.sendCommand. Both buttons are enabled only while connectionState reads
 * CONNECTED. Only the send path edits thresholdInput, and this panel does not read any reply.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.ConnectionState

/**
 * Exactly "en" picks English labels, and any other language value shows the Chinese text.
 */
@Composable
fun DebugPageThresholdContent(
    language: String,
    thresholdInput: MutableState<String>,
    model: BluetoothViewModel,
    connectionState: State<ConnectionState>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = if (language == "en") {
                "Current below threshold displays as 0 (0~200mA)"
            } else {
                "低于此阈值的电流将显示为0（范围 0~200mA）"
            },
            color = Color.Gray,
            fontSize = 12.sp
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each edit keeps only digit characters and the first three of them, so typing
            // "1a25x9" leaves "125". The 0 to 200 range is checked only when sending.
            OutlinedTextField(
                value = thresholdInput.value,
                onValueChange = { v -> thresholdInput.value = v.filter { it.isDigit() }.take(3) },
                modifier = Modifier.width(100.dp),
                singleLine = true,
                label = { },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Text(text = "mA", color = Color.Gray, fontSize = 14.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This button only sends the request and leaves the field as it is.
            OutlinedButton(
                onClick = { model.sendCommand("\$CFG,GET_CURRENT_THR") },
                modifier = Modifier.weight(1f),
                enabled = connectionState.value == ConnectionState.CONNECTED
            ) {
                Text(if (language == "en") "Get Threshold" else "获取阈值")
            }
            // Empty or unparsable input falls back to 100 mA before being clamped to 0..200. The
            // clamped value is written back so the field shows what was sent. For example, "999"
            // becomes 200 and is sent as "$CFG,SET_CURRENT_THR:0.200", while "" becomes 100 and is
            // sent as "…:0.100".
            Button(
                onClick = {
                    val thresholdMa = (thresholdInput.value.toIntOrNull() ?: 100).coerceIn(0, 200)
                    thresholdInput.value = thresholdMa.toString()
                    // Threshold is sent in amperes with three decimals and a point, whatever the locale
                    val thresholdA = thresholdMa / 1000.0f
                    val aFormatted = String.format(java.util.Locale.US, "%.3f", thresholdA)
                    model.sendCommand("\$CFG,SET_CURRENT_THR:$aFormatted")
                },
                modifier = Modifier.weight(1f),
                enabled = connectionState.value == ConnectionState.CONNECTED
            ) {
                Text(if (language == "en") "Send Threshold" else "发送阈值")
            }
        }
    }
}
