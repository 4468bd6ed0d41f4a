/*
 * Builds the load-control part of a settings screen as one composable: a status card from the BLE
 * snapshot, an on/off button, protection parameters, a work-mode radio list and a section for the
 * chosen mode. Data comes in through bluetoothData, batteryData and loadData. User actions go out
 * as string commands through onSendCommand and as modified LoadData copies through
 * onLoadDataChange. The selected mode and the timing-dialog flag are MutableStates owned by the
 * caller, so writes made here reach the caller and trigger recomposition.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SystemVoltage

/**
 * Takes the selected mode and dialog visibility as MutableState parameters rather than remembering
 * them itself, so they survive whatever the caller does with this content and can be read outside
 * it.
 */
@Composable
internal fun LoadControlSettingsContent(
    bluetoothData: BluetoothSolarData,
    onSendCommand: (String) -> Unit,
    batteryData: BatteryData,
    loadData: LoadData,
    onLoadDataChange: (LoadData) -> Unit,
    language: String,
    effectiveVoltageForDefaults: SystemVoltage,
    availableLoadModes: List<LoadMode>,
    selectedModeState: MutableState<LoadMode>,
    showTimingDialogState: MutableState<Boolean>
) {
    // Property delegation routes every read and assignment of selectedMode and showTimingDialog to
    // the caller's state objects. Assigning to them in the click handlers below is what updates
    // the caller.
    var selectedMode by selectedModeState
    var showTimingDialog by showTimingDialogState
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 负载状态指示器（紧凑版，带背景色）
        val loadProtectionError = bluetoothData.loadProtectionError
        // Matching ignores case, so "on" and "On" also count as on. Any other status, including an
        // unknown one, counts as off, which makes the button below send LOAD_ON.
        val isOn = bluetoothData.loadStatus.equals("ON", ignoreCase = true)
        // The card tint is the same status color at 10% alpha, so the background always matches
        // the bold status text drawn in that color at full strength.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = BleConstants.getLoadStatusColor(bluetoothData.loadStatus).copy(alpha = 0.1f),
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = StringResources.getString("loadStatus", language),
                    color = Color(0xFF666666),
                    fontSize = 14.sp
                )
                Text(
                    text = localizedLoadStatusText(bluetoothData.loadStatus, language),
                    color = BleConstants.getLoadStatusColor(bluetoothData.loadStatus),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The description line is omitted entirely when the localized description comes
                // back empty, instead of leaving a blank row.
                val description = localizedLoadStatusDescription(bluetoothData.loadStatus, language)
                if (description.isNotEmpty()) {
                    Text(
                        text = description,
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }

                // The red protection line appears only while the snapshot carries a non-null
                // protection error.
                if (loadProtectionError != null) {
                    val protectionName = localizedLoadProtectionName(
                        loadProtectionError,
                        language
                    )
                    Text(
                        text = protectionName,
                        color = Color(0xFFD32F2F),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // String.format uses the default locale, so the decimal separator can be a comma
                // on some devices. For example, 1.234 becomes "1.23A", and a power of 12.36
                // becomes "12.4W" on the next line.
                Text(
                    text = "${"%.2f".format(bluetoothData.loadCurrent)}A",
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "${"%.1f".format(bluetoothData.loadPower)}W",
                    color = Color(0xFF666666),
                    fontSize = 14.sp
                )
            }
        }
        
        // 负载开关按钮
        Button(
            onClick = {
                val command = if (isOn) "LOAD_OFF" else "LOAD_ON"
                onSendCommand(command)
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(if (isOn) 0xFFE53E3E else 0xFF4CAF50)
            )
        ) {
            // The label uses the same isOn value as the click handler and the button color, so the
            // text, color and command always agree.
            LoadControlSettingsButtonLabel(isOn, language)
        }
        
        HorizontalDivider(color = Color(0xFFE0E0E0))
        
        // Receives the same battery and load data and both callbacks as the auto-mode section,
        // plus the flag saying whether load configuration has arrived from the device.
        ProtectionParametersSection(
            batteryData,
            loadData,
            onLoadDataChange,
            onSendCommand,
            language,
            effectiveVoltageForDefaults,
            bluetoothData.loadConfigReceived
        )
        HorizontalDivider(color = Color(0xFFE0E0E0))

        Text(
            text = StringResources.getString("loadWorkMode", language),
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )

        // 负载工作模式（单选）
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Only the modes in availableLoadModes get a row. If selectedMode is not in that list,
            // no radio button shows as selected. Both the row click and the radio click set the
            // local selection and emit a copy of loadData with only the mode changed. That copy is
            // built from loadData as it was at this composition.
            availableLoadModes.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            selectedMode = mode
                            onLoadDataChange(loadData.copy(mode = mode))
                        }
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedMode == mode,
                        onClick = {
                            selectedMode = mode
                            onLoadDataChange(loadData.copy(mode = mode))
                        },
                        colors = RadioButtonDefaults.colors(
                            selectedColor = Color(0xFF1976D2)
                        )
                    )
                    // The spacer keeps the fixed gap between the radio button and the mode text.
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The when covers each LoadMode value without an else branch. Only the
                        // exact language "en" gives English text; any other value gives the
                        // Chinese text.
                        val modeName = when (mode) {
                            LoadMode.MANUAL -> if (language == "en") "Manual Mode" else "手动模式"
                            LoadMode.AUTO -> if (language == "en") "Auto Mode" else "自动模式"
                            LoadMode.SEGMENT_TIMER -> if (language == "en") "Timer Mode" else "定时模式"
                        }
                        val modeDesc = when (mode) {
                            LoadMode.MANUAL -> if (language == "en") "Full manual control" else "完全手动控制"
                            LoadMode.AUTO -> if (language == "en") "Automatic control by battery voltage" else "根据电池电压自动控制"
                            LoadMode.SEGMENT_TIMER -> if (language == "en") "Control by time segment" else "按时间段控制"
                        }
                        // The mode name is shown above its description.
                        Text(
                            text = modeName,
                            color = Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // The description is capped at two lines with an ellipsis, so longer
                        // translations cannot push the rows apart.
                        Text(
                            text = modeDesc,
                            color = Color(0xFF666666),
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
        }

        // The branch reads the local selectedMode, not loadData.mode. The auto-mode section
        // therefore appears as soon as the mode is clicked, even before the caller passes back
        // updated loadData.
        if (selectedMode == LoadMode.AUTO) {
            AutoModeParametersSection(
                batteryData,
                loadData,
                onLoadDataChange,
                onSendCommand,
                language,
                effectiveVoltageForDefaults,
                bluetoothData.loadConfigReceived
            )
        }

        if (selectedMode == LoadMode.SEGMENT_TIMER) {
            // Shows the current timer segments. The callback only sets the shared showTimingDialog
            // flag to true; the dialog itself is drawn by whatever reads showTimingDialogState.
            TimerConfigurationDisplay(
                loadData.timerSegments,
                { showTimingDialog = true },
                language
            )
        }
    }
}
