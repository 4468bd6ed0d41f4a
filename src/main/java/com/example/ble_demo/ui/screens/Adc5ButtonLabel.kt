/*
 * Renders the content of a row-based ADC5 read button: while the shared loading flag is true it
 * shows a small spinner and a gap before a localized "reading" label, otherwise only the localized
 * "readAdc5Btn" label.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ui.components.StringResources

@Composable
private fun RowScope.Adc5ButtonLabel(
    language: String,
    adc5Loading: MutableState<Boolean>
) {
    // Reading adc5Loading.value here subscribes this composable to that state, so flipping it
    // elsewhere recomposes the label.
    if (adc5Loading.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    val label = if (adc5Loading.value) "reading" else "readAdc5Btn"
    Text(StringResources.getString(label, language))
}
