/*
 * Renders the battery card of a dashboard from one BluetoothSolarData snapshot: voltage, a drawn
 * battery icon, flow status and SOC, current and power, a compact status/temperature/type row, a
 * charging-stage progress row and a decorative line. The charge/discharge state is debounced
 * inside the card by a LaunchedEffect, so entering charging or discharging takes effect at once
 * while returning to idle waits out a hold time. Every label comes from StringResources by key and
 * a language code. Battery status strings are classified once through
 * SolarDataMapper.convertBatteryStatus and then mapped to both text and color. A separate
 * equalization control renders only for a fixed set of battery type codes and switches between a
 * confirm-guarded start button and a stop button from the reported equalization state.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.data.SolarDataMapper
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.ui.theme.batteryNormal
import com.example.ble_demo.ui.theme.chargingColor
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * 电池显示组件
 */
@Composable
fun BatteryCircularDisplay(
    bluetoothData: BluetoothSolarData,
    language: String
) {
    // Outer column that holds only the card; the card's minimum height of 240dp keeps it from
    // shrinking when the lower rows are short.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 电池信息卡片 - 圆角
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .heightIn(min = 240.dp),
            shape = RoundedCornerShape(36.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent
            )
        ) {
            // Signed value: a positive current above the threshold can mean charging, and a
            // negative one below minus the threshold means discharging; the sign is dropped only
            // when it is displayed.
            val current = bluetoothData.chargeCurrent
            val power = bluetoothData.chargePower

            // 统一的电流阈值
            val currentThreshold = 0.05f
            // Minimum time, measured from the last charging or discharging reading, before the
            // displayed state may fall back to idle.
            val holdDurationMs = 1500L

            // 判断是否允许充电（chargeEnabled为true且没有CHG保护时才允许充电）
            val canCharge = bluetoothData.chargeEnabled &&
                !bluetoothData.protectionStatus.contains("CHG", ignoreCase = true)
            // 判断是否处于充电阶段
            val isInChargingPhase = when (bluetoothData.chargeState.uppercase()) {
                "PROTECTION", "ABSORPTION", "BULK", "FLOAT", "PRECHARGE", "EQUALIZATION" -> true
                else -> false
            }

            // 充放电状态防抖：进入立即生效，回到待机需保持一段时间
            var flowState by remember { mutableStateOf(BatteryFlowState.IDLE) }
            // Starts at 0, so the first idle reading finds a huge elapsed time and switches to
            // idle with no wait.
            var lastActiveTime by remember { mutableLongStateOf(0L) }
            
            // A change to any key cancels the running effect, including a pending delay, so a new
            // active reading during the hold wins at once. A new idle reading restarts the wait,
            // with the remaining time computed from the same lastActiveTime. chargeEnabled and
            // protectionStatus reach this effect through canCharge.
            LaunchedEffect(current, canCharge, bluetoothData.chargeState) {
                val now = System.currentTimeMillis()
                // Charging needs all three conditions, while discharging depends on the current
                // alone. Example: chargeState "bulk" uppercases to BULK; with charging enabled, no
                // CHG text and current 0.3 A, the target is CHARGING. With chargeState "IDLE" the
                // same 0.3 A gives IDLE. A current of -0.2 A gives DISCHARGING even if charging is
                // blocked. Exactly 0.05 A fails both strict comparisons and gives IDLE.
                val target = when {
                    canCharge && isInChargingPhase && current > currentThreshold -> BatteryFlowState.CHARGING
                    current < -currentThreshold -> BatteryFlowState.DISCHARGING
                    else -> BatteryFlowState.IDLE
                }
                // An active target is applied immediately and restarts the hold window.
                if (target != BatteryFlowState.IDLE) {
                    flowState = target
                    lastActiveTime = now
                } else {
                    // Example: last active at 10000 ms and an idle reading at 10600 ms give an
                    // elapsed time of 600, so the effect waits 900 ms before showing idle.
                    val elapsed = now - lastActiveTime
                    if (elapsed < holdDurationMs) {
                        delay(holdDurationMs - elapsed)
                    }
                    // Reached only if no key changed during the delay; otherwise the effect was
                    // cancelled and the previous state stays until the next run.
                    flowState = BatteryFlowState.IDLE
                }
            }

            // The display reads the debounced flowState, not the raw current, so labels and colors
            // do not flicker around the threshold.
            val isCharging = flowState == BatteryFlowState.CHARGING
            val isDischarging = flowState == BatteryFlowState.DISCHARGING
            // Orange only while discharging; both charging and idle use green.
            val displayStatusColor = if (isDischarging) Color(0xFFFF9800) else Color(0xFF4CAF50)
            
            // 系统过温保护状态
            val isOverheatLoadProtection = bluetoothData.loadStatus == "PROTECTED_OVHT" || 
                                           bluetoothData.loadProtectionError == LoadProtectionType.OVERHEAT
            val isOverheatRecovering = bluetoothData.loadStatus == "RECOVERING_OVHT"
            
            // Protection is checked before recovery, so an active protection label hides the
            // recovering label.
            val systemTempWarningLabel = when {
                isOverheatLoadProtection -> StringResources.getString("systemOverheatProtection", language)
                isOverheatRecovering -> StringResources.getString("systemTempRecovering", language)
                else -> null
            }
            // First match wins. Protection shows red, recovery shows blue, and only then does a
            // reading above 45 °C turn orange. Example: 50 °C while recovering shows blue, not
            // orange.
            val tempColor = when {
                isOverheatLoadProtection -> Color(0xFFD32F2F)
                isOverheatRecovering -> Color(0xFF1976D2)
                bluetoothData.temperature > 45f -> Color(0xFFFF9800)
                else -> Color(0xFF424242)
            }
            // SOC颜色跟随电流状态颜色
            val socColor = displayStatusColor

            // 背景渐变 - 浅蓝到白渐变
            val backgroundColor = Brush.verticalGradient(
                colors = listOf(Color(0xFF9ED6FF), Color(0xFFFDFEFF))
            )

            // Clipped to the same 36dp corner shape as the card, so the gradient background
            // follows the card's rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(36.dp))
                    .background(backgroundColor),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 顶部：电压信息（居中显示）
                   Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = StringResources.getString("voltage", language),
                            color = Color(0xFF616161),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // Two decimals. String.format without a Locale uses the device's default
                        // locale, so the decimal separator follows that locale.
                        Text(
                            text = "${String.format("%.2f", bluetoothData.batteryVoltage)}V",
                            color = Color(0xFF1976D2),
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // 第二行：电池图标 + 充电状态 + 电量（居中显示）
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Passes the SOC, so the icon fill follows SOC rather than the voltage
                        // estimate. This size comes first in the modifier chain, so the icon's own
                        // 48x24dp size is constrained to 40x20dp.
                        BatteryIcon(
                            voltage = bluetoothData.batteryVoltage,
                            isCharging = isCharging,
                            soc = bluetoothData.batterySoc,
                            modifier = Modifier.size(40.dp, 20.dp)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // The text is chosen from the same debounced flags as the color, so the
                        // wording and the color always agree.
                        Text(
                            text = when {
                                isCharging -> StringResources.getString("chargingStatus", language)
                                isDischarging -> StringResources.getString("dischargingStatus", language)
                                else -> StringResources.getString("idleStatus", language)
                            },
                            color = displayStatusColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // Shown as reported, with no clamping; only the icon fill clamps SOC to
                        // the 0–100 range.
                        Text(
                            text = "${bluetoothData.batterySoc}%",
                            color = socColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // 电池图标下的间距

                    Spacer(modifier = Modifier.height(2.dp))

                    // 第三行：电流、功率（均匀分布）
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 电流（显示到小数点后2位，统一使用绝对值）
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The magnitude only; direction is conveyed by the status text and the
                            // color.
                            val displayCurrent = abs(current)
                            Text(
                                text = "${String.format("%.2f", displayCurrent)}A",
                                color = displayStatusColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = StringResources.getString("current", language),
                                color = Color(0xFF757575),
                                fontSize = 12.sp
                            )
                        }

                        // 功率（显示到小数点后1位，统一使用绝对值）
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Power is shown as a magnitude with one decimal, in the same color as
                            // the current.
                            val displayPower = abs(power)
                            Text(
                                text = "${String.format("%.1f", displayPower)}W",
                                color = displayStatusColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = StringResources.getString("power", language),
                                color = Color(0xFF757575),
                                fontSize = 12.sp
                            )
                        }
                    }

                    // 状态信息（压缩版）
                    Spacer(modifier = Modifier.height(4.dp))

                    // 紧凑信息区：状态/内温/类型
                   Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The text and the color both go through the same status classification,
                        // so they cannot disagree.
                        StatusItem(
                            label = StringResources.getString("statusShort", language),
                            value = getBatteryStatusTextFromString(bluetoothData.batteryStatus, language),
                            color = getBatteryStatusColorFromString(bluetoothData.batteryStatus)
                        )
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = StringResources.getString("internalTempShort", language),
                                color = Color.Gray,
                                fontSize = 14.sp,
                                maxLines = 1
                            )
                            // One decimal, colored by the precedence chain in tempColor.
                            Text(
                                text = "${String.format("%.1f", bluetoothData.temperature)}°C",
                                color = tempColor,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1
                            )
                            // 过温提示单独显示在温度下方
                            if (systemTempWarningLabel != null) {
                                // Present only during overheat protection or recovery, and drawn
                                // in the same color as the temperature.
                                Text(
                                    text = systemTempWarningLabel,
                                    color = tempColor,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1
                                )
                            }
                        }
                        // Unrecognised type codes show as Unknown.
                        StatusItem(
                            label = StringResources.getString("type", language),
                            value = getBatteryTypeShortName(bluetoothData.batteryType, language)
                        )
                    }

                    // 充电阶段进度条 - 在电池信息卡片内
                    Spacer(modifier = Modifier.height(4.dp))
                    // When charging is not allowed, "IDLE" is passed, so every stage shows
                    // inactive even if the controller still reports a stage.
                    ChargingStageProgressIndicator(
                        currentStage = if (!canCharge) "IDLE" else bluetoothData.chargeState,
                        language = language
                    )

                    // 电池信息卡片内的底部装饰
                    Spacer(modifier = Modifier.height(6.dp))
                    // Decoration closes the card's content column.
                    BatteryCardBottomDecoration()
                }
            }
        }
    }
}

