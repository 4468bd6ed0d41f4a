package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ble_demo.model.BatteryConfig

                /**
                 * Returns the body of a lazy-list item. The field's text always reflects
                 * configState, so rejected input never stays on screen.
                 */
                internal fun CustomBatteryFastReturnVoltageItem(
                    language: String,
                    configState: MutableState<BatteryConfig>
                ): @Composable LazyItemScope.() -> Unit = {
                        ParameterInputField(
                            label = StringResources.getString("fastReturnVoltage", language),
                            value = configState.value.fastReturnVoltage.toString(),
                            onValueChange = remember<(String) -> Unit> {
                                { newValue ->
                                    newValue.toFloatOrNull()?.let {
                                        // The remembered callback reads configState.value when
                                        // it runs, so each edit copies the latest config rather
                                        // than the one seen at first composition.
                                        configState.value = configState.value.copy(fastReturnVoltage = it)
                                    }
                                }
                            },
                            unit = "V",
                            hint = ParameterHelp.FAST_RETURN_VOLTAGE,
                            language = language
                        )
                }
