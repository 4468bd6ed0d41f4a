/*
 * Builds the lazy-list item that edits the full charge voltage, in volts, of the BatteryConfig
 * held in configState. Edits that parse are written back as a copied config, and that state write
 * is what makes the field show the new value.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ble_demo.model.BatteryConfig

                /**
                 * Returns the body of a lazy-list item. The displayed value always comes from
                 * configState, never from the raw typed text.
                 */
                internal fun CustomBatteryFullChargeVoltageItem(
                    language: String,
                    configState: MutableState<BatteryConfig>
                ): @Composable LazyItemScope.() -> Unit = {
                        ParameterInputField(
                            label = StringResources.getString("fullChargeVoltage", language),
                            value = configState.value.fullChargeVoltage.toString(),
                            onValueChange = remember<(String) -> Unit> {
                                { newValue ->
                                    newValue.toFloatOrNull()?.let {
                                        // A parse failure, including an empty field, drops the
                                        // edit, so the config keeps its old voltage. "14.40" is
                                        // stored as 14.4 and shown as "14.4".
                                        configState.value = configState.value.copy(fullChargeVoltage = it)
                                    }
                                }
                            },
                            unit = "V",
                            hint = ParameterHelp.FULL_CHARGE_VOLTAGE,
                            language = language
                        )
                }