/**
 * 电池信息卡片底部装饰（横线加三个节点）
 */
@Composable
fun BatteryCardBottomDecoration() {
    // The 60dp horizontal padding shrinks the drawing area, so the line and nodes span only the
    // middle of the width.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .padding(horizontal = 60.dp)
    ) {
        // The line runs through the vertical middle of the 20dp-high canvas, from edge to edge of
        // the padded area.
        val centerY = size.height / 2
        val startX = 0f
        val endX = size.width
        val lineColor = Color(0xFF4CAF50)
        val nodeRadius = 5.dp.toPx()
        
        // 绘制主横线
        drawLine(
            color = lineColor,
            start = Offset(startX, centerY),
            end = Offset(endX, centerY),
            strokeWidth = 3.dp.toPx()
        )
        
        // 绘制节点：左、中（稍大）、右
        val h1X = size.width * 0.25f
        // Nodes sit at the quarter, half and three-quarter points. The middle one has 1.3 times
        // the radius, which is 6.5dp for the 5dp base.
        val h2X = size.width * 0.5f
        val h3X = size.width * 0.75f
        
        drawCircle(
            color = lineColor,
            radius = nodeRadius,
            center = Offset(h1X, centerY)
        )
        drawCircle(
            color = lineColor,
            radius = nodeRadius * 1.3f,
            center = Offset(h2X, centerY)
        )
        drawCircle(
            color = lineColor,
            radius = nodeRadius,
            center = Offset(h3X, centerY)
        )
    }
}

