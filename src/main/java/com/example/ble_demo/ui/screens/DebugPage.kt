/*
 * Builds a full-screen debug page in Jetpack Compose that reads state flows from two view models
 * and lays out a scrollable list of debug items, from Bluetooth connection and device readings
 * down to PWM, current threshold, frame length, ADC5 and calibration tools. Each flow is collected
 * with collectAsStateWithLifecycle, so the items recompose whenever the view models emit, and user
 * actions are sent back to the Bluetooth view model. DebugCard and DebugInfoRow give the items a
 * shared look: an icon-and-title header above free content, and label/value rows. The text helpers
 * at the end turn comma-separated "key=value" replies into multi-line text, and return the reply
 * unchanged when it starts with "ERR:" or parsing throws.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanSample
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.ui.components.StringResources

/**
 * 调试页面
 * 包含蓝牙连接、太阳能数据、PWM 调试等功能
 *
 * 使用 bluetoothViewModel 获取 BLE 相关状态和操作
 * 使用 solarViewModel 获取解析后的太阳能数据
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugPage(
    bluetoothViewModel: BluetoothViewModel,
    solarViewModel: SolarControllerViewModel,
    language: String,
    onDismiss: () -> Unit
) {
    // 蓝牙连接状态
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    // Each collected value below is a delegated State, so reading it inside this function makes
    // the page recompose when that flow emits.
    val autoSyncTimeOnConnect by bluetoothViewModel.autoSyncTimeOnConnect.collectAsStateWithLifecycle()
    val solarData by solarViewModel.controllerData.collectAsStateWithLifecycle()
    // Raw device data is kept beside the parsed controllerData because the fixed PWM, charge state
    // and threshold items read fields that only the raw object carries.
    val bluetoothRawSolarData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()
    val pwmScanState by bluetoothViewModel.pwmScanState.collectAsStateWithLifecycle()
    // The fixed PWM text field starts at "100". It is remembered without a key, so it survives
    // recomposition but is reset when the page leaves composition.
    val fixedPwmInput = remember { mutableStateOf("100") }

    // Keyed on both fields, so this runs only when the enabled flag or value changes. When the
    // device reports fixed PWM as enabled, the typed text is overwritten with the device value,
    // e.g. enabled with value 80 gives "80". When it is disabled, whatever the user typed is kept.
    LaunchedEffect(bluetoothRawSolarData.fixedPwmEnabled, bluetoothRawSolarData.fixedPwmValue) {
        if (bluetoothRawSolarData.fixedPwmEnabled) {
            fixedPwmInput.value = bluetoothRawSolarData.fixedPwmValue.toString()
        }
    }

    // systemBarsPadding keeps the page clear of the status and navigation bars, since the surface
    // fills the whole screen.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        color = Color(0xFFF5F5F5)
    ) {
        Column {
            // 顶部栏
            TopAppBar(
                title = { Text(StringResources.getString("debugMode", language)) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            )

            // Every debug section is its own lazy item, spaced 16dp apart, so off-screen sections
            // are not composed.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item { debugItemConnection(language,connectionState, bluetoothViewModel, autoSyncTimeOnConnect) }
                item { debugItemSolar(language,solarData, bluetoothRawSolarData) }
                // The call's result is invoked with the LazyItemScope receiver. Values are passed
                // as State from rememberUpdatedState, so the item always reads the latest
                // connection and scan state.
                item { DebugPageItemPwmScan(bluetoothViewModel, rememberUpdatedState(connectionState), rememberUpdatedState(pwmScanState))(this) }
                item { DebugPageItemFixedPwm(rememberUpdatedState(bluetoothRawSolarData), fixedPwmInput, bluetoothViewModel, rememberUpdatedState(connectionState))(this) }
                item { debugItemCalibration(bluetoothRawSolarData, language, bluetoothViewModel, connectionState) }
                item { DebugPageItemFrameLength(bluetoothViewModel,language)}
                item { Adc5Item(language,bluetoothViewModel) }
                item { CalXyItem(language,bluetoothViewModel) }
                item { RefreshDataButton(bluetoothViewModel) }

                // The trailing spacer leaves extra room below the last button at the end of the
                // scroll.
                item { Spacer(modifier = Modifier.height(16.dp)) }
            }
        }
    }
}

// ==================== 调试项 ====================

@Composable
private fun debugItemConnection(
    language: String,
    connectionState: ConnectionState,
    bluetoothViewModel: BluetoothViewModel,
    autoSyncTimeOnConnect: Boolean
) {
    // The when is used as an expression without an else branch, so it must cover all four states.
    // A new ConnectionState value would stop this from compiling until a title key is added.
    val titleKey = when (connectionState) {
        ConnectionState.CONNECTED -> "bluetoothConnected"
        ConnectionState.CONNECTING -> "bluetoothConnecting"
        ConnectionState.DISCONNECTING -> "bluetoothDisconnecting"
        ConnectionState.DISCONNECTED -> "bluetoothDisconnected"
    }
    DebugCard(title = StringResources.getString(titleKey, language), icon = Icons.Default.Bluetooth, iconColor = Color(0xFF2196F3)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(StringResources.getString("autoSyncOnConnect", language), modifier = Modifier.weight(1f))
            // The switch is controlled: it only moves when the view model's flow emits the new
            // value, not on the tap itself.
            Switch(checked = autoSyncTimeOnConnect, onCheckedChange = { bluetoothViewModel.setAutoSyncTimeOnConnect(it) })
        }
        Text(StringResources.getString("autoSyncOnConnectHint", language), style = MaterialTheme.typography.bodySmall, color = Color.Gray)
    }
}

@Composable
private fun debugItemSolar(language: String, solarData: SolarControllerData, bluetoothRawSolarData: BluetoothSolarData) {
    DebugCard(title = StringResources.getString("deviceData", language), icon = Icons.Default.WbSunny, iconColor = Color(0xFFFF9800)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Battery and panel figures come from the parsed controller model, while the PWM and
            // status rows below read the raw Bluetooth data.
            DebugInfoRow(StringResources.getString("batteryVoltage", language), "${solarData.battery.voltage} V")
            DebugInfoRow(StringResources.getString("solarPanel", language), "${solarData.solarPanel.voltage} V / ${solarData.solarPanel.power} W")
            // Duty is shown with a percent sign and the frequency in parentheses, e.g. pwmDuty 45
            // renders as "45% (" followed by the frequency and ")".
            DebugInfoRow(StringResources.getString("pwmDutyCycle", language), "${bluetoothRawSolarData.pwmDuty}% (${bluetoothRawSolarData.pwmFrequency})")
            DebugInfoRow(StringResources.getString("status", language), bluetoothRawSolarData.chargeState)
        }
    }
}

@Composable
private fun debugItemCalibration(
    bluetoothRawSolarData: BluetoothSolarData,
    language: String,
    bluetoothViewModel: BluetoothViewModel,
    connectionState: ConnectionState
) {
    // The info row below shows this live value on every recomposition.
    val thresholdMa = bluetoothRawSolarData.currentDisplayThresholdMilliAmps
    // remember has no key, so the input text is taken from the threshold only on first
    // composition. Later device updates change the displayed row but do not overwrite what the
    // user is editing.
    val thresholdInput = remember { mutableStateOf(thresholdMa.toString()) }
    DebugCard(title = StringResources.getString("currentDisplayThreshold", language), icon = Icons.Default.Speed, iconColor = Color(0xFF3F51B5)) {
        DebugInfoRow(StringResources.getString("currentDisplayThreshold", language), "$thresholdMa mA")
        DebugPageThresholdContent(language, thresholdInput, bluetoothViewModel, rememberUpdatedState(connectionState))
    }
}

// ==================== 通用组件 ====================

@Composable
fun DebugCard(
    title: String,
    icon: ImageVector,
    iconColor: Color,
    content: @Composable () -> Unit
) {
    // Full-width white card with 12dp corners and light elevation, shared by every debug item on
    // the page.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // 标题行
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 12.dp)
            ) {
                // 图标
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(iconColor.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is decorative because the title text sits beside it, so it has no
                    // content description. It is tinted with the same colour whose 10% alpha fills
                    // the box behind it.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = iconColor,
                        modifier = Modifier.size(18.dp)
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // 标题
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // 内容
            content()
        }
    }
}

@Composable
fun DebugInfoRow(label: String, value: String) {
    // Top alignment keeps the value level with the first line of a label that wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the label all width left over after the value. A long label wraps
        // instead of pushing the value off screen.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.Gray,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun PwmScanSampleRow(sample: PwmScanSample) {
    // The text is monospaced so the digits of successive scan samples line up in columns.
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F9FA))
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text("${sample.pwm}${formatPower(sample.batteryPower)}${formatPower(sample.solarPower)}", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            Text("${formatVoltage(sample.batteryVoltage)}${formatVoltage(sample.solarVoltage)}", style = MaterialTheme.typography.bodySmall, color = Color.Gray, fontFamily = FontFamily.Monospace)
        }
    }
}

// ==================== 格式化函数 ====================

private fun formatVoltage(value: Float): String = String.format("", value)
fun formatPower(value: Float): String = String.format("", value)
/**
 * Error replies beginning with "ERR:" are returned as-is. Any exception during parsing also falls
 * back to the raw string.
 */
