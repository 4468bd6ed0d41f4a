package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Identical to SettingsHelpersLambda2 and 3. The object holds one lambda instance, built once and
 * reused on every call.
 */
internal object SettingsHelpersLambda4 {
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
