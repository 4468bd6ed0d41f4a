/*
 * Shows a full-screen scrolling page with the app's page background brush, 16dp padding and 16dp
 * spacing. The page holds the one item built by BatteryParamsSectionSampleItem, and its lambda is
 * created once and exposed as a static field.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ui.theme.appPageBackgroundBrush

internal object BatteryParamsSectionSample {
    @JvmField
    val content: @Composable () -> Unit = {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(appPageBackgroundBrush).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The lambda is passed straight in, so the column has exactly one entry, and spacedBy
            // adds no gap because it only spaces between items.
            item(content = BatteryParamsSectionSampleItem.content)
        }
    }
}
