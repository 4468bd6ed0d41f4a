/*
 * Reads ADC5 on demand and shows the result inside a DebugCard. Two remembered local states drive
 * the card: a result string and a loading flag. A button click sets the flag and calls
 * bluetoothViewModel.readAdc5. That call's callback stores the response and clears the flag. While
 * loading, the button is disabled and shows a spinner with "reading" text. Once any result text
 * exists, it is formatted for the current language and shown in a grey card.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

@Composable
fun LazyItemScope.Adc5Item(
    language: String,
    bluetoothViewModel: BluetoothViewModel
) {
    // ADC5 local state
    var adc5Result by remember { mutableStateOf("") }
    // The flag is set before readAdc5 is called and cleared only inside its callback, so the
    // button stays disabled until that callback runs.
    var adc5Loading by remember { mutableStateOf(false) }

    DebugCard(
        title = StringResources.getString("readAdc5Title", language),
        icon = Icons.Default.Analytics,
        iconColor = Color(0xFF9C27B0)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // enabled = !adc5Loading stops a second read from starting while one is still pending;
            // both the label and the enabled state follow the same flag.
            Button(
                onClick = {
                    adc5Loading = true
                    bluetoothViewModel.readAdc5 { responseHex ->
                        adc5Result = responseHex
                        adc5Loading = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !adc5Loading
            ) {
                // The spinner and its 8 dp gap appear only while loading, and the text switches to
                // the "reading" string at the same time.
                if (adc5Loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    if (adc5Loading) StringResources.getString("reading", language)
                    else StringResources.getString("readAdc5Button", language)
                )
            }

            // The result starts as an empty string, so the card stays hidden until the first
            // response. A response that is itself empty also keeps it hidden.
            if (adc5Result.isNotEmpty()) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF5F5F5)
                    )
                ) {
                    // The raw response and the language go through formatAdc5Result on each
                    // recomposition. The output is drawn in monospace so columns of values line
                    // up.
                    val formattedResult = formatAdc5Result(adc5Result, language)
                    Text(
                        text = formattedResult,
                        modifier = Modifier.padding(12.dp),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
