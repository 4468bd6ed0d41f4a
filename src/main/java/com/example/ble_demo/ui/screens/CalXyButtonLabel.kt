/*
 * Draws the label for the CalXy10 read button inside a RowScope: a small spinner and gap while the
 * caller's loading flag is true, then localized text.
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
fun RowScope.CalXyButtonLabel(language: String, calXyLoading: MutableState<Boolean>) {
    if (calXyLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
    }
    // The key follows the caller-owned MutableState, so a write to calXyLoading.value anywhere
    // recomposes this label.
    val textKey = if (calXyLoading.value) "reading" else "readCalXy10Btn"
    Text(StringResources.getString(textKey, language))
}
