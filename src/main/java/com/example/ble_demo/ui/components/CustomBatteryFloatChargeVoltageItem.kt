/*
 * Builds the lazy-list item that edits the float charge voltage, in volts, of the BatteryConfig
 * held in configState. No keyboardType argument is passed, so ParameterInputField uses its own
 * default for that parameter.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ble_demo.model.BatteryConfig

                /**
                 * The onValueChange lambda is remembered with no keys, so it is built once per
                 * composition of the item and keeps the configState passed at that time. The same
                 * state object must be passed for as long as the item stays composed.
                 */
                internal fun CustomBatteryFloatChargeVoltageItem(
                    language: String,
                    configState: MutableState<BatteryConfig>
                ): @Composable LazyItemScope.() -> Unit = {
                        ParameterInputField(
                            label = StringResources.getString("floatChargeVoltage", language),
                            value = configState.value.floatChargeVoltage.toString(),
                            onValueChange = remember<(String) -> Unit> {
                                { newValue ->
                                    newValue.toFloatOrNull()?.let {
                                        // copy keeps every other field of the config as it was.
                                        configState.value = configState.value.copy(floatChargeVoltage = it)
                                    }
                                }
                            },
                            unit = "V",
                            hint = ParameterHelp.FLOAT_CHARGE_VOLTAGE,
                            language = language
                        )
                }
