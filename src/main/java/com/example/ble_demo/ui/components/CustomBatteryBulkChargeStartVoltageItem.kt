/*
 * Builds the lazy-list item that edits the bulk charge start voltage, in volts, of the
 * BatteryConfig held in configState. The field's text is the stored Float, and each edit that
 * parses replaces the whole config with a copy, which recomposes the field.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ble_demo.model.BatteryConfig

                internal fun CustomBatteryBulkChargeStartVoltageItem(
                    language: String,
                    configState: MutableState<BatteryConfig>
                ): @Composable LazyItemScope.() -> Unit = {
                        ParameterInputField(
                            label = StringResources.getString("bulkChargeStartVoltage", language),
                            value = configState.value.bulkChargeStartVoltage.toString(),
                            onValueChange = remember<(String) -> Unit> {
                                { newValue ->
                                    newValue.toFloatOrNull()?.let {
                                        // Text that toFloatOrNull rejects, such as "" or "13.x",
                                        // leaves the config unchanged, while "13" is stored as
                                        // 13.0 and shown back as "13.0".
                                        configState.value = configState.value.copy(bulkChargeStartVoltage = it)
                                    }
                                }
                            },
                            unit = "V",
                            hint = ParameterHelp.BULK_CHARGE_START_VOLTAGE,
                            language = language
                        )
                }
