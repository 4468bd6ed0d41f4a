/*
 * Shows the system settings dialog: one radio row for each entry from
 * StringResources.getLanguages(), then buttons that open the debug and system info screens. The
 * caller controls the language choice. Tapping a row only reports its code through
 * onLanguageChange, and the check moves once currentLanguage changes. The debug and info buttons
 * call their callbacks without dismissing the dialog, so closing it is left to the caller. All of
 * the dialog's own text uses currentLanguage, so it redraws in the new language right after a
 * switch.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.ble_demo.ui.components.StringResources

/**
 * 系统设置弹窗：语言选择、进入调试页、进入系统信息页。
 */
@Composable
fun SystemSettingsDialog(
    currentLanguage: String,
    onLanguageChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onOpenDebug: () -> Unit,
    onOpenSystemInfo: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(StringResources.getString("systemSettings", currentLanguage), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(StringResources.getString("language", currentLanguage), fontWeight = FontWeight.Medium)
                // Each entry is destructured as (code, name); the code is compared with
                // currentLanguage, and the name is shown as given, without localization.
                StringResources.getLanguages().forEach { (code, name) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(selected = code == currentLanguage, onClick = { onLanguageChange(code) }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null because the whole row is selectable, which makes the row
                        // one touch target that also covers the radio.
                        RadioButton(selected = code == currentLanguage, onClick = null)
                        Text(name)
                    }
                }
                HorizontalDivider()
                // The icon and text sit side by side in the TextButton's row content.
                TextButton(onClick = onOpenDebug) {
                    Icon(Icons.Default.BugReport, contentDescription = null)
                    Text(StringResources.getString("debug", currentLanguage))
                }
                TextButton(onClick = onOpenSystemInfo) {
                    Icon(Icons.Default.Info, contentDescription = null)
                    Text(StringResources.getString("systemInfo", currentLanguage))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(StringResources.getString("close", currentLanguage)) }
        }
    )
}
