package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState

/**
 * Card for the PWM scan. The view model and both states are passed unchanged to
 * PwmScanCardContent, which DebugCard shows as its body under the green accent.
 */
internal class DebugPageItemPwmScan(
    private val bluetoothViewModel: BluetoothViewModel,
    private val connectionState: androidx.compose.runtime.State<ConnectionState>,
    private val pwmScanState: androidx.compose.runtime.State<PwmScanState>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        DebugCard(
            title = "PWM 扫描",
            icon = Icons.Default.Search,
            accent = Color(0xFF4CAF50),
            content = {
                PwmScanCardContent(
                    bluetoothViewModel = bluetoothViewModel,
                    connectionState = connectionState,
                    pwmScanState = pwmScanState
                )
            }
        )
        return
    }
}
