/*
 * Serves as the root screen: it gets a BluetoothViewModel, asks for any missing permissions and
 * for Bluetooth to be switched on through launchers the caller passes in, then shows the content
 * inside a Scaffold.
 */
package com.example.ble_demo.ui.app

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ble_demo.BluetoothViewModel

//─────────────────────────────────────────────
//  主应用入口
//─────────────────────────────────────────────
@Composable
fun BluetoothDebuggerApp(
    requestBluetoothPermissions: (Array<String>) -> Unit,
    enableBluetoothLauncher: (Intent) -> Unit
) {
    // viewModel() keeps this instance across recomposition and configuration changes.
    val viewModel: BluetoothViewModel = viewModel()

    // Keyed on Unit, so these checks run once when the screen first appears, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!viewModel.hasRequiredPermissions()) {
            requestBluetoothPermissions(viewModel.getRequiredPermissions())
        }

        if (!viewModel.isBluetoothEnabled()) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enableBluetoothLauncher(enableBtIntent)
        }
    }

    Scaffold(topBar = {}) { paddingValues ->
        BluetoothDebuggerContent(viewModel, Modifier.fillMaxSize())
    }
}
