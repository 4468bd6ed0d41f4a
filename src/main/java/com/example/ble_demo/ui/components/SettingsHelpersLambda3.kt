package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Same sample SettingsTab as SettingsHelpersLambda2. Callbacks ignore their input, so toggles and
 * sent commands have no effect here.
 */
internal object SettingsHelpersLambda3 {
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
