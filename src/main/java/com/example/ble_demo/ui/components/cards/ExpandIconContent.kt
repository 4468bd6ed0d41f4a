/*
 * Draws the chevron for a collapsible card from a shared expanded flag that it reads but never
 * changes.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun ExpandIconContent(
  isExpanded: MutableState<Boolean>
) {
  // The icon and its content description switch together on the same flag value.
  Icon(
    if (isExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
    if (isExpanded.value) "折叠" else "展开",
    tint = Color(0xFF757575),
  )
}
