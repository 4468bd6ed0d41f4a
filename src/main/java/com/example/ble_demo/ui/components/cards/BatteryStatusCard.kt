/*
 * Renders a Compose card summarizing one BluetoothSolarData snapshot: state of charge, voltage,
 * current, power and charge stage. Before any layout it derives a single charging flag from the
 * protection status, the charge-enabled switch, the current and the charge stage. That flag then
 * drives the sign prefixes, the arrow and battery icons, the row labels, the tint color and the
 * bottom badge. Charge-stage text and color come from two separate exact-match lookups, and SOC
 * color comes from fixed thresholds. The composable keeps no state of its own, so each
 * recomposition with new data recomputes every value from scratch.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.DynamicBatteryIcon

/**
 * 电池状态卡片
 * 实时显示电池SOC、电压、充电电流、功率等核心信息
 *
 * @param solarData 太阳能设备数据
 * @param language 语言代码
 */
@Composable
fun BatteryStatusCard(
    solarData: BluetoothSolarData,
    language: String = "zh"
) {
    // 充电状态判定逻辑
    // 保护状态优先判定，充电电流为0且无充电状态时显示为放电状态
    val isCharging = !solarData.protectionStatus.contains("CHG", ignoreCase = true) && // 优先检查保护状态
                      solarData.chargeEnabled && // 充电功能开启
                      (solarData.chargeCurrent > 0.1f || // 充电电流>0.1A
                       listOf("PRECHARGE", "BULK", "ABSORPTION", "FLOAT", "EQUALIZATION")
                           .any { solarData.chargeState.equals(it, ignoreCase = true) }) // 充电状态

    // 电流显示逻辑：区分正负号
    val displayChargeCurrent = Math.abs(solarData.chargeCurrent)
    // The raw sign is dropped here. The minus shown below depends only on isCharging and the 0.1 A
    // threshold on current. For example, chargeCurrent -1.5 with charging off gives "-1.50A",
    // while 0.05 gives "0.05A" with no sign because it is under the threshold. The power string
    // takes its sign from the same current test, not from chargePower.
    val displayChargePower = Math.abs(solarData.chargePower)

    // 电流显示格式：放电时显示负号
    val displayCurrentValue = if (!isCharging && displayChargeCurrent > 0.1f) {
        "-${String.format("%.2f", displayChargeCurrent)}A"
    } else {
        "${String.format("%.2f", displayChargeCurrent)}A"
    }

    // 功率显示格式：放电时显示负号
    val displayPowerValue = if (!isCharging && displayChargeCurrent > 0.1f) {
        "-${String.format("%.1f", displayChargePower)}W"
    } else {
        "${String.format("%.1f", displayChargePower)}W"
    }

    // 颜色逻辑：充电时绿色，放电时橙色
    val currentColor = if (isCharging) Color(0xFF4CAF50) else Color(0xFFFF9800)
    // Matches chargeState exactly and case-sensitively, unlike the ignoreCase check in isCharging.
    // So a value such as "bulk" still counts as charging but is shown as received, as is any state
    // not listed here.
    val statusText = when(solarData.chargeState) {
        "PROTECTION" -> "保护停充"
        "ABSORPTION" -> "恒压充电"
        "BULK" -> "恒流充电"
        "FLOAT" -> "浮充"
        "PRECHARGE" -> "预充模式"
        "EQUALIZATION" -> "均衡充电"
        else -> solarData.chargeState
    }
    // Uses the same exact matching as statusText. PROTECTION (charging stopped) is red, and only
    // a current above 0.1 A makes isCharging true in that state.
    val stateColor = when (solarData.chargeState) {
        "BULK", "ABSORPTION", "EQUALIZATION" -> Color(0xFF4CAF50)
        "FLOAT" -> Color(0xFFFF9800)
        "PRECHARGE" -> Color(0xFFFFEB3B)
        "PROTECTION" -> Color(0xFFF44336)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // 电池SOC颜色逻辑
    val socColor = when {
        // Branches are checked top-down, so each one only sees values below the previous
        // threshold. SOC 80 is green, 79 is orange, 20 is dark orange and 19 is red. Values above
        // 100 or below 0 still land in the green or red branch.
        solarData.batterySoc >= 80 -> Color(0xFF4CAF50)      // 80-100%: 绿色
        solarData.batterySoc >= 50 -> Color(0xFFFF9800)      // 50-80%: 橙色
        solarData.batterySoc >= 20 -> Color(0xFFFF5722)      // 20-50%: 深橙色
        else -> Color(0xFFF44336)                            // 0-20%: 红色
    }

    // The outer card spans the full width and uses primaryContainer at 30% alpha, so the theme
    // color stays faint behind the text.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
        )
    ) {
            // All rows share this 16 dp inner padding.
            Column(modifier = Modifier.padding(16.dp)) {
                // 标题
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 使用动态电池图标
                    DynamicBatteryIcon(
                        soc = solarData.batterySoc,
                        isCharging = isCharging,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The title is looked up through StringResources with the language parameter,
                    // which defaults to "zh".
                    Text(
                        text = StringResources.getString("batteryStatusMonitor", language),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The weighted spacer takes all leftover width, which pushes the SOC
                    // percentage to the right edge after the icon and title.
                    Spacer(modifier = Modifier.weight(1f))
                    // The percentage text uses socColor, so its color changes at the 80, 50 and 20
                    // thresholds computed above.
                    Text(
                        text = "${solarData.batterySoc}%",
                        color = socColor,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Gaps are 16 dp after the header and 12 dp before the current row and the status
                // row. Only 8 dp separates current from power, which keeps those two rows visually
                // paired.
                Spacer(modifier = Modifier.height(16.dp))

                // 电池电压
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and label sit in an inner Row so that the outer SpaceBetween places
                    // only two children: the label group on the left and the value on the right.
                    // The current, power and status rows use the same layout.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.ElectricalServices,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = StringResources.getString("batteryVoltage", language),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                    // Voltage keeps two decimals formatted with the default locale, as do the
                    // other String.format calls. The monospace family gives digits equal width, so
                    // the value keeps its width as readings change.
                    Text(
                        text = "${String.format("%.2f", solarData.batteryVoltage)}V",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // 充电电流
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Arrow direction and tint follow isCharging: up and green when charging,
                        // otherwise down and orange, even when the current is zero.
                        Icon(
                            imageVector = if (isCharging) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = currentColor
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // These labels are fixed Chinese strings and do not follow the language
                        // parameter, unlike the titles fetched from StringResources.
                        Text(
                            text = if (isCharging) "充电电流" else "放电电流",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                    // Shows displayCurrentValue, whose sign was decided above. The same
                    // currentColor tints this value, the icons, the power row and the badge.
                    Text(
                        text = displayCurrentValue,
                        color = currentColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // 充电功率
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The battery icon is chosen by isCharging. The badge at the bottom
                        // repeats the same choice, so the two always match.
                        Icon(
                            imageVector = if (isCharging) Icons.Filled.BatteryChargingFull else Icons.Filled.BatteryAlert,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = currentColor
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (isCharging) "充电功率" else "放电功率",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                    // The power value is formatted to one decimal, and its minus comes from the
                    // current test, not from the power value.
                    Text(
                        text = displayPowerValue,
                        color = currentColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // 充电状态
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.Info,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The status label is localized through StringResources, while the status
                        // value next to it comes from the hardcoded statusText mapping.
                        Text(
                            text = StringResources.getString("chargingStatus", language),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                    // statusText and stateColor read the same chargeState. A state without a
                    // translation is therefore shown raw in the neutral onSurfaceVariant color.
                    Text(
                        text = statusText,
                        color = stateColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // 有充放电电流时显示状态提示
                if (displayChargeCurrent > 0.1f) {
                    // The badge appears only when the magnitude of the current exceeds 0.1 A,
                    // whatever its sign. For example, FLOAT at 0.05 A sets isCharging true but
                    // shows no badge, while -2 A with charging off shows the orange discharge
                    // badge.
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The inner card is tinted with currentColor at 10% alpha, giving a pale
                        // green background while charging and pale orange otherwise.
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = currentColor.copy(alpha = 0.1f)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = if (isCharging) Icons.Filled.BatteryChargingFull else Icons.Filled.BatteryAlert,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = currentColor
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // The badge text is a fixed Chinese string picked by isCharging,
                                // so it ignores the language parameter like the row labels above.
                                Text(
                                    text = if (isCharging) "正在充电" else "正在放电",
                                    color = currentColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                }
            }
        }
    }
