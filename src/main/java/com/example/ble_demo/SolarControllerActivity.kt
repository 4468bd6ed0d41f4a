/*
 * Hosts the solar controller Compose UI and connects it to Android system dialogs. Two
 * activity-scoped view models go to SolarControllerApp, and the UI asks for runtime permissions or
 * Bluetooth enabling through callbacks that fire the launchers held as fields.
 */
package com.example.ble_demo

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.example.ble_demo.ui.app.SolarControllerApp
import com.example.ble_demo.ui.theme.SolarControllerTheme

class SolarControllerActivity : ComponentActivity() {
    /**
     * The viewModels delegate creates each model lazily on first access and keeps it across
     * configuration changes such as rotation.
     */
    val viewModel: SolarControllerViewModel by viewModels()
    val bluetoothViewModel: BluetoothViewModel by viewModels()
    
    val requestBluetoothPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissions.values.all { it }
    }
    
    /**
     * Both launchers are created as property initializers because registration must happen before
     * the activity reaches the started state; registering later throws an exception.
     */
    val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            SolarControllerTheme {
                SolarControllerApp(
                    solarViewModel = viewModel,
                    bluetoothViewModel = bluetoothViewModel,
                    onRequestPermissions = { permissions ->
                        requestBluetoothPermissions.launch(permissions)
                    },
                    onEnableBluetooth = {
                        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        enableBluetoothLauncher.launch(enableBtIntent)
                    }
                )
            }
        }
    }
}
