/*
 * Builds the lazy-list item that edits the precharge threshold current, in amperes, of the
 * BatteryConfig held in configState. Unlike the voltage items, its hint is a localized string
 * fetched with the same language as its label.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ble_demo.model.BatteryConfig

                internal fun CustomBatteryPrechargeThresholdCurrentItem(
                    language: String,
                    configState: MutableState<BatteryConfig>
                ): @Composable LazyItemScope.() -> Unit = {
                        ParameterInputField(
                            label = StringResources.getString("prechargeThresholdCurrent", language),
                            value = configState.value.prechargeThresholdCurrent.toString(),
                            onValueChange = remember<(String) -> Unit> {
                                { newValue ->
                                    newValue.toFloatOrNull()?.let {
                                        // Parsed values are clamped to 0.05..10.0 before they are
                                        // stored: "12" stores 10.0, "0" stores 0.05 and "2.5"
                                        // stores 2.5, while text that does not parse leaves the
                                        // config unchanged.
                                        configState.value = configState.value.copy(
                                            prechargeThresholdCurrent = it.coerceIn(0.05f, 10.0f)
                                        )
                                    }
                                }
                            },
                            unit = "A",
                            hint = StringResources.getString("prechargeThresholdCurrentHint", language),
                            language = language
                        )
                }
