/*
 * Builds a debug card where the user enters a byte count, runs a Bluetooth frame length test
 * through the view model and sees the outcome. The entered length, result text and testing flag
 * are remembered local Compose state. The button sets the testing flag and calls testFrameLength
 * with a callback. That callback writes a formatted success or failure text and clears the flag,
 * which re-enables the button and shows the result card. The private helpers only render the field
 * label, the button content with its spinner, and the monospaced result text.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

@Composable
fun LazyItemScope.DebugPageItemFrameLength(
    bluetoothViewModel: BluetoothViewModel,
    language: String
) {
    // 蓝牙帧长度测试状态
    var testLength by remember { mutableStateOf("128") }
    // Stays empty until the first callback arrives, and the result card is hidden while it is
    // empty.
    var testResult by remember { mutableStateOf("") }
    // While true, the button is disabled, so a second test cannot be started from this card until
    // the running test's callback clears it.
    var isTesting by remember { mutableStateOf(false) }
    
    DebugCard(
        title = "蓝牙帧长度测试",
        icon = Icons.Default.CompareArrows,
        iconColor = Color(0xFFFF9800)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 输入框
            OutlinedTextField(
                value = testLength,
                onValueChange = { testLength = it.filter { char -> char.isDigit() } },
                label = { DebugFrameLengthLabel(language) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            
            // 测试按钮
            Button(
                onClick = {
                    val length = testLength.toIntOrNull() ?: 128
                    if (length > 0 && length <= 4096) {
                        // The field keeps only digits, so an empty field, or one too long for an
                        // Int such as 99999999999, parses to null and 128 is tested; 5000 or 0
                        // fails the 1..4096 check and the click does nothing.
                        isTesting = true
                        bluetoothViewModel.testFrameLength(length) { success, sentLength, receivedLength, timeMs ->
                            testResult = if (success) {
                                "✅ 测试成功\n发送: ${sentLength}字节\n接收: ${receivedLength}字节\n耗时: ${timeMs}ms"
                            } else {
                                "❌ 测试失败\n发送: ${sentLength}字节\n接收: ${receivedLength}字节"
                            }
                            // The flag is cleared only here, so the button stays disabled for the
                            // whole test, whether it succeeds or fails.
                            isTesting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTesting
            ) {
                DebugFrameTestButtonLabel(isTesting)
            }
            
            // 测试结果
            if (testResult.isNotEmpty()) {
                // The light grey card sets the result apart from the input field and button above
                // it.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                ) {
                    DebugResultCardContent(testResult)
                }
            }
        }
    }
}

@Composable
private fun DebugFrameLengthLabel(language: String) = Text(StringResources.getString("testLength", language))

@Composable
private fun RowScope.DebugFrameTestButtonLabel(isTesting: Boolean) {
    // The spinner and its spacer appear only while a test runs, ahead of the same button text.
    if (isTesting) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    // Unlike the field label, this text is fetched without the language argument.
    Text(StringResources.getString("test"))
}

@Composable
private fun DebugResultCardContent(testResult: String) = Text(
    text = testResult,
    modifier = Modifier.padding(12.dp),
    fontFamily = FontFamily.Monospace,
    style = MaterialTheme.typography.bodyMedium
)
