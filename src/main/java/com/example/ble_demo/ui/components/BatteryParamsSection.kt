/*
 * Compose UI for the battery settings. The battery type, system voltage and 24 V series choices
 * each apply a full preset, while the parameter editors change a local copy of the config that is
 * passed on as onBatteryDataChange. The helper composables below supply label rows, current rows
 * and numeric fields that keep partly typed numbers. sendCustomBatteryParameters turns a
 * BatteryConfig into the $CFG,SET_BAT command text.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.R
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.theme.blinkBlue
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * Battery tab: type (with presets by type and system voltage), system voltage, 24 V lithium series,
 * the charging parameters, the custom-battery editors, the theoretical curve and equalization.
 * Every edit goes out as onBatteryDataChange; writing to the controller is SettingsTab's button.
 */
@Composable
fun LazyItemScope.BatteryParamsSection(
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData,
    supportedVoltagesForUi: List<SystemVoltage>,
    batteryTypeDropdownExpandRequestToken: Int,
    onBatteryTypeDropdownExpandConsumed: () -> Unit,
    onBatteryDataChange: (BatteryData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String,
    onStartEqualization: () -> Unit = {},
    onStopEqualization: () -> Unit = {}
) {
    // Every change below is sent as a modified copy of this value; nothing here writes to the
    // controller.
    val battery = controllerData.battery
    // Opened by a tap on the type row or by a new expand token.
    var typeMenuOpen by remember { mutableStateOf(false) }
    // The setup guide's token opens the type list once, then hands the token back.
    LaunchedEffect(batteryTypeDropdownExpandRequestToken) {
        // Keyed on the token, so each new positive value opens the menu once; 0 does nothing.
        if (batteryTypeDropdownExpandRequestToken > 0) {
            typeMenuOpen = true
            onBatteryTypeDropdownExpandConsumed()
        }
    }
    // The editors write into this state; it follows the controller's config and passes edits on.
    val configState = remember { mutableStateOf(battery.config) }
    // Replaces the local copy whenever the controller's config changes, including local edits that
    // have come back.
    LaunchedEffect(battery.config) { configState.value = battery.config }
    // Passes only real edits up; a copy equal to the controller's config is not sent back.
    LaunchedEffect(configState.value) {
        if (configState.value != battery.config) onBatteryDataChange(battery.copy(config = configState.value))
    }
    // Passed to the shared resolver with the configured, detected and measured voltage; only used
    // to decide whether the 24 V series chips appear.
    val effective = resolveEffectiveVoltage(battery.systemVoltage, bluetoothData.batteryActiveSystemVoltage, battery.voltage)
    // A preset is taken at the effective voltage (AUTO keeps AUTO as the configured one).
    val applyPreset = { type: BatteryType, voltage: SystemVoltage, series: Lithium24VSeries ->
        val preset = BatteryConfigPresets.getPresetConfig(
            type,
            resolveEffectiveVoltage(voltage, bluetoothData.batteryActiveSystemVoltage, battery.voltage),
            BatteryConfigPresets.resolve24VSeries(type, series)
        )
        onBatteryDataChange(battery.copy(type = type, systemVoltage = voltage, config = preset.copy(systemVoltage = voltage)))
    }

    // Wraps the whole section in the shared settings card with the battery icon.
    SettingsCard(
        title = StringResources.getString("batteryParamConfig", language),
        icon = Icons.Default.BatteryChargingFull,
        iconColor = blinkBlue
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(StringResources.getString("batteryType", language), fontSize = 13.sp, color = Color(0xFF666666))
            // The Box anchors the dropdown menu under the type row.
            Box {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { typeMenuOpen = true }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon follows the current type through batteryIconRes.
                    Image(painterResource(batteryIconRes(battery.type)), null, Modifier.size(32.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(localizedBatteryTypeName(battery.type, language), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    SettingsIcon(Icons.Default.ArrowDropDown, null, defaultColor = Color(0xFF666666))
                }
                // Picking a type replaces the whole config with that type's preset at the current
                // system voltage and series, so earlier custom values are lost.
                DropdownMenu(expanded = typeMenuOpen, onDismissRequest = { typeMenuOpen = false }) {
                    BatteryType.values().forEach { type ->
                        DropdownMenuItem(
                            text = { Text(localizedBatteryTypeName(type, language)) },
                            leadingIcon = { Image(painterResource(batteryIconRes(type)), null, Modifier.size(24.dp)) },
                            onClick = {
                                typeMenuOpen = false
                                applyPreset(type, battery.systemVoltage, battery.config.lithium24VSeries)
                            }
                        )
                    }
                }
            }
            // Description and advice follow the selected type.
            Text(BatteryConfigPresets.getBatteryTypeDescription(battery.type), fontSize = 11.sp, color = Color(0xFF999999))
            Text(BatteryConfigPresets.getBatteryApplicationAdvice(battery.type), fontSize = 11.sp, color = Color(0xFF999999))

            // Shows the voltage as resolved from the configured setting and the measured battery
            // voltage.
            Text(
                "${StringResources.getString("systemVoltage", language)}: ${getActualVoltageText(battery.systemVoltage, battery.voltage)}",
                fontSize = 13.sp,
                color = Color(0xFF666666)
            )
            // One chip per voltage the UI supports; picking one reapplies the current type's
            // preset at that voltage.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Labels drop the enum name's first letter and add "V", so V24 reads "24V"; AUTO
                // shows the localized auto-detect text.
                supportedVoltagesForUi.forEach { voltage ->
                    FilterChip(
                        selected = battery.systemVoltage == voltage,
                        onClick = { applyPreset(battery.type, voltage, battery.config.lithium24VSeries) },
                        label = {
                            Text(if (voltage == SystemVoltage.AUTO) StringResources.getString("autoDetect", language) else voltage.name.drop(1) + "V")
                        }
                    )
                }
            }
            // Series chips appear only when the effective voltage is 24 V and the type allows a
            // series choice; picking one reapplies the preset with that series.
            if (effective == SystemVoltage.V24 && BatteryConfigPresets.isLithiumSeriesSelectableFor24V(battery.type)) {
                Text(StringResources.getString("batterySeries", language), fontSize = 13.sp, color = Color(0xFF666666))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Labels come from the series count, for example 8 → "8S".
                    BatteryConfigPresets.getAvailable24VSeries(battery.type).forEach { series ->
                        FilterChip(
                            selected = battery.config.lithium24VSeries == series,
                            onClick = { applyPreset(battery.type, battery.systemVoltage, series) },
                            label = { Text("${series.seriesCount}S") }
                        )
                    }
                }
            }

            // Edits made in this card go into the local config copy, which the effect above passes
            // up.
            Card(content = BatteryParametersContent(language, configState.value) { configState.value = it })
            // Only the custom type gets the per-parameter editors; preset types show a note
            // instead.
            if (battery.type == BatteryType.CUSTOM) {
                Text(StringResources.getString("customBatteryParams", language), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                fastChargeVoltageField(configState, language)
                // Each item function takes the language and config state and returns a content
                // function that runs in this section's LazyItemScope.
                listOf(
                    ::CustomBatteryAbsorptionDurationItem,
                    ::CustomBatteryFloatChargeVoltageItem,
                    ::CustomBatteryFastReturnVoltageItem,
                    ::CustomBatteryBulkChargeStartVoltageItem,
                    ::CustomBatteryFullChargeVoltageItem,
                    ::CustomBatteryPrechargeThresholdCurrentItem
                ).forEach { item -> item(language, configState)(this@BatteryParamsSection) }
                equalizationVoltageField(configState, language)
                equalizationDurationField(configState, language)
                equalizationPeriodField(configState, language)
                temperatureCompensationField(configState, language)
                stateSwitchDelayField(configState, language)
            } else {
                Text(StringResources.getString("presetBatteryNote", language), fontSize = 11.sp, color = Color(0xFF999999))
            }
            // The curve is drawn from the local copy, so it follows edits before the controller
            // confirms them.
            TheoreticalChargeCurveCard(configState.value, language)
            // Equalization start and stop go to the caller's callbacks; both do nothing by
            // default.
            EqualizationControlButton(bluetoothData, language, onStartEqualization, onStopEqualization)
        }
    }
}

/**
 * The when is exhaustive, so a new BatteryType will not compile until it has an icon here.
 */
private fun batteryIconRes(type: BatteryType): Int = when (type) {
    BatteryType.SEALED -> R.drawable.battery_sla
    BatteryType.GEL -> R.drawable.battery_gel
    BatteryType.LITHIUM -> R.drawable.battery_li_ion
    BatteryType.FLOODED -> R.drawable.battery_fla
    BatteryType.LIFEPO4 -> R.drawable.battery_lifepo4
    BatteryType.CUSTOM -> R.drawable.battery_custom
    BatteryType.AGM -> R.drawable.battery_agm
    BatteryType.SODIUM_ION -> R.drawable.battery_sodium_ion
    BatteryType.LMFP -> R.drawable.battery_lmfp
}

/** Read-only parameter row: label and value on one line, the description under them. */
@Composable
fun BatteryParameterRow(label: String, value: String, description: String) {
    // Value text is shown as given; the caller formats it and its unit.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, fontSize = 13.sp, color = Color(0xFF333333))
            Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1976D2))
        }
        Text(description, fontSize = 11.sp, color = Color(0xFF999999))
    }
}

