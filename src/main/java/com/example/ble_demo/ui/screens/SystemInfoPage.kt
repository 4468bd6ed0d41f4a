/*
 * Shows a full-screen system information page for the connected device: a top bar with a back
 * arrow, a device info card, and a factory reset button. On entering the page it asks for version
 * data through onRequestVersion. Factory reset is a two-step flow: the button in
 * FactoryResetSection only sets showFactoryResetConfirm. The confirmation dialog then decides
 * whether onFactoryReset is called. All visible text comes from StringResources keyed by the
 * language argument.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.cards.SystemInfoCard
import com.example.ble_demo.utils.ProductCapabilities

/**
 * 系统信息页面
 * 显示设备信息，以及恢复出厂设置功能
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SystemInfoPage(
    deviceInfo: DeviceInfo,
    productCapabilities: ProductCapabilities,
    language: String,
    onDismiss: () -> Unit,
    onRequestVersion: () -> Unit,
    onFactoryReset: () -> Unit
) {
    // Controls whether the confirmation dialog is shown. remember keeps it across recompositions
    // but not across configuration changes, so a rotation closes an open dialog. The back gesture,
    // Cancel and Confirm all reset it to false.
    var showFactoryResetConfirm by remember { mutableStateOf(false) }

    // 页面加载时请求版本信息
    LaunchedEffect(Unit) {
        // The Unit key makes this effect run once when the page enters composition, not on every
        // recomposition. If the page is removed and shown again, the version request is sent
        // again.
        onRequestVersion()
    }

    // systemBarsPadding keeps the content out from under the status and navigation bars, while the
    // light gray color fills the rest of the screen.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        color = Color(0xFFF5F5F5)
    ) {
        Column {
            // The bar uses the theme's primary color. The back icon hands control to the caller
            // through onDismiss; the page holds no navigation state of its own.
            TopAppBar(
                title = {
                    Text(
                        text = StringResources.getString("systemInfo", language),
                        style = MaterialTheme.typography.titleLarge
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            )

            // Holds two items spaced 16dp apart inside a 16dp outer padding. The info card is
            // first and the reset section follows below it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // 设备信息区域
                item {
                    SystemInfoCard(
                        deviceInfo = deviceInfo,
                        productCapabilities = productCapabilities,
                        language = language
                    )
                }

                // 恢复出厂设置按钮
                item {
                    // Passes a lambda that only raises the flag, so a stray tap never resets the
                    // device directly.
                    FactoryResetSection(
                        onFactoryResetClick = { showFactoryResetConfirm = true },
                        language = language
                    )
                }
            }
        }
    }

    // 恢复出厂设置确认对话框
    if (showFactoryResetConfirm) {
        // Placed after the Surface so it appears as a separate dialog window above the page. Only
        // the confirm button calls onFactoryReset, and it clears the flag first so the dialog
        // closes on the next recomposition.
        AlertDialog(
            onDismissRequest = { showFactoryResetConfirm = false },
            title = { Text(StringResources.getString("factoryResetTitle", language)) },
            text = { Text(StringResources.getString("factoryResetMessage", language)) },
            confirmButton = {
                Button(
                    onClick = {
                        showFactoryResetConfirm = false
                        onFactoryReset()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // The error color on this button marks the confirming action as destructive.
                    Text(StringResources.getString("confirm", language))
                }
            },
            dismissButton = {
                TextButton(onClick = { showFactoryResetConfirm = false }) {
                    Text(StringResources.getString("cancel", language))
                }
            }
        )
    }
}

/** The red factory-reset button; it only opens the confirmation dialog above. */
@Composable
private fun FactoryResetSection(onFactoryResetClick: () -> Unit, language: String) {
    Button(
        onClick = onFactoryResetClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    ) {
        // The contentDescription is null because the Text beside the icon already labels the
        // button for accessibility.
        Icon(Icons.Default.RestartAlt, contentDescription = null)
        // Puts an 8dp gap between the icon and the label.
        Spacer(Modifier.width(8.dp))
        Text(StringResources.getString("factoryResetAction", language))
    }
}
