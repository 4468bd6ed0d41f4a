/*
 * Builds the load-settings UI. LoadParamsSection works out the effective system voltage, keeps the
 * selected mode and the timer dialog's visibility in remembered state, and passes that state into
 * LoadControlSettingsContent inside a settings card. The timer dialog itself is shown from here
 * whenever that state is true. Each numeric parameter field keeps its own text state from
 * rememberFieldText, so half-typed input such as "12." stays on screen, while only text that
 * parses is sent up through onLoadDataChange as a copy of LoadData. Recommended values come from
 * LoadParamPresets.getAutoDefaults, based on the battery type, the effective voltage and the
 * lithium 24V series setting. The remaining composables are labels, the timer segment list and the
 * shared labelled input field.
 */
package com.example.ble_demo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Power
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.ui.components.cards.ExpandIconContent
import com.example.ble_demo.ui.theme.blinkBlue
import com.example.ble_demo.utils.LoadParamPresets

/** Load tab: LoadControlSettingsContent in a card, and the timer dialog it asks for. */
@Composable
fun LoadParamsSection(
    bluetoothData: BluetoothSolarData,
    controllerData: SolarControllerData,
    onLoadDataChange: (LoadData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String
) {
    // The voltage used for recommended values and display is resolved from three inputs: the
    // configured system voltage, the active system voltage in the Bluetooth data, and the measured
    // battery voltage.
    val effective = resolveEffectiveVoltage(
        controllerData.battery.systemVoltage,
        bluetoothData.batteryActiveSystemVoltage,
        controllerData.battery.voltage
    )
    // Keyed on the mode, so a mode read back from the controller selects it here too.
    val selectedModeState = remember(controllerData.load.mode) { mutableStateOf(controllerData.load.mode) }
    // This state has no key, so the dialog stays open while new data arrives. Only the dialog's
    // own dismiss or confirm callbacks close it.
    val showTimingDialogState = remember { mutableStateOf(false) }
    SettingsCard(
        title = StringResources.getString("loadControlSettings", language),
        icon = Icons.Default.Power,
        iconColor = blinkBlue
    ) {
        // The MutableState objects themselves are passed down, not their values, so
        // LoadControlSettingsContent can change the selected mode and open the timer dialog by
        // writing to them.
        LoadControlSettingsContent(
            bluetoothData, onSendCommand, controllerData.battery, controllerData.load, onLoadDataChange, language,
            effective, LoadMode.values().toList(), selectedModeState, showTimingDialogState
        )
    }
    // The dialog starts from controllerData.load. On confirm, the edited LoadData is forwarded
    // before the dialog is hidden, so the change is sent even though the dialog leaves composition
    // right after.
    if (showTimingDialogState.value) {
        LoadTimingDialog(
            controllerData.load,
            onDismiss = { showTimingDialogState.value = false },
            onConfirm = {
                onLoadDataChange(it)
                showTimingDialogState.value = false
            },
            language
        )
    }
}

/**
 * Text of a numeric load field; set again whenever the stored value changes to another number, and
 * on each load-config read (the flag turns on and off again), even when the value read is the same.
 */
@Composable
private fun rememberFieldText(value: Number, loadConfigReceived: Boolean): MutableState<String> {
    // The remember has no key, so the text survives recomposition, and only the effect below ever
    // replaces it.
    val text = remember { mutableStateOf(value.toString()) }
    LaunchedEffect(value, loadConfigReceived) {
        // Comparing parsed numbers keeps the user's own spelling whenever it already means the
        // stored value. For example, with value 12.0f and text "12", both become 12.0 and the text
        // stays "12". With text "12." and a new value of 13.5f, the text becomes "13.5".
        // Unparseable text gives null, which never equals the value, so it is reset, but only when
        // value or the flag changes.
        if (text.value.toFloatOrNull() != value.toFloat()) text.value = value.toString()
    }
    return text
}

/** Protection parameters under an expand header, with the recommended values for the battery. */
@Composable
internal fun ProtectionParametersSection(
    batteryData: BatteryData,
    loadData: LoadData,
    onLoadDataChange: (LoadData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String,
    effectiveVoltageForDefaults: SystemVoltage,
    loadConfigReceived: Boolean
) {
    // Starts expanded. This state is local, so a collapsed section opens again if this composable
    // leaves composition and comes back.
    val expanded = remember { mutableStateOf(true) }
    // The recommended values are recomputed on every recomposition from the battery type, the
    // effective voltage and the lithium series. They are passed on to the content for display.
    val defaults = LoadParamPresets.getAutoDefaults(batteryData.type, effectiveVoltageForDefaults, batteryData.config.lithium24VSeries)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The whole header row toggles the section, not only the icon or the expand/collapse chip.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(StringResources.getString("safetyProtectionSettings", language), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF333333))
                Text(StringResources.getString("safetyProtectionNote", language), fontSize = 11.sp, color = Color(0xFF999999))
            }
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = blinkBlue.copy(alpha = 0.1f),
                content = ToggleTextContent(StringResources.getString(if (expanded.value) "collapse" else "expand", language), blinkBlue)
            )
            ExpandIconContent(expanded)
        }
        AnimatedVisibility(visible = expanded.value) {
            // The rememberFieldText calls sit inside AnimatedVisibility. After the section
            // collapses and its content leaves composition, the field texts are dropped, and when
            // it expands again they are rebuilt from loadData, so unsent partial input is lost.
            ProtectionParametersSectionContent(
                loadData, language, defaults,
                localizedBatteryTypeName(batteryData.type, language),
                getActualVoltageText(effectiveVoltageForDefaults, batteryData.voltage),
                rememberFieldText(loadData.protectionLowVoltage, loadConfigReceived),
                rememberFieldText(loadData.protectionLowReturn, loadConfigReceived),
                rememberFieldText(loadData.protectionLowDelay, loadConfigReceived),
                rememberFieldText(loadData.protectionUltraLowStandby, loadConfigReceived),
                rememberFieldText(loadData.protectionOvercurrent, loadConfigReceived),
                rememberFieldText(loadData.protectionOvercurrentDelay, loadConfigReceived),
                rememberFieldText(loadData.protectionOverheat, loadConfigReceived),
                rememberFieldText(loadData.protectionOverheatRecovery, loadConfigReceived),
                onLoadDataChange
            )
        }
    }
}

