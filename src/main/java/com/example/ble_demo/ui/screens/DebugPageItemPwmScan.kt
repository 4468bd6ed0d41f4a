/*
 * Renders a debug card for a PWM scan. A button starts the scan through the view model, and the
 * card lists the scan status, the best PWM found and each sample as the scan state changes. The
 * class only wraps the shared DebugCard and hands the body to a private composable, which reads
 * the scan state once per composition.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.ui.components.StringResources

internal class DebugPageItemPwmScan(
    private val bluetoothViewModel: BluetoothViewModel,
    private val connectionState: State<ConnectionState>,
    private val pwmScanState: State<PwmScanState>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        DebugCard(
            title = "PWM 扫描",
            icon = Icons.Default.Search,
            iconColor = Color(0xFF4CAF50),
            content = {
                PwmScanCardContent(
                    bluetoothViewModel = bluetoothViewModel,
                    connectionState = connectionState,
                    pwmScanState = pwmScanState
                )
            }
        )
    }
}

/** Start button (enabled while connected and idle), scan status, best PWM and the samples. */
@Composable
private fun PwmScanCardContent(
    bluetoothViewModel: BluetoothViewModel,
    connectionState: State<ConnectionState>,
    pwmScanState: State<PwmScanState>
) {
    // Reading the state once means the button, status, best value and samples in one composition
    // all come from the same PwmScanState.
    val scan = pwmScanState.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button needs a connection and is off while scan.isRunning, so this card cannot start
        // a second scan before the running one finishes.
        Button(
            onClick = { bluetoothViewModel.triggerPwmScan() },
            modifier = Modifier.fillMaxWidth(),
            enabled = connectionState.value == ConnectionState.CONNECTED && !scan.isRunning
        ) {
            Text(StringResources.getString("pwmScanStart"))
        }
        // Rows appear only when there is something to show: the status row only for a non-empty
        // message, and the best row only when bestPwm is set, so 35 is shown as "35%".
        if (scan.statusMessage.isNotEmpty()) DebugInfoRow(StringResources.getString("status"), scan.statusMessage)
        scan.bestPwm?.let { DebugInfoRow(StringResources.getString("pwmScanBest"), "$it%") }
        // Each sample gets one row in list order, and an empty list adds no rows.
        scan.samples.forEach { PwmScanSampleRow(it) }
    }
}
