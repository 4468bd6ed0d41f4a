/*
 * Picks a string key, an icon and a color from alertType, then shows them in a dialog along with
 * the caller's title and message. The match ignores case, so "warning" and "Warning" both take the
 * warning branch, and any value not listed falls to the general branch. Both an outside dismissal
 * and the confirm button call onDismiss, so the caller decides when the dialog goes away.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.example.ble_demo.ui.components.StringResources

/**
 * 控制器 ALERT 消息弹窗，图标与颜色随告警类型（INFO/WARNING/ERROR/SUCCESS/其他）变化。
 */
@Composable
fun AlertMessageDialog(
    alertType: String,
    title: String,
    message: String,
    onDismiss: () -> Unit,
    language: String = "zh"
) {
    // Kotlin's uppercase() does not depend on locale, so the match does not change with the
    // device's language.
    val (typeKey, icon, color) = when (alertType.uppercase()) {
        "INFO" -> Triple("alertTypeInfo", Icons.Default.Info, Color(0xFF2196F3))
        "WARNING" -> Triple("alertTypeWarning", Icons.Default.Warning, Color(0xFFFF9800))
        "ERROR" -> Triple("alertTypeError", Icons.Default.Error, Color(0xFFD32F2F))
        "SUCCESS" -> Triple("alertTypeSuccess", Icons.Default.CheckCircle, Color(0xFF4CAF50))
        else -> Triple("alertTypeGeneral", Icons.Default.Info, Color(0xFF607D8B))
    }
    // The title is shown as given, without a StringResources lookup, and is tinted with the type's
    // color, as is the icon.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(icon, contentDescription = null, tint = color) },
        title = { Text(title, fontWeight = FontWeight.Bold, color = color) },
        text = {
            Column {
                // Each label is joined to its value with no separator, so any colon or space must
                // already be part of the alertCategory and alertDetails strings.
                Text(StringResources.getString("alertCategory", language) + StringResources.getString(typeKey, language))
                Text(StringResources.getString("alertDetails", language) + message)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(StringResources.getString("confirm", language)) }
        }
    )
}
