/*
 * Shows the CalXy result inside a ColumnScope, formatted for the given language and drawn in
 * monospace with 12 dp padding.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.CalXyResultCard(language: String, calXyResult: MutableState<String>) {
    // calXyResult.value is read on each composition, so a write by the caller redraws the text. An
    // empty value still goes to the formatter.
    val formattedResult = formatCalXy10Result(calXyResult.value, language)
    Text(
        text = formattedResult,
        modifier = Modifier.padding(12.dp),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodyMedium
    )
}
