/*
 * Builds the lazy-list item that edits the absorption duration, in minutes, of the BatteryConfig
 * held in configState, using ParameterInputField with a number keyboard. Typed text goes to
 * onValueChange and is parsed as a whole number. A parsed value is written back as a copied
 * config, and that state write recomposes the field with the new value.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

import com.example.ble_demo.model.BatteryConfig

                /**
                 * Returns the body of a lazy-list item. The field's text is always read back from
                 * configState, so it only ever shows a stored duration.
                 */
                internal fun CustomBatteryAbsorptionDurationItem(
                    language: String,
                    configState: MutableState<BatteryConfig>
                ): @Composable LazyItemScope.() -> Unit = {
                        ParameterInputField(
                            label = StringResources.getString("absorptionDuration", language),
                            value = configState.value.absorptionDuration.toString(),
                            onValueChange = remember<(String) -> Unit> {
                                { newValue ->
                                    newValue.toIntOrNull()?.let {
                                        // Only whole numbers get through: "45" stores 45, while
                                        // "", "4.5" or "45a" give null and the edit is dropped. No
                                        // range check is applied here, so "-5" stores -5.
                                        configState.value = configState.value.copy(absorptionDuration = it)
                                    }
                                }
                            },
                            unit = "MIN",
                            hint = ParameterHelp.FAST_CHARGE_DURATION,
                            keyboardType = KeyboardType.Number,
                            language = language
                        )
                }
