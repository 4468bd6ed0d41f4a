package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Renders SettingsTab with sample controller and Bluetooth data in "zh". Every callback is a
 * no-op, so interactions change nothing.
 */
internal object SettingsHelpersLambda2 {
    @JvmField
    val lambda1: @Composable () -> Unit = {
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
