/*
 * Renders a debug card that shows whether the device runs a fixed PWM duty cycle or automatic
 * mode, lets the user type a target percentage, and sends or clears it through the view model.
 * Every value comes from states passed in by the caller and read during composition, so a change
 * in any of them redraws the card. Typing writes into the shared input state. The apply button
 * reads that input, clamps it, writes it back and only then calls setFixedPwm. Both buttons are
 * enabled only while the connection state is CONNECTED.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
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
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState

/**
 * The caller owns every state held here, so the typed text in fixedPwmInput is shared with
 * anything else reading that same MutableState.
 */
internal class DebugPageItemFixedPwm(
    private val bluetoothData: State<BluetoothSolarData>,
    private val fixedPwmInput: MutableState<String>,
    private val bluetoothViewModel: BluetoothViewModel,
    private val connectionState: State<ConnectionState>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        DebugCard(
            title = "固定 PWM",
            icon = Icons.Default.Tune,
            iconColor = Color(0xFF9C27B0),
            content = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The mode comes from device data, not from the text field: with
                    // fixedPwmEnabled true and fixedPwmValue 40 it shows "固定 40%", otherwise "自动".
                    DebugInfoRow(
                        label = "当前模式",
                        value = if (bluetoothData.value.fixedPwmEnabled) {
                            "固定 ${bluetoothData.value.fixedPwmValue}%"
                        } else {
                            "自动"
                        }
                    )
                    // After the filter, toIntOrNull can only return null for an empty field:
                    // typing "12a345" leaves "123", which the apply button later turns into 100.
                    OutlinedTextField(
                        value = fixedPwmInput.value,
                        onValueChange = {
                            value: String ->
                            // Keep digits only, at most three of them
                            fixedPwmInput.value = value.filter(Char::isDigit).take(3)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("目标占空比 (%)")
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Empty input becomes 0 and anything above 100 becomes 100, so "250" sends
                        // 100. The field is rewritten with the clamped number before sending, so
                        // it shows exactly what was passed to setFixedPwm.
                        Button(
                            onClick = {
                                val pwm = (fixedPwmInput.value.toIntOrNull() ?: 0).coerceIn(0, 100)
                                fixedPwmInput.value = pwm.toString()
                                bluetoothViewModel.setFixedPwm(pwm)
                            },
                            modifier = Modifier.weight(1f),
                            enabled = connectionState.value == ConnectionState.CONNECTED
                        ) {
                            Text("应用固定")
                        }
                        // This leaves the typed input untouched, and the mode row switches to "自动"
                        // only once bluetoothData reports fixedPwmEnabled as false.
                        OutlinedButton(
                            onClick = { bluetoothViewModel.clearFixedPwm() },
                            modifier = Modifier.weight(1f),
                            enabled = connectionState.value == ConnectionState.CONNECTED
                        ) {
                            Text("恢复自动")
                        }
                    }
                }
            }
        )
    }
}