fun formatAdc5Result(raw: String,language: String): String {
    if (raw.startsWith("ERR:")) return raw
    return try {
        // substringAfter returns the whole string when "DEBUG_ADC5," is missing, so a reply
        // without the prefix is still parsed.
        val body = raw
            .substringAfter("DEBUG_ADC5,")
            .trim()
            .trimEnd(*charArrayOf())

        // Pieces are split on commas and then on "=". associate keeps the last entry for a
        // duplicate key. For example "A=1,B" maps A to "1" and B to "?".
        val pairs = body.split(",")
            .associate { pair ->
                val kv = pair.split("=")
                // split always returns at least one element, so kv[0] is safe, while a piece
                // without "=" gets "?" as its value.
                kv[0].trim() to (kv.getOrNull(1)?.trim() ?: "?")
            }

        buildString {
            appendLine("${pairs[""] ?: "?"}")
            appendLine("${pairs[""] ?: "?"}")
            appendLine("${pairs[""] ?: "?"}")
            appendLine("${pairs[""] ?: "?"}")
            // The temperature line has no trailing newline, so the result does not end with an
            // empty line. A reply without TEMP shows "?".
            append("TEMP(温度       PB0 ) = ${pairs["TEMP"] ?: "?"}")
        }
    } catch (ex: Exception) {
        // Any exception during parsing makes the reply shown unchanged rather than failing the
        // screen.
        raw
    }
}