/** A current edited in place; with the no-limit option, 0 means no limit. */
@Composable
fun InlineEditableCurrentRow(
    label: String,
    description: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    showNoLimitOption: Boolean = false,
    noLimitText: String = ""
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontSize = 13.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
            if (showNoLimitOption) {
                // The no-limit chip is selected only when the value is exactly 0; tapping it sends
                // 0.
                FilterChip(selected = value == 0f, onClick = { onValueChange(0f) }, label = { Text(noLimitText) })
                Spacer(Modifier.width(6.dp))
            }
            // Shows the value with Float.toString (10f → "10.0"); text that does not parse is
            // ignored, so the stored value stays.
            NumberTextField(value.toString(), { text -> text.toFloatOrNull()?.let(onValueChange) }, "A", KeyboardType.Decimal, Modifier.width(120.dp))
        }
        Text(description, fontSize = 11.sp, color = Color(0xFF999999))
    }
}

/** Labelled numeric input; description and hint are the same help text under two names. */
@Composable
fun ParameterInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    unit: String,
    language: String,
    description: String = "",
    hint: String = "",
    keyboardType: KeyboardType = KeyboardType.Decimal
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The help text is description, or hint when description is empty.
        ParameterLabelWithHelp(text = label, helpText = description.ifEmpty { hint }, fontSize = 12.sp, language = language)
        NumberTextField(value, onValueChange, unit, keyboardType, Modifier.fillMaxWidth())
    }
}

