/*
 * Shows a debug card whose button asks the Bluetooth view model to read the XY10 calibration and
 * displays the returned text below it. Two remembered states drive it: a loading flag, set before
 * the request and cleared in the callback, that disables the button meanwhile, and a result string
 * the callback fills. The state objects themselves, not their values, go to the label and result
 * composables.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

@Composable
fun LazyItemScope.CalXyItem(
    language: String,
    bluetoothViewModel: BluetoothViewModel
) {
    // 校准XY10相关状态
    val calXyResult = remember { mutableStateOf("") }
    // remember keeps both states across recompositions, but they start over when this lazy item
    // leaves composition.
    val calXyLoading = remember { mutableStateOf(false) }
    
    // 校准XY10工具
    DebugCard(
        title = StringResources.getString("readCalXy10Title", language),
        icon = Icons.Default.GridOn,
        iconColor = Color(0xFF00897B),
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = {
                        calXyLoading.value = true
                        bluetoothViewModel.readCalXy10 { result ->
                            calXyResult.value = result
                            // Loading is cleared only here, so the button stays disabled until
                            // readCalXy10 invokes this callback.
                            calXyLoading.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !calXyLoading.value
                ) {
                    CalXyButtonLabel(language, calXyLoading)
                }
                
                // A read that returns an empty string leaves the card hidden, the same as before
                // any read.
                if (calXyResult.value.isNotEmpty()) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFF5F5F5)
                        )
                    ) {
                        CalXyResultCard(language, calXyResult)
                    }
                }
            }
        }
    )
}
