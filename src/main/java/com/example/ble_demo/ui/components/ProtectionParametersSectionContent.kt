/*
 * Renders the editor for battery and system protection thresholds: a header naming the source of
 * the recommended values, a button that applies them, and eight input fields in four rows. Each
 * field is backed by two values: the caller-owned MutableState<String> holds the raw text on
 * screen, while loadData holds the parsed number. An edit always updates the text, but it reports
 * a new LoadData through onLoadDataChange only when the text parses. The language parameter picks
 * both the header layout and the labels: "en" gives English labels and a stacked header, and any
 * other value gives Chinese labels and a side-by-side header.
 */
package com.example.ble_demo.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.utils.LoadParamPresets

/**
 * The eight MutableState parameters belong to the caller, so text typed here persists across
 * recompositions of this function. loadData and defaults are read fresh on every call. The six
 * defaults fields passed into loadData.copy() must have the same types as the matching LoadData
 * fields. From the parsers used below, that means Float for the two low-voltage thresholds,
 * ultra-low standby and overcurrent, and Int for the two temperature fields.
 */
@Composable
fun AnimatedVisibilityScope.ProtectionParametersSectionContent(
    loadData: LoadData,
    language: String,
    defaults: LoadParamPresets.AutoDefaults,
    batteryTypeName: String,
    voltageText: String,
    protectionLowVoltage: MutableState<String>,
    protectionLowReturn: MutableState<String>,
    protectionLowDelay: MutableState<String>,
    protectionUltraLowStandby: MutableState<String>,
    protectionOvercurrent: MutableState<String>,
    protectionOvercurrentDelay: MutableState<String>,
    protectionOverheat: MutableState<String>,
    protectionOverheatRecovery: MutableState<String>,
    onLoadDataChange: (LoadData) -> Unit
) {
    // Shows the six recommended thresholds in their fields; both layouts' buttons call it.
    val showDefaultTexts = {
        protectionLowVoltage.value = defaults.protectionLowVoltage.toString()
        protectionLowReturn.value = defaults.protectionLowReturn.toString()
        protectionUltraLowStandby.value = defaults.protectionUltraLowStandby.toString()
        protectionOvercurrent.value = defaults.protectionOvercurrent.toString()
        protectionOverheat.value = defaults.protectionOverheat.toString()
        protectionOverheatRecovery.value = defaults.protectionOverheatRecovery.toString()
    }
    // Top-level order is the recommended-values header, then the battery protection group, then
    // the system protection group, with 16dp between them.
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 获取推荐值按钮
        if (language == "en") {
            // In the "en" layout the source text sits in its own column above the button, and both
            // sit in a full-width column with 10dp spacing. The button keeps its natural width
            // rather than stretching.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The caption and the battery/voltage line stack with no extra spacing, so they
                // read as one two-line label.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The caption text comes from the StringResources key "recommendedValueSource"
                    // for the current language. Only the battery line below changes with the
                    // selected preset.
                    Text(
                        text = StringResources.getString("recommendedValueSource", language),
                        fontSize = 11.sp,
                        color = Color(0xFF999999)
                    )
                    // Shows which preset the defaults came from, joined with a slash. For example,
                    // batteryTypeName "Lithium" and voltageText "12V" display as "Lithium / 12V".
                    Text(
                        text = "$batteryTypeName / $voltageText",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF333333)
                    )
                }

                // Copies the six threshold fields from defaults into their texts and into loadData
                // in one copy() call, so the caller gets a single update. protectionLowDelay and
                // protectionOvercurrentDelay keep their current values. The copy starts from the
                // loadData of this composition, so other fields keep whatever the last
                // recomposition passed in.
                OutlinedButton(
                    onClick = {
                        showDefaultTexts()
                        onLoadDataChange(
                            loadData.copy(
                                protectionLowVoltage = defaults.protectionLowVoltage,
                                protectionLowReturn = defaults.protectionLowReturn,
                                protectionUltraLowStandby = defaults.protectionUltraLowStandby,
                                protectionOvercurrent = defaults.protectionOvercurrent,
                                protectionOverheat = defaults.protectionOverheat,
                                protectionOverheatRecovery = defaults.protectionOverheatRecovery
                            )
                        )
                    },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFFF9800)
                    ),
                    border = BorderStroke(1.dp, Color(0xFFFF9800)),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    RecommendedButtonLabel(language = language)
                }
            }
        } else {
            // 获取推荐值按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) makes the Row measure the button first and give this column the
                // remaining width. A long battery name therefore wraps inside the column instead
                // of pushing the button out of the row.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = StringResources.getString("recommendedValueSource", language),
                        fontSize = 11.sp,
                        color = Color(0xFF999999)
                    )
                    Text(
                        text = "$batteryTypeName / $voltageText",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF333333)
                    )
                }

                // This onClick is identical to the one in the "en" layout. A change to which
                // fields the recommended values cover must be made in both places, or the result
                // will depend on the language.
                OutlinedButton(
                    onClick = {
                        showDefaultTexts()
                        onLoadDataChange(
                            loadData.copy(
                                protectionLowVoltage = defaults.protectionLowVoltage,
                                protectionLowReturn = defaults.protectionLowReturn,
                                protectionUltraLowStandby = defaults.protectionUltraLowStandby,
                                protectionOvercurrent = defaults.protectionOvercurrent,
                                protectionOverheat = defaults.protectionOverheat,
                                protectionOverheatRecovery = defaults.protectionOverheatRecovery
                            )
                        )
                    },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFFF9800)
                    ),
                    border = BorderStroke(1.dp, Color(0xFFFF9800)),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    // Same label composable as the "en" button, so the two layouts differ only in
                    // arrangement, not in button content.
                    RecommendedButtonLabel(language = language)
                }
            }
        }
        // 电池保护参数
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // contentDescription is null, so accessibility services skip the icon; the title
                // text next to it carries the meaning.
                Icon(
                    imageVector = Icons.Filled.BatteryChargingFull,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF2F80ED)
                )
                // The group title comes from StringResources; the field labels below are chosen
                // inline by comparing language with "en".
                Text(
                    text = StringResources.getString("batteryProtection", language),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF333333)
                )
            }

            // 低压保护参数行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Float fields accept decimals. Typing "11.8" sets the text to "11.8" and then
                // sends loadData with protectionLowVoltage = 11.8f. Clearing the field leaves the
                // text "" and sends nothing, because toFloatOrNull returns null, so loadData keeps
                // the last valid voltage.
                ModernLoadInputField(
                    label = if (language == "en") "Low Disconnect" else "低压断开",
                    value = protectionLowVoltage.value,
                    onValueChange = { newValue ->
                        protectionLowVoltage.value = newValue
                        // Update loadData if valid number
                        newValue.toFloatOrNull()?.let {
                            // Each field's copy changes only its own property, so an edit here
                            // never overwrites the other protection values in loadData.
                            onLoadDataChange(loadData.copy(protectionLowVoltage = it))
                        }
                    },
                    unit = "V",
                    help = ParameterHelp.PROTECTION_LOW_VOLTAGE,
                    language = language,
                    modifier = Modifier.weight(1f)
                )

                // Uses the same text-then-parse pattern as Low Disconnect. Nothing here checks
                // that the recover voltage is above the disconnect voltage; any parsable Float is
                // passed on.
                ModernLoadInputField(
                    label = if (language == "en") "Low Recover" else "低压恢复",
                    value = protectionLowReturn.value,
                    onValueChange = { newValue ->
                        protectionLowReturn.value = newValue
                        newValue.toFloatOrNull()?.let {
                            // Only a text that parses as a Float reaches loadData. Text like "abc"
                            // stays visible in the field while loadData keeps its earlier value.
                            onLoadDataChange(loadData.copy(protectionLowReturn = it))
                        }
                    },
                    unit = "V",
                    help = ParameterHelp.PROTECTION_LOW_RETURN,
                    language = language,
                    modifier = Modifier.weight(1f)
                )
            }

            // 超低压保护参数行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The delay is parsed as an Int with toIntOrNull, so "1.5" is shown but never
                // stored. Unlike the other fields, its help text is looked up from StringResources
                // rather than taken from a ParameterHelp constant.
                ModernLoadInputField(
                    label = if (language == "en") "Low Delay" else "低压保护延时",
                    value = protectionLowDelay.value,
                    onValueChange = { newValue ->
                        protectionLowDelay.value = newValue
                        newValue.toIntOrNull()?.let {
                            // protectionLowDelay is not among the fields the recommended-values
                            // button sets, so its loadData value changes only through this
                            // callback.
                            onLoadDataChange(loadData.copy(protectionLowDelay = it))
                        }
                    },
                    unit = "MS",
                    help = StringResources.getString("protectionLowActionDelayHelp", language),
                    keyboardType = KeyboardType.Number,
                    language = language,
                    modifier = Modifier.weight(1f)
                )

                // This field is filled by the recommended-values button, so pressing the button
                // replaces whatever was typed here with the default's toString() text.
                ModernLoadInputField(
                    label = if (language == "en") "ULV Standby" else "超低压待机",
                    value = protectionUltraLowStandby.value,
                    onValueChange = { newValue ->
                        protectionUltraLowStandby.value = newValue
                        newValue.toFloatOrNull()?.let {
                            // Parsed as a Float in the same way as the two low-voltage fields
                            // above.
                            onLoadDataChange(loadData.copy(protectionUltraLowStandby = it))
                        }
                    },
                    unit = "V",
                    help = ParameterHelp.PROTECTION_ULTRA_LOW_STANDBY,
                    language = language,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // 系统级保护参数
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 系统级保护标题
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same icon size and tint as the battery group title, so the two groups look alike
                // apart from icon and text.
                Icon(
                    imageVector = Icons.Filled.Security,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF2F80ED)
                )
                Text(
                    text = StringResources.getString("systemProtection", language),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF333333)
                )
            }

            // 过流保护参数行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Overcurrent is a Float threshold in amps, so a value such as "12.5" is stored as
                // 12.5f. Empty or non-numeric text updates only the displayed string.
                ModernLoadInputField(
                    label = if (language == "en") "Overcurrent" else "过流阈值",
                    value = protectionOvercurrent.value,
                    onValueChange = { newValue ->
                        protectionOvercurrent.value = newValue
                        newValue.toFloatOrNull()?.let {
                            // The copy is built from the loadData passed to this composition, so
                            // the result keeps every other field as the caller last supplied it.
                            onLoadDataChange(loadData.copy(protectionOvercurrent = it))
                        }
                    },
                    unit = "A",
                    help = ParameterHelp.PROTECTION_OVERCURRENT,
                    language = language,
                    modifier = Modifier.weight(1f)
                )

                // Like Low Delay, this is an Int delay in milliseconds with a number keyboard. It
                // is also left untouched by the recommended-values button.
                ModernLoadInputField(
                    label = if (language == "en") "Current Delay" else "过流延时",
                    value = protectionOvercurrentDelay.value,
                    onValueChange = { newValue ->
                        protectionOvercurrentDelay.value = newValue
                        newValue.toIntOrNull()?.let {
                            // toIntOrNull rejects values outside the Int range as well as
                            // decimals, so a very long digit string shows in the field but never
                            // reaches loadData.
                            onLoadDataChange(loadData.copy(protectionOvercurrentDelay = it))
                        }
                    },
                    unit = "MS",
                    help = ParameterHelp.PROTECTION_OVERCURRENT_DELAY,
                    keyboardType = KeyboardType.Number,
                    language = language,
                    modifier = Modifier.weight(1f)
                )
            }

            // 过热保护参数行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The temperature threshold is parsed as an Int. Typing "65.5" keeps that text on
                // screen, but toIntOrNull returns null, so loadData keeps the previous
                // protectionOverheat until a whole number is entered.
                ModernLoadInputField(
                    label = if (language == "en") "Overheat" else "过热阈值",
                    value = protectionOverheat.value,
                    onValueChange = { newValue ->
                        protectionOverheat.value = newValue
                        newValue.toIntOrNull()?.let {
                            // When the recommended button fills this field, the Int default's
                            // toString() has no decimal point, so the text it writes always
                            // re-parses here cleanly.
                            onLoadDataChange(loadData.copy(protectionOverheat = it))
                        }
                    },
                    unit = "°C",
                    help = ParameterHelp.PROTECTION_OVERHEAT,
                    keyboardType = KeyboardType.Number,
                    language = language,
                    modifier = Modifier.weight(1f)
                )

                // Recovery temperature follows the same Int parsing as Overheat. Nothing here
                // checks how it relates to the overheat threshold; each value is stored on its
                // own.
                ModernLoadInputField(
                    label = if (language == "en") "Heat Recover" else "过热恢复",
                    value = protectionOverheatRecovery.value,
                    onValueChange = { newValue ->
                        protectionOverheatRecovery.value = newValue
                        newValue.toIntOrNull()?.let {
                            // This is the last field; every field in the file ends in this same
                            // pattern of a single-property copy handed to onLoadDataChange.
                            onLoadDataChange(loadData.copy(protectionOverheatRecovery = it))
                        }
                    },
                    unit = "°C",
                    help = ParameterHelp.PROTECTION_OVERHEAT_RECOVERY,
                    keyboardType = KeyboardType.Number,
                    language = language,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
