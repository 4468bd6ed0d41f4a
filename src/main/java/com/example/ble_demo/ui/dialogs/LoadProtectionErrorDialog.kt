/*
 * Warns that load protection has tripped, showing the protection type's localized name and
 * description and its solution text, with retry and cancel buttons. The dialog holds no state and
 * sends nothing itself. Retry only calls onRecover, while cancel and tapping outside both call
 * onDismiss. Closing the dialog after a retry is therefore up to the caller.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.localizedLoadProtectionDescription
import com.example.ble_demo.ui.components.localizedLoadProtectionName

/**
 * 负载保护错误对话框：显示保护类型、说明和解决方案；onRecover 由调用方发送 LOAD_ON
 */
@Composable
fun LoadProtectionErrorDialog(
    protectionType: LoadProtectionType,
    onDismiss: () -> Unit,
    onRecover: () -> Unit,
    language: String = "zh"
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
        title = { Text(StringResources.getString("loadProtectionTriggered", language)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label and the localized name are joined with a single space.
                Text(StringResources.getString("protectionType", language) + " " + localizedLoadProtectionName(protectionType, language))
                Text(localizedLoadProtectionDescription(protectionType, language))
                // The solution text is read straight from the enum value, not through a helper
                // that takes the language like the two lines above.
                Text(StringResources.getString("solution", language) + " " + protectionType.solution)
            }
        },
        confirmButton = {
            Button(onClick = onRecover) { Text(StringResources.getString("retryTurnOn", language)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(StringResources.getString("cancel", language)) }
        }
    )
}
