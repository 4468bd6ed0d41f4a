/*
 * Renders a card with a localized bold heading and a two-by-two grid of buttons, each sending one
 * fixed query command string through the supplied callback. The language string selects the
 * heading and the button contents, and isConnected enables or disables all four buttons together,
 * so no command can be sent while disconnected.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ui.components.StringResources

/**
 * Solar controller tab item
 */
internal class SolarControllerTabItem(
    private val language: String,
    private val isConnected: Boolean,
    private val onSendCommand: (String) -> Unit
): TabItem {

    /**
     * Every value used here is a constructor val, so the text, enabled state and callback stay
     * fixed for this instance, and showing a new connection state or language needs a new
     * SolarControllerTabItem.
     */
    @Composable
    override fun LazyItemScope.Content() {
        Card {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // Query Commands
                Text(
                    StringResources.getString("queryCommands", language),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                // 2x2 Grid: Real-time/Battery, Power/Status
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each button in a row takes weight(1f), so both split what remains after the
                    // 8dp gap equally; for example, a 308dp row gives each button 150dp.
                    Button(
                        onClick = { onSendCommand("QUERY_REALTIME") },
                        modifier = Modifier.weight(1f),
                        enabled = isConnected
                    ) {
                        realtimeButtonContent(language)
                    }

                    Button(
                        onClick = { onSendCommand("QUERY_BATTERY") },
                        modifier = Modifier.weight(1f),
                        enabled = isConnected
                    ) {
                        batteryButtonContent(language)
                    }
                }

                // This vertical 8dp gap matches the 8dp horizontal spacing inside the rows, so the
                // grid's spacing is even in both directions.
                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = { onSendCommand("QUERY_POWER") },
                        modifier = Modifier.weight(1f),
                        enabled = isConnected
                    ) {
                        powerButtonContent(language)
                    }

                    // The command strings are passed to onSendCommand exactly as written, so the
                    // receiving code must recognize these exact values.
                    Button(
                        onClick = { onSendCommand("QUERY_STATUS") },
                        modifier = Modifier.weight(1f),
                        enabled = isConnected
                    ) {
                        statusButtonContent(language)
                    }
                }
            }
        }
    }
}