/** 解析 CalXy10 结果并格式化展示 */
fun formatCalXy10Result(raw: String, language: String): String {
    // Uses the same error pass-through and comma/"=" parsing as formatAdc5Result. A piece without
    // "=" maps to "?", and duplicate keys keep the last value.
    if (raw.startsWith("ERR:")) return raw
    return try {
        val body = raw
            .substringAfter("")
            .trim()
            .trimEnd(*charArrayOf())

        val p = body.split(",")
            .associate { pair ->
                val kv = pair.split("=")
                kv[0].trim() to (kv.getOrNull(1)?.trim() ?: "?")
            }

        // The local helper turns any missing key into "?", so a short or partial reply still
        // renders every line.
        fun get(k: String): String = p[k] ?: "?"

        // Lines are grouped into pairs of values in parentheses. The last line uses append, so the
        // text has no trailing newline.
        buildString {
            appendLine("")
            appendLine("${get("")}, ${get("")})")
            appendLine("${get("")}, ${get("")})")
            appendLine("")
            appendLine("${get("")}, ${get("")})")
            appendLine("${get("")}, ${get("")})")
            appendLine("")
            appendLine("${get("")}, ${get("")})")
            appendLine("${get("")}, ${get("")})")
            appendLine("")
            appendLine("${get("")}, ${get("")})")
            appendLine("${get("")}, ${get("")})")
            appendLine("")
            appendLine("${get("")}, ${get("")})")
            append("${get("")}, ${get("")})")
        }
    } catch (ex: Exception) {
        // On any exception the raw reply is shown so that debugging output is never lost.
        raw
    }
}