/**
 * Shows what is typed while it means the stored value (so "14." stays while typing); text the
 * caller did not take (e.g. "abc", or a clamped number) falls back to the stored value.
 */
@Composable
private fun NumberTextField(value: String, onValueChange: (String) -> Unit, unit: String, keyboardType: KeyboardType, modifier: Modifier) {
    // Not keyed on value, so the typed text survives recomposition. If the caller stores 14.0 for
    // "14.", both parse equal and "14." stays on screen. Emptying the field shows the stored value
    // again, unless that value does not parse either.
    var text by remember { mutableStateOf(value) }
    OutlinedTextField(
        value = if (text.toFloatOrNull() == value.toFloatOrNull()) text else value,
        onValueChange = { text = it; onValueChange(it) },
        singleLine = true,
        suffix = { Text(unit) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier
    )
}

/**
 * Writes the battery config: "$CFG,SET_BAT:" with the settable keys of the $CFG_BAT reply (the
 * controller's AV/DV readings and its SETUP flag are not written). The controller answers
 * "$ACK,CFG,SET_BAT,OK" and pushes its new battery config.
 */
fun sendCustomBatteryParameters(config: BatteryConfig, onSendCommand: (String) -> Unit) {
    // The keys come out in fixed order, separated by commas with none at the end, and numbers use
    // Kotlin's toString (14.4f → "14.4").
    val builder = StringBuilder("\$CFG,SET_BAT:")
    // TYPE is the enum ordinal, so reordering BatteryType changes the numbers sent.
    builder.append("TYPE=${config.batteryType.ordinal},")
    // AUTO is sent as "A", any other voltage as its number: V24 → "24".
    builder.append("SV=${if (config.systemVoltage == SystemVoltage.AUTO) "A" else config.systemVoltage.name.drop(1)},")
    builder.append("NV=${config.nominalVoltage},")
    builder.append("FCV=${config.fastChargeVoltage},")
    builder.append("ABS=${config.absorptionDuration},")
    builder.append("FRV=${config.fastReturnVoltage},")
    builder.append("FLV=${config.floatChargeVoltage},")
    builder.append("BSV=${config.bulkChargeStartVoltage},")
    builder.append("FULL=${config.fullChargeVoltage},")
    builder.append("LVD=${config.lowVoltageDisconnect},")
    builder.append("LVR=${config.lowVoltageReturn},")
    builder.append("OVR=${config.overVoltageReturn},")
    builder.append("OVP=${config.overVoltageProtection},")
    builder.append("EQV=${config.equalizationVoltage},")
    builder.append("EQT=${config.equalizationDuration},")
    builder.append("EQP=${config.equalizationPeriod},")
    builder.append("TC=${config.temperatureCompensation},")
    builder.append("SSD=${config.stateSwitchDelay},")
    builder.append("PTC=${config.prechargeThresholdCurrent},")
    builder.append("MCC=${config.maxChargeCurrent}")
    // Sent through the caller's function; the acknowledgment and the new config come back through
    // the parser.
    onSendCommand(builder.toString())
}