/** Auto-mode switching voltages and delay, with the recommended values for the battery. */
@Composable
internal fun AutoModeParametersSection(
    batteryData: BatteryData,
    loadData: LoadData,
    onLoadDataChange: (LoadData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String,
    effectiveVoltageForDefaults: SystemVoltage,
    loadConfigReceived: Boolean
) {
    // These are the same presets the protection section uses. Only the three auto-mode values are
    // taken from them here.
    val defaults = LoadParamPresets.getAutoDefaults(batteryData.type, effectiveVoltageForDefaults, batteryData.config.lithium24VSeries)
    val onText = rememberFieldText(loadData.autoOnVoltage, loadConfigReceived)
    val offText = rememberFieldText(loadData.autoOffVoltage, loadConfigReceived)
    val delayText = rememberFieldText(loadData.autoVoltageDelay, loadConfigReceived)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(StringResources.getString("autoControlParams", language), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF333333))
                Text(StringResources.getString("autoModeOnlyNote", language), fontSize = 11.sp, color = Color(0xFF999999))
            }
            // The three text states are set first, and then a single copy carrying all three
            // defaults is sent. The fields show the new numbers at once, and the effect in
            // rememberFieldText later sees matching values and leaves the text alone.
            OutlinedButton(onClick = {
                onText.value = defaults.autoOnVoltage.toString()
                offText.value = defaults.autoOffVoltage.toString()
                delayText.value = defaults.autoVoltageDelay.toString()
                onLoadDataChange(
                    loadData.copy(
                        autoOnVoltage = defaults.autoOnVoltage,
                        autoOffVoltage = defaults.autoOffVoltage,
                        autoVoltageDelay = defaults.autoVoltageDelay
                    )
                )
            }) {
                RecommendedButtonLabel(language)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ModernLoadInputField(
                label = StringResources.getString("autoOnVoltageLabel", language),
                value = onText.value,
                onValueChange = { onText.value = it; it.toFloatOrNull()?.let { v -> onLoadDataChange(loadData.copy(autoOnVoltage = v)) } },
                unit = "V",
                help = ParameterHelp.AUTO_ON_VOLTAGE,
                language = language,
                modifier = Modifier.weight(1f)
            )
            ModernLoadInputField(
                label = StringResources.getString("autoOffVoltageLabel", language),
                value = offText.value,
                onValueChange = { offText.value = it; it.toFloatOrNull()?.let { v -> onLoadDataChange(loadData.copy(autoOffVoltage = v)) } },
                unit = "V",
                help = ParameterHelp.AUTO_OFF_VOLTAGE,
                language = language,
                modifier = Modifier.weight(1f)
            )
        }
        ModernLoadInputField(
            label = StringResources.getString("autoVoltageDelayLabel", language),
            value = delayText.value,
            onValueChange = { delayText.value = it; it.toIntOrNull()?.let { v -> onLoadDataChange(loadData.copy(autoVoltageDelay = v)) } },
            unit = "MS",
            help = ParameterHelp.AUTO_VOLTAGE_DELAY,
            keyboardType = KeyboardType.Number,
            language = language
        )
    }
}

