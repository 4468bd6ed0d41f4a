/*
 * Hosts the Compose UI and hands it two callbacks, one requesting runtime Bluetooth permissions
 * and one launching an intent for a result. Both launchers are registered as fields, so results
 * return here rather than to the UI.
 */
package com.example.ble_demo

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.example.ble_demo.ui.app.BluetoothDebuggerApp
import com.example.ble_demo.ui.theme.Ble_demoTheme

class MainActivity : ComponentActivity() {
    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val requestBluetoothPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (!allGranted) {
            // The result is only logged: denied permission names on partial refusal, otherwise a
            // single confirmation.
            val deniedPermissions = permissions.filter { !it.value }.keys
            Log.d("MainActivity", "权限被拒绝: $deniedPermissions")
        } else {
            Log.d("MainActivity", "所有权限已授予")
        }
    }

    /**
     * The result of the launched intent is ignored.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Ble_demoTheme {
                // The lambdas keep the launchers inside the activity, so the composable sees only
                // plain functions.
                BluetoothDebuggerApp(
                    requestBluetoothPermissions = { permissions ->
                        requestBluetoothPermissions.launch(permissions)
                    },
                    enableBluetoothLauncher = { intent ->
                        enableBluetoothLauncher.launch(intent)
                    }
                )
            }
        }
    }
}
