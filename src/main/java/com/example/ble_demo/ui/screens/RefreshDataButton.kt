/*
 * Renders a full-width button that calls refreshData on the Bluetooth view model on each click.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ble_demo.BluetoothViewModel

// 刷新数据按钮
@Composable
fun LazyItemScope.RefreshDataButton(bluetoothViewModel: BluetoothViewModel) {
    Button(
        onClick = { bluetoothViewModel.refreshData() },
        modifier = Modifier.fillMaxWidth()
    ) {
        // The label is fixed text and does not follow the language setting.
        Text("应用调试")
    }
}