/**
 * 电池图标
 */
@Composable
fun BatteryIcon(voltage: Float, isCharging: Boolean, soc: Int? = null, modifier: Modifier = Modifier) {
    // 使用Compose Canvas绘制电池图标
    Canvas(
        modifier = modifier.size(48.dp, 24.dp)
    ) {
        // All geometry is derived from the canvas size, so the icon scales with whatever size the
        // modifier gives.
        drawBatteryIcon(voltage, isCharging, soc)
    }
}


/**
 * 绘制电池图标
 */
fun DrawScope.drawBatteryIcon(voltage: Float, isCharging: Boolean, soc: Int? = null) {
    // Example for a 40x20dp canvas: the body is 32x12 with its top-left at (4, 4), and the
    // terminal starts at x = 36 with a width of 2 and a height of 4.8.
    val canvasWidth = size.width
    val canvasHeight = size.height

    // 电池主体尺寸
    val batteryWidth = canvasWidth * 0.8f
    // The body takes 80% of the width and 60% of the height and is centered. This leaves 10% of
    // the width on the right, half of which the terminal uses.
    val batteryHeight = canvasHeight * 0.6f
    val batteryCenterX = canvasWidth / 2f
    val batteryCenterY = canvasHeight / 2f

    // 绘制电池主体轮廓 - 圆角矩形
    val batteryTop = batteryCenterY - batteryHeight / 2f
    val batteryLeft = batteryCenterX - batteryWidth / 2f

    // 外框 - 使用正常状态颜色
    drawRoundRect(
        color = batteryNormal,
        topLeft = Offset(batteryLeft, batteryTop),
        size = Size(batteryWidth, batteryHeight),
        cornerRadius = CornerRadius(4.dp.toPx()),
        style = Stroke(width = 1.dp.toPx())
    )

    // 绘制电池正极端子 - 圆角矩形
    val termWidth = canvasWidth * 0.05f
    val termHeight = batteryHeight * 0.4f
    // 调整正极端子位置，紧贴主体
    val termLeft = batteryCenterX + batteryWidth / 2f
    val termTop = batteryCenterY - termHeight / 2f

    // 绘制正极端子 - 使用正常状态颜色
    drawRoundRect(
        color = batteryNormal,
        topLeft = Offset(termLeft, termTop),
        size = Size(termWidth, termHeight),
        cornerRadius = CornerRadius(2.dp.toPx())
    )

    // 填充比例：优先按SOC，无SOC时按10V~14.4V电压区间估算
    val fillRatio = if (soc != null) {
        (soc.toFloat() / 100f).coerceIn(0f, 1f)
    } else {
        ((voltage - 10f) / (14.4f - 10f)).coerceIn(0f, 1f)
    }

    // The fill can use at most 90% of the body width. Example without SOC: 12.2 V gives (12.2 -
    // 10) / 4.4 = 0.5, so the fill is 45% of the body width. A SOC of 120 clamps to a full fill,
    // and a negative SOC clamps to an empty one.
    val fillWidth = batteryWidth * 0.9f * fillRatio
    // A zero ratio skips drawing, so an empty battery shows only the outline.
    if (fillWidth > 0f) {
        val fillHeight = batteryHeight * 0.8f
        // Insets of 5% horizontally and 10% vertically keep the fill clear of the 1dp outline
        // stroke.
        val fillLeft = batteryCenterX - batteryWidth / 2f + batteryWidth * 0.05f
        val fillTop = batteryCenterY - batteryHeight / 2f + batteryHeight * 0.1f

        drawRoundRect(
            color = chargingColor,
            topLeft = Offset(fillLeft, fillTop),
            size = Size(fillWidth, fillHeight),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
    }
}

/**
 * 获取电池类型短名称（带语言支持）
 */
fun getBatteryTypeShortName(batteryType: Int, language: String): String {
    // Only the exact code "zh" selects Chinese; any other language string gets the English names.
    // AGM reads the same in both languages.
    return when (batteryType) {
        0 -> if (language == "zh") "密封铅酸" else "Sealed"
        1 -> if (language == "zh") "胶体" else "Gel"
        2 -> if (language == "zh") "锂电池" else "Lithium"
        3 -> if (language == "zh") "液体电池" else "Flooded"
        4 -> if (language == "zh") "磷酸铁锂" else "LiFePO4"
        5 -> if (language == "zh") "自定义" else "Custom"
        6 -> if (language == "zh") "AGM" else "AGM"
        7 -> if (language == "zh") "钠离子" else "Sodium-ion"
        8 -> if (language == "zh") "磷酸锰铁锂" else "LMFP"
        else -> if (language == "zh") "未知" else "Unknown"
    }
}

/**
 * 充电阶段进度条指示器
 * @param currentStage 当前充电阶段
 * @param language 语言
 */
@Composable
fun ChargingStageProgressIndicator(
    currentStage: String,
    language: String
) {
    // 充电阶段顺序和映射
    val stageText = if (language == "zh") {
        // Both maps must hold all five keys, because getValue below throws for a missing key.
        mapOf(
            "PRECHARGE" to "预充",
            "BULK" to "恒流",
            "ABSORPTION" to "恒压",
            "FLOAT" to "浮充",
            "EQUALIZATION" to "均衡"
        )
    } else {
        mapOf(
            "PRECHARGE" to "Pre",
            "BULK" to "Bulk",
            "ABSORPTION" to "Abs",
            "FLOAT" to "Float",
            "EQUALIZATION" to "Eq"
        )
    }

    // The list order is the stage order used for highlighting, running from precharge through
    // equalization.
    val stages = listOf(
        "PRECHARGE" to stageText.getValue("PRECHARGE"),
        "BULK" to stageText.getValue("BULK"),
        "ABSORPTION" to stageText.getValue("ABSORPTION"),
        "FLOAT" to stageText.getValue("FLOAT"),
        "EQUALIZATION" to stageText.getValue("EQUALIZATION")
    )

    // 找到当前阶段的索引（未匹配或待机时为-1）
    var currentIndex = stages.indexOfFirst { it.first == currentStage.uppercase() }
    // IDLE, like any state absent from the list (for example PROTECTION), ends with index -1,
    // which leaves every stage inactive.
    if (currentStage.uppercase() == "IDLE") {
        currentIndex = -1
    }

    // 颜色定义
    val activeColor = Color(0xFF66BB6A)
    val inactiveColor = Color(0xFFBDBDBD)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        stages.forEachIndexed { index, (_, name) ->
            val isActive = currentIndex >= 0 && index <= currentIndex
            val color = if (isActive) activeColor else inactiveColor

            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 圆点
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(color, RoundedCornerShape(50))
                )

                Spacer(modifier = Modifier.width(4.dp))

                // 文字标签
                Text(
                    text = name,
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1
                )
            }

            // 箭头（除了最后一个）
            if (index < stages.size - 1) {
                // An arrow is lit only when the stage after it is also reached. With index 2, the
                // arrows after stages 0 and 1 are lit, and the arrow after ABSORPTION stays gray.
                val arrowColor = if (currentIndex >= 0 && index < currentIndex) {
                    activeColor
                } else {
                    inactiveColor
                }

                Text(
                    text = "→",
                    color = arrowColor,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 2.dp)
                )
            }
        }
    }
}