/** The enabled timer segments, and an edit action that opens the timer dialog. */
@Composable
internal fun TimerConfigurationDisplay(timerSegments: List<TimerSegment>, onEdit: () -> Unit, language: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                StringResources.getString("timerConfiguration", language),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF333333), modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onEdit) { Text(StringResources.getString("edit", language)) }
        }
        // withIndex runs before the filter, so the labels keep each segment's position in the full
        // list. For example, if only segments 0 and 2 are enabled, they are shown as 1 and 3.
        val enabled = timerSegments.withIndex().filter { it.value.enabled }
        // An empty list, or one with no enabled segment, shows the placeholder text instead of any
        // rows.
        if (enabled.isEmpty()) {
            Text(StringResources.getString("noEnabledTimeSegments", language), fontSize = 13.sp, color = Color(0xFF999999))
        }
        enabled.forEach { (index, segment) ->
            LoadParameterRow(
                "${StringResources.getString("timeSegment", language)} ${index + 1}",
                "%02d:%02d  %d %s".format(segment.startHour, segment.startMinute, segment.durationMinutes, StringResources.getString("minutes", language))
            )
        }
    }
}

/** Label of the load on/off button. */
@Composable
internal fun LoadControlSettingsButtonLabel(isOn: Boolean, language: String) {
    // The label offers the opposite of the current state: the turn-off text while isOn is true,
    // and the turn-on text otherwise.
    Text(StringResources.getString(if (isOn) "turnOffLoad" else "turnOnLoad", language))
}

/** Label of the "recommended values" buttons. */
@Composable
internal fun RecommendedButtonLabel(language: String) {
    Text(StringResources.getString("getRecommendedValue", language), fontSize = 13.sp)
}

/** A load parameter field: label with help, then the value with its unit. */
@Composable
internal fun ModernLoadInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    unit: String,
    help: String,
    keyboardType: KeyboardType = KeyboardType.Decimal,
    language: String,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ParameterLabelWithHelp(text = label, helpText = help, fontSize = 12.sp, language = language)
        // keyboardType only picks the on-screen keyboard and does not filter what can be typed or
        // pasted, which is why callers parse the text themselves. The unit is shown as a suffix
        // inside the field.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            suffix = { Text(unit) },
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
