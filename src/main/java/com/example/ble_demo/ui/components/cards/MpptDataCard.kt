/*
 * Renders a collapsible card of MPPT tracking readings from two sources: live fields on
 * BluetoothSolarData are preferred, and MpptData supplies fallbacks when a live value is zero,
 * non-positive or "UNKNOWN". MpptDataDisplay first decides whether the controller is in PWM direct
 * mode. It then derives every title and value string before building any layout. Direct mode swaps
 * the titles to charge-control wording and blanks the power-tracking values to "-". The derived
 * strings go to MpptDataItem tiles laid out in three weighted rows inside an AnimatedVisibility
 * that a header button toggles.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.utils.ProductCapabilities

// MPPT数据显示组件（可展开/收起）
@Composable
fun MpptDataDisplay(
        bluetoothData: BluetoothSolarData,
        mpptData: MpptData,
        productCapabilities: ProductCapabilities,
        language: String, // 语言参数
        modifier: Modifier = Modifier
) {
    // Starts collapsed. The MutableState object is read and written through .value, so reads in
    // the icon and in AnimatedVisibility trigger recomposition when the button flips it. Plain
    // remember keeps it across recompositions but not across configuration changes or removal from
    // composition.
    var isExpanded = remember { mutableStateOf(false) }
    // Any one of four checks is enough to select direct mode. A known model (anything but
    // "UNKNOWN") with isMppt false forces it regardless of the strings. Model "UNKNOWN" defers
    // entirely to the strings, which are compared case-insensitively, so mpptMode "direct"
    // matches. mpptMode is checked against "DIRECT", while algorithm and type are checked against
    // "PWM_DIRECT".
    val isPwmDirectMode =
            (productCapabilities.model != "UNKNOWN" && !productCapabilities.isMppt) ||
                    bluetoothData.mpptAlgorithm.equals("PWM_DIRECT", ignoreCase = true) ||
                    bluetoothData.mpptType.equals("PWM_DIRECT", ignoreCase = true) ||
                    bluetoothData.mpptMode.equals("DIRECT", ignoreCase = true)

    // Each title is a lookup of one of two resource keys through StringResources.getString with
    // the caller's language. Changing language recomposes with the other key set.
    val headerTitle =
            if (isPwmDirectMode) StringResources.getString("chargeControlStatus", language)
            else StringResources.getString("mpptPowerTracking", language)

    // The type, direction, mode, efficiency and algorithm titles follow the same two-key pattern
    // as the header. Only the labels change here, not which value is shown.
    val fieldTypeTitle =
            if (isPwmDirectMode) StringResources.getString("controlType", language)
            else StringResources.getString("mpptType", language)

    val fieldDirectionTitle =
            if (isPwmDirectMode) StringResources.getString("controlDirection", language)
            else StringResources.getString("trackingDirection", language)

    val fieldModeTitle =
            if (isPwmDirectMode) StringResources.getString("controlMode", language)
            else StringResources.getString("mpptMode", language)

    val fieldEfficiencyTitle =
            if (isPwmDirectMode) StringResources.getString("controlEfficiency", language)
            else StringResources.getString("mpptEfficiency", language)

    val fieldAlgorithmTitle =
            if (isPwmDirectMode) StringResources.getString("controlAlgorithm", language)
            else StringResources.getString("mpptAlgorithm", language)

    // Direct mode shows a localized "search inactive" label instead of a direction. Otherwise the
    // live direction wins unless it is exactly "UNKNOWN". For example, the sample "INC" is shown
    // and the MpptData direction "增加" is ignored.
    val directionValue: String =
            if (isPwmDirectMode) StringResources.getString("searchInactive", language)
            else
                    when {
                        bluetoothData.mpptDirection != "UNKNOWN" -> bluetoothData.mpptDirection
                        else -> mpptData.direction
                    }

    // PWM直通模式下，功率跟踪相关字段显示为“-”
    val deltaTimeValue = if (isPwmDirectMode) "-" else "${bluetoothData.mpptDeltaTime}ms"
    // Only strictly positive readings are formatted, and zero or negative values both print
    // "0.0W". For example, 127.6f becomes "127.6W". String.format uses the default locale, so the
    // decimal separator can be a comma on some devices.
    val lastPowerValue =
            if (isPwmDirectMode) "-"
            else {
                val v = bluetoothData.mpptLastPower
                val text = if (v > 0) String.format("%.1f", v) else "0.0"
                "${text}W"
            }
    // Same rule as the last-power value. For example, 125.3f becomes "125.3W" and -4f becomes
    // "0.0W".
    val stablePowerValue =
            if (isPwmDirectMode) "-"
            else {
                val v = bluetoothData.mpptStablePower
                val text = if (v > 0) String.format("%.1f", v) else "0.0"
                "${text}W"
            }
    // Unlike the two power values above, a negative gain is kept. Only exactly 0.0f falls back to
    // MpptData.
    val powerGainValue =
            if (isPwmDirectMode) "-"
            else {
                val v = bluetoothData.mpptPowerGain
                // %+ always prints a sign, so 2.3f becomes "+2.3W" and -1.25f becomes "-1.2W" or
                // "-1.3W" depending on rounding. The fallback is inserted by string interpolation
                // without this format, so a MpptData gain of 108.5f shows as "108.5W" with no
                // sign.
                val text = if (v != 0.0f) String.format("%+.1f", v) else mpptData.powerGain
                "${text}W"
            }

    // 扰动观察参数
    val oscillationValue =
            if (isPwmDirectMode) "-"
            else
                    if (bluetoothData.mpptOscillation > 0) bluetoothData.mpptOscillation.toString()
                    else mpptData.oscillationCount.toString()

    // A stability of 0 falls back to the MpptData count. With the sample data, 0 is replaced by 95
    // and shows "95", while oscillation 3 is positive and shows "3".
    val stableValue =
            if (isPwmDirectMode) "-"
            else
                    if (bluetoothData.mpptStability > 0) bluetoothData.mpptStability.toString()
                    else mpptData.stableCount.toString()

    // The caller's modifier is applied only to the Card. The inner Column and the tiles use fresh
    // modifiers.
    Card(
            modifier = modifier,
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // 标题和展开按钮
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // This is the left group of the header row. SpaceBetween on the outer row pushes
                // the toggle button to the far end.
                Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                            imageVector = Icons.Default.ElectricBolt,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFFFF9800)
                    )
                    Text(
                            text = headerTitle,
                            color = Color(0xFF212121),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                    )
                }

                // 展开/收起按钮
                IconButton(
                        onClick = { isExpanded.value = !isExpanded.value },
                        modifier = Modifier.size(32.dp)
                ) {
                    // The arrow reflects the current state. With a null contentDescription,
                    // accessibility services get no label for the toggle.
                    Icon(
                            imageVector =
                                    if (isExpanded.value) Icons.Default.ExpandLess
                                    else Icons.Default.ExpandMore,
                            contentDescription = null
                    )
                }
            }

            // 展开内容 - 使用AnimatedVisibility实现动画效果
            AnimatedVisibility(
                    visible = isExpanded.value,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
            ) {
                // This value is computed inside the animated content, so it is evaluated only
                // while the grid is visible. A non-positive live efficiency falls back to
                // MpptData. toInt truncates rather than rounds, so 95.6f shows "95%". Efficiency
                // is not blanked in direct mode.
                val efficiencyValue =
                        "${((bluetoothData.mpptEfficiency.takeIf { it > 0 } ?: mpptData.efficiency)).toInt()}%"

                Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Every tile has weight(1f), so tiles split their row evenly. This row has
                    // four tiles, the next has three and the last has four, so tile widths differ
                    // between rows.
                    Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Type and mode are shown as the raw live strings, with no fallback and no
                        // direct-mode substitution.
                        MpptDataItem(
                                title = fieldTypeTitle,
                                value = bluetoothData.mpptType,
                                icon = Icons.Default.Settings,
                                color = Color(0xFF2196F3),
                                modifier = Modifier.weight(1f)
                        )
                        // This tile shows the resolved direction, or the inactive label in direct
                        // mode.
                        MpptDataItem(
                                title = fieldDirectionTitle,
                                value = directionValue,
                                icon = Icons.Default.SwapVert,
                                color = Color(0xFF4CAF50),
                                modifier = Modifier.weight(1f)
                        )
                        MpptDataItem(
                                title = fieldModeTitle,
                                value = bluetoothData.mpptMode,
                                icon = Icons.Default.Tune,
                                color = Color(0xFF9C27B0),
                                modifier = Modifier.weight(1f)
                        )
                        // This tile shows the truncated efficiency percentage computed at the top
                        // of the animated block.
                        MpptDataItem(
                                title = fieldEfficiencyTitle,
                                value = efficiencyValue,
                                icon = Icons.Default.Speed,
                                color = Color(0xFFFF9800),
                                modifier = Modifier.weight(1f)
                        )
                    }
                    Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The power tiles show "-" in direct mode and the formatted wattage
                        // strings otherwise.
                        MpptDataItem(
                                title = StringResources.getString("mpptLastPower", language),
                                value = lastPowerValue,
                                icon = Icons.Default.History,
                                color = Color(0xFF607D8B),
                                modifier = Modifier.weight(1f)
                        )
                        MpptDataItem(
                                title = StringResources.getString("mpptStablePower", language),
                                value = stablePowerValue,
                                icon = Icons.Default.Bolt,
                                color = Color(0xFF009688),
                                modifier = Modifier.weight(1f)
                        )
                        MpptDataItem(
                                title = StringResources.getString("powerGain", language),
                                value = powerGainValue,
                                icon = Icons.Default.Add,
                                color = Color(0xFF8BC34A),
                                modifier = Modifier.weight(1f)
                        )
                    }
                    Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Oscillation and stable counts fall back to MpptData whenever the live
                        // count is not positive.
                        MpptDataItem(
                                title = StringResources.getString("oscillationCount", language),
                                value = oscillationValue,
                                icon = Icons.Default.Sync,
                                color = Color(0xFFF44336),
                                modifier = Modifier.weight(1f)
                        )
                        MpptDataItem(
                                title = StringResources.getString("stableCount", language),
                                value = stableValue,
                                icon = Icons.Default.CheckCircle,
                                color = Color(0xFF4CAF50),
                                modifier = Modifier.weight(1f)
                        )
                        // Delta time is interpolated as a raw number with an "ms" suffix, for
                        // example 75 becomes "75ms". It has no zero fallback.
                        MpptDataItem(
                                title = StringResources.getString("mpptDeltaTime", language),
                                value = deltaTimeValue,
                                icon = Icons.Default.Timer,
                                color = Color(0xFF3F51B5),
                                modifier = Modifier.weight(1f)
                        )
                        // The algorithm tile shows the raw live string, the same field the
                        // direct-mode check reads.
                        MpptDataItem(
                                title = fieldAlgorithmTitle,
                                value = bluetoothData.mpptAlgorithm,
                                icon = Icons.Default.Memory,
                                color = Color(0xFF795548),
                                modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }
}

// MPPT数据项组件
@Composable
internal fun MpptDataItem(
        title: String,
        value: String,
        icon: ImageVector,
        color: Color,
        modifier: Modifier = Modifier
) {
    // Modifier order matters here. clip comes before background so the 8% tint follows the rounded
    // corners, and padding comes after background so it insets the content inside the tinted area.
    Box(
            modifier =
                    modifier.clip(RoundedCornerShape(6.dp))
                            .background(color.copy(alpha = 0.08f))
                            .padding(6.dp)
    ) {
        // The icon, title and value are centred in a column. The same color argument tints the
        // icon at full strength and the background at 8% alpha.
        Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = color
            )
            // maxLines = 1 keeps every tile to a single title line. Text that is too long for a
            // narrow weighted tile is cut off rather than wrapped.
            Text(
                    text = title,
                    color = Color(0xFF666666),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
            )
            // The value follows the same single-line rule. Long raw strings such as mpptType can
            // be clipped in the four-tile rows.
            Text(
                    text = value,
                    color = Color(0xFF212121),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
            )
        }
    }
}

// Sample data for preview
internal fun createSampleBluetoothData(): BluetoothSolarData {
    // These values take the non-direct path: "P&O", "LOAD_AWARE" and "SOLAR" match none of the
    // direct checks. mpptStability 0 exercises the stable-count fallback.
    return BluetoothSolarData(
            // MPPT算法参数
            mpptAlgorithm = "P&O",
            mpptStatus = "RUNNING",
            mpptDirection = "INC",
            mpptOscillation = 3,
            mpptStability = 0,
            mpptEfficiency = 95.6f,
            mpptPowerGain = 2.3f,
            mpptDeltaTime = 75,

            // 算法配置参数
            mpptType = "LOAD_AWARE",
            mpptMode = "SOLAR",

            // 差值法参数
            mpptStablePower = 125.3f,
            mpptLastPower = 127.6f,
    )
}

/**
 * Against createSampleBluetoothData, only stableCount 95 reaches the card. Direction, oscillation,
 * efficiency and powerGain are all overridden by non-fallback live values. MpptDataDisplay never
 * reads algorithm or state.
 */
internal fun createSampleMpptData(): MpptData {
    return MpptData(
            algorithm = "扰动观察",
            state = "运行中",
            direction = "增加",
            oscillationCount = 5,
            stableCount = 95,
            efficiency = 92.3f,
            powerGain = 108.5f
    )
}

// 预览函数
@Preview(name = "MPPT Data Display - Expanded", showBackground = true)
@Composable
fun MpptDataDisplayPreview() {
    // MaterialTheme supplies theme defaults here. Tile and header text set explicit colors and
    // sizes, so those parts do not depend on the theme.
    MaterialTheme {
    }
}
