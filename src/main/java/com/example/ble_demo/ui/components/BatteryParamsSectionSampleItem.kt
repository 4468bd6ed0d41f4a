/*
 * Feeds BatteryParamsSection sample controller and Bluetooth data, the AUTO, V12 and V24 voltages,
 * 0, empty callbacks and "zh", so interactions change nothing.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.model.SystemVoltage

internal object BatteryParamsSectionSampleItem {
    /**
     * The LazyItemScope receiver lets item() take this lambda directly.
     */
    @JvmField
    val content: @Composable LazyItemScope.() -> Unit = {
        BatteryParamsSection(
            SampleData.sampleControllerData(),
            SampleData.sampleBluetoothData(),
            listOf(
                SystemVoltage.AUTO,
                SystemVoltage.V12,
                SystemVoltage.V24,
            ),
            0,
            {},
            {},
            {},
            "zh",
        )
    }
}
