package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Renders SettingsTab with sample controller and Bluetooth data in "zh". Every callback is a
 * no-op and ignores its input, so toggles and sent commands change nothing. The object holds one
 * lambda instance, built once and reused on every call.
 */
internal object SettingsTabSample {
    @JvmField
    val content: @Composable () -> Unit = {
        SettingsTab(
            controllerData = SampleData.sampleControllerData(),
            bluetoothData = SampleData.sampleBluetoothData(),
            language = "zh",
            onBatteryDataChange = {},
            onLoadDataChange = {},
            onUsbDataChange = {},
            onSendCommand = {},
            modifier = Modifier.fillMaxSize(),
        )
    }
}