/** 仅对这些电池类型(密封铅酸/胶体/液体/自定义/AGM)开放均衡 */
private val LEAD_ACID_BATTERY_TYPES = setOf(0, 1, 3, 5, 6)

/**
 * 手动均衡触发按钮
 * 根据电池类型和控制器回报的均衡状态展示不同按钮/状态
 */
@Composable
fun EqualizationControlButton(
    bluetoothData: BluetoothSolarData,
    language: String,
    onStart: () -> Unit,
    onStop: () -> Unit
) {
    // Battery type codes 0, 1, 3, 5 and 6 pass the check; all other codes render nothing.
    val batteryType = bluetoothData.batteryType
    val isLeadAcid = batteryType in LEAD_ACID_BATTERY_TYPES
    val eqState = bluetoothData.equalizationState
    // Both RUNNING and PAUSED count as active, so a paused run still offers Stop rather than
    // Start.
    val isActive = eqState == "RUNNING" || eqState == "PAUSED"
    // Dialog visibility lives here. It is read before the type check, so for a type that is not
    // lead acid the function returns without drawing anything.
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Types 2, 4, 7, 8 and any unknown code produce no button at all.
    if (!isLeadAcid) return

    if (showConfirmDialog) {
        // Confirm closes the dialog and then calls onStart. Cancel, and dismissing from outside,
        // only close it without calling anything.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                TextButton(onClick = { showConfirmDialog = false; onStart() }) {
                    Text(StringResources.getString("startEqualization", language))
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text(StringResources.getString("cancel", language))
                }
            },
            title = { Text(StringResources.getString("equalizationConfirmTitle", language), fontWeight = FontWeight.Bold) },
            text = { Text(StringResources.getString("equalizationConfirmBody", language)) }
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // While equalization is active, the status line and a Stop button replace the Start
        // button.
        if (isActive) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val statusText = if (eqState == "PAUSED") {
                    StringResources.getString("equalizationPaused", language)
                } else {
                    StringResources.getString("equalizationRunning", language)
                }
                Text(
                    text = statusText,
                    color = Color(0xFF9C27B0),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Stop calls onStop directly, with no confirmation, unlike Start.
                Button(
                    onClick = onStop,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF9C27B0)
                    )
                ) {
                    Text(StringResources.getString("stopEqualization", language), fontSize = 14.sp)
                }
            }
        } else {
            // Any state other than RUNNING or PAUSED, including unknown strings, shows Start.
            // Start opens the confirmation dialog instead of calling onStart.
            OutlinedButton(
                onClick = { showConfirmDialog = true },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFF9C27B0)
                ),
                border = BorderStroke(1.dp, Color(0xFF9C27B0))
            ) {
                Text(StringResources.getString("startEqualization", language), fontSize = 14.sp)
            }
        }
    }
}

/**
 * 紧凑信息区的一项：上方标签，下方数值
 */
@Composable
fun StatusItem(label: String, value: String, color: Color = Color(0xFF424242)) {
    // The label is always gray; only the value takes the caller's color, which defaults to dark
    // gray.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = Color.Gray, fontSize = 14.sp, maxLines = 1)
        Text(text = value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * 设备上报的电池状态字符串 → 本地化文本（状态归类同 SolarDataMapper.convertBatteryStatus）
 */
fun getBatteryStatusTextFromString(status: String, language: String): String {
    // An exhaustive when with no else branch, so adding a BatteryStatus value stops compilation
    // until it is given a text key here.
    val key = when (SolarDataMapper.convertBatteryStatus(status)) {
        BatteryStatus.NORMAL -> "batteryNormal"
        BatteryStatus.LOW -> "batteryLow"
        BatteryStatus.CRITICAL -> "batteryCritical"
        BatteryStatus.OVERVOLTAGE -> "batteryOvervoltage"
        BatteryStatus.UNDERVOLTAGE -> "batteryUndervoltage"
        BatteryStatus.MISMATCH -> "batteryMismatch"
        BatteryStatus.DISCONNECT -> "batteryDisconnect"
    }
    // Looks up the chosen key in the requested language.
    return StringResources.getString(key, language)
}

/**
 * NORMAL shows green, and LOW or MISMATCH show orange. CRITICAL, OVERVOLTAGE, UNDERVOLTAGE,
 * DISCONNECT and any other value fall to red.
 */
fun getBatteryStatusColorFromString(status: String): Color {
    return when (SolarDataMapper.convertBatteryStatus(status)) {
        BatteryStatus.NORMAL -> Color(0xFF4CAF50)
        BatteryStatus.LOW, BatteryStatus.MISMATCH -> Color(0xFFFF9800)
        else -> Color(0xFFD32F2F)
    }
}
