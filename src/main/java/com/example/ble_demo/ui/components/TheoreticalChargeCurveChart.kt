/*
 * Draws a schematic battery charging curve from the voltages in a BatteryConfig, as a card holding
 * a small chart that can open an enlarged copy in a dialog. The card keeps one remembered flag:
 * the header button and the chart area set it true, and the dialog's dismiss request and close
 * button set it false. Both views call the same private canvas composable, and only its padding,
 * text sizes and stroke widths change with isExpanded and with whether language is "en". The
 * canvas builds a voltage axis from all configured voltages and then paints bands, grid, dashed
 * thresholds, the curve, point labels, the stacked threshold labels and the stage names, in that
 * order, so later items cover earlier ones.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ble_demo.model.BatteryConfig
import kotlin.math.max

/**
 * Every visible text is fetched through StringResources.getString with the same language value,
 * and that value is also passed to both canvases, so the labels and the layout sizes always switch
 * together.
 */
@Composable
fun TheoreticalChargeCurveCard(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier
) {
    // This remembered flag alone decides whether the dialog is in the composition; it survives
    // recomposition but is not saved across configuration changes.
    var showExpandedChart by remember { mutableStateOf(false) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("theoreticalChargeCurve", language),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The button shows a text glyph from the string resources rather than a vector
                // icon; it sets the same flag as tapping the chart.
                IconButton(onClick = { showExpandedChart = true }) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .background(Color(0xFF00695C), RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = StringResources.getString("expandIcon", language),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // clickable comes before padding in the chain, so the tap target covers the whole
            // 260dp box including its 8dp inner padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .background(Color(0xFFF8F9FA), RoundedCornerShape(8.dp))
                    .clickable { showExpandedChart = true }
                    .padding(8.dp)
            ) {
                // isExpanded = false picks the smaller padding, font and stroke constants inside
                // the canvas.
                TheoreticalChargeCurveCanvas(config = config, language = language, modifier = Modifier.fillMaxSize(), isExpanded = false)
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(top = 2.dp),
                    tint = Color(0xFF2196F3)
                )
                Text(
                    text = StringResources.getString("theoreticalCurveNote", language),
                    color = Color(0xFF666666),
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }

            Text(
                text = StringResources.getString("tapChartToExpand", language),
                color = Color(0xFF1976D2),
                fontSize = 11.sp
            )
        }
    }

    // The Dialog is composed only while the flag is true; a back press or an outside tap calls
    // onDismissRequest, which clears the flag and removes it.
    if (showExpandedChart) {
        Dialog(onDismissRequest = { showExpandedChart = false }) {
            // The fixed 560dp height is what lets the weighted canvas below take a definite share
            // of the column.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(560.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = StringResources.getString("theoreticalChargeCurve", language),
                            color = Color(0xFF333333),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        IconButton(onClick = { showExpandedChart = false }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null
                            )
                        }
                    }
                    // weight(1f) gives the canvas whatever height is left after the header row and
                    // the 12dp spacing.
                    TheoreticalChargeCurveCanvas(
                        config = config,
                        language = language,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        isExpanded = true
                    )
                }
            }
        }
    }
}

/**
 * All offsets and text sizes here are raw pixel floats, not dp or sp conversions, so their share
 * of the chart changes with screen density.
 */
@Composable
private fun TheoreticalChargeCurveCanvas(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier,
    isExpanded: Boolean = false
) {
    Canvas(modifier = modifier) {
        // Only the exact string "en" counts as English; any other language value gets the
        // non-English sizes.
        val isEnglish = language == "en"
        val chartWidth = size.width
        val chartHeight = size.height
        val canvas = drawContext.canvas.nativeCanvas
        // English takes a narrower left margin and a wider right margin, giving the right-hand
        // threshold labels more room.
        val paddingLeft = if (isExpanded) {
            if (isEnglish) 112f else 120f
        } else {
            if (isEnglish) 88f else 100f
        }
        // 关键阈值标签放在图表右侧。
        val paddingRight = if (isExpanded) {
            if (isEnglish) 160f else 140f
        } else {
            if (isEnglish) 136f else 120f
        }
        val paddingTop = if (isExpanded) 48f else 40f
        val paddingBottom = if (isExpanded) 72f else 64f
        // The plot area is what remains after the margins; for example, the compact English layout
        // uses 88 + 136 = 224px of width before any plotting space is left.
        val plotWidth = chartWidth - paddingLeft - paddingRight
        val plotHeight = chartHeight - paddingTop - paddingBottom

        // Stage boundaries are fractions of the plot width: precharge 0–0.15, bulk 0.15–0.45,
        // absorption 0.45–0.75 and float 0.75–1; floatDropEnd marks where the curve finishes
        // dropping to float voltage inside the float band.
        val prechargeEnd = 0.15f
        val bulkEnd = 0.45f
        val absorptionEnd = 0.75f
        val floatDropEnd = 0.81f
        val floatEnd = 1f

        // mapX is linear in progress. mapY flips the axis because canvas y grows downward, so
        // minValue maps to the plot bottom; with paddingTop 40, plotHeight 200, min 10 and range
        // 5, a value of 12.5 gives 40 + 200 − 100 = 140.
        fun mapX(progress: Float): Float = paddingLeft + (plotWidth * progress)
        fun mapY(value: Float, minValue: Float, range: Float): Float =
            paddingTop + plotHeight - ((value - minValue) / range * plotHeight)

        // Four markers are always present and equalization is added only when its voltage is
        // positive; anchorProgress is the x fraction where each marker's leader line starts on its
        // dashed line.
        val thresholdMarkers = buildList {
            add(
                ThresholdMarker(
                    label = StringResources.getString("nominalVoltageShort", language),
                    voltage = config.nominalVoltage,
                    color = Color(0xFF757575),
                    anchorProgress = 0.08f
                )
            )
            add(
                ThresholdMarker(
                    label = StringResources.getString("fastReturnCompact", language),
                    voltage = config.fastReturnVoltage,
                    color = Color(0xFFFF9800),
                    anchorProgress = 0.90f
                )
            )
            add(
                ThresholdMarker(
                    label = StringResources.getString("fullChargeCompact", language),
                    voltage = config.fullChargeVoltage,
                    color = Color(0xFF4CAF50),
                    anchorProgress = 0.92f
                )
            )
            add(
                ThresholdMarker(
                    label = "OVP",
                    voltage = config.overVoltageProtection,
                    color = Color(0xFFEF5350),
                    anchorProgress = 0.97f
                )
            )
            if (config.equalizationVoltage > 0f) {
                add(
                    ThresholdMarker(
                        label = StringResources.getString("equalizationChart", language),
                        voltage = config.equalizationVoltage,
                        color = Color(0xFF9C27B0),
                        anchorProgress = 0.82f
                    )
                )
            }
        }

        // Every voltage the chart plots is a candidate, so the axis range covers all of them;
        // equalization joins under the same positive check as its marker.
        val voltageCandidates = buildList {
            addAll(
                listOf(
                    config.nominalVoltage,
                    config.bulkChargeStartVoltage,
                    config.fastChargeVoltage,
                    config.floatChargeVoltage,
                    config.fastReturnVoltage,
                    config.fullChargeVoltage,
                    config.overVoltageProtection
                )
            )
            if (config.equalizationVoltage > 0f) {
                add(config.equalizationVoltage)
            }
        }

        // The list always holds at least seven values, so the 0f fallbacks are never reached.
        val rawMinVoltage = voltageCandidates.minOrNull() ?: 0f
        val rawMaxVoltage = voltageCandidates.maxOrNull() ?: 0f
        // A 0.8 V margin is added on both sides, floored at zero. For example, voltages from 12.0
        // to 15.6 give an axis of 11.2 to 16.4 with a range of 5.2. The margin also keeps the
        // curve's start, which can sit 0.4 V below bulkChargeStartVoltage, inside the plot. The
        // range is at least 0.8 for non-negative inputs, so the 0.5 floor only matters for
        // negative voltages.
        val minVoltage = max(0f, rawMinVoltage - 0.8f)
        val maxVoltage = rawMaxVoltage + 0.8f
        val voltageRange = (maxVoltage - minVoltage).coerceAtLeast(0.5f)

        // The bands are painted first so the grid, threshold lines and curve show on top; the
        // expanded view uses a stronger alpha.
        listOf(
            Triple(0f, prechargeEnd, Color(0xFFBBDEFB)),
            Triple(prechargeEnd, bulkEnd, Color(0xFFC8E6C9)),
            Triple(bulkEnd, absorptionEnd, Color(0xFFFFECB3)),
            Triple(absorptionEnd, floatEnd, Color(0xFFE1BEE7))
        ).forEach { (start, end, color) ->
            drawRect(
                color = color.copy(alpha = if (isExpanded) 0.46f else 0.36f),
                topLeft = Offset(mapX(start), paddingTop),
                size = Size(mapX(end) - mapX(start), plotHeight)
            )
        }

        // Five steps give six grid lines, with labels running from maxVoltage at the top to
        // minVoltage at the bottom; with a range of 5.2 each step is 1.04 V, so the labels read
        // 16.4, 15.4, 14.3 and so on after rounding to one decimal.
        val yAxisSteps = 5
        val yAxisLabelSize = if (isExpanded) 31f else 27f
        repeat(yAxisSteps + 1) { index ->
            val y = paddingTop + (plotHeight / yAxisSteps) * index
            drawLine(
                color = Color(0xFFE0E0E0),
                start = Offset(paddingLeft, y),
                end = Offset(paddingLeft + plotWidth, y),
                strokeWidth = 1f
            )

            val voltage = maxVoltage - (voltageRange * index / yAxisSteps)
            // Labels are right-aligned 14px left of the plot edge, and the +8 offset roughly
            // centres the text on its grid line; a new Paint is built for each label on every
            // draw.
            canvas.drawText(
                "%.1fV".format(voltage),
                paddingLeft - 14f,
                y + 8f,
                android.graphics.Paint().apply {
                    color = Color(0xFF666666).toArgb()
                    textSize = yAxisLabelSize
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isAntiAlias = true
                }
            )
        }

        // A dash pattern of 10px on and 10px off, shared by all threshold lines.
        val pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        thresholdMarkers.forEach { marker ->
            val y = mapY(marker.voltage, minVoltage, voltageRange)
            drawLine(
                color = marker.color.copy(alpha = 0.45f),
                start = Offset(paddingLeft, y),
                end = Offset(paddingLeft + plotWidth, y),
                strokeWidth = 2f,
                pathEffect = pathEffect
            )
        }

        // The start point is nominal voltage but no higher than bulkChargeStartVoltage − 0.4, so
        // the precharge segment always rises by at least 0.4 V; nominal 12.8 with a bulk start of
        // 12.0 starts at 11.6. The path then ramps to fastChargeVoltage at bulkEnd, stays flat
        // through absorption, drops to float by 0.81 and stays flat to the end.
        val curvePath = Path().apply {
            moveTo(mapX(0f), mapY(config.nominalVoltage.coerceAtMost(config.bulkChargeStartVoltage - 0.4f), minVoltage, voltageRange))
            lineTo(mapX(prechargeEnd), mapY(config.bulkChargeStartVoltage, minVoltage, voltageRange))
            lineTo(mapX(bulkEnd), mapY(config.fastChargeVoltage, minVoltage, voltageRange))
            lineTo(mapX(absorptionEnd), mapY(config.fastChargeVoltage, minVoltage, voltageRange))
            lineTo(mapX(floatDropEnd), mapY(config.floatChargeVoltage, minVoltage, voltageRange))
            lineTo(mapX(floatEnd), mapY(config.floatChargeVoltage, minVoltage, voltageRange))
        }

        drawPath(
            path = curvePath,
            color = Color(0xFF2196F3),
            style = Stroke(width = if (isExpanded) 5f else 4f, cap = StrokeCap.Round)
        )

        // These three points sit on curve corners; textProgress and textOffsetY move each label
        // away from its point so the labels do not sit on the line.
        val curvePoints = listOf(
            CurvePointMarker(
                label = StringResources.getString("bulkStartCompact", language),
                voltage = config.bulkChargeStartVoltage,
                progress = prechargeEnd,
                color = Color(0xFF1976D2),
                textProgress = 0.07f,
                textOffsetY = -8f
            ),
            CurvePointMarker(
                label = StringResources.getString("fastChargeCompact", language),
                voltage = config.fastChargeVoltage,
                progress = bulkEnd,
                color = Color(0xFF1976D2),
                textProgress = 0.50f,
                textOffsetY = -34f
            ),
            CurvePointMarker(
                label = StringResources.getString("floatChargeCompact", language),
                voltage = config.floatChargeVoltage,
                progress = floatDropEnd,
                color = Color(0xFF1976D2),
                textProgress = 0.93f,
                textOffsetY = -6f
            )
        )

        // Name and value sizes grow in the expanded view, and the non-English sizes are larger at
        // each scale.
        val pointLabelNameSize = if (isExpanded) {
            if (isEnglish) 28f else 31f
        } else {
            if (isEnglish) 22f else 26f
        }
        val pointLabelValueSize = if (isExpanded) {
            if (isEnglish) 26f else 29f
        } else {
            if (isEnglish) 21f else 25f
        }

        // The label baseline is clamped between 26px below the plot top and 16px above the plot
        // bottom; for example, markerY 50 with offset −34 and paddingTop 40 gives 16, which is
        // raised to 66.
        curvePoints.forEach { point ->
            val markerX = mapX(point.progress)
            val markerY = mapY(point.voltage, minVoltage, voltageRange)
            val labelX = mapX(point.textProgress)
            val labelY = (markerY + point.textOffsetY).coerceIn(
                paddingTop + 26f,
                paddingTop + plotHeight - 16f
            )

            // A larger white disc under a smaller coloured one gives each point a white ring that
            // separates it from the curve.
            drawCircle(
                color = Color.White,
                radius = if (isExpanded) 9f else 8f,
                center = Offset(markerX, markerY)
            )
            drawCircle(
                color = point.color,
                radius = if (isExpanded) 5.5f else 5f,
                center = Offset(markerX, markerY)
            )

            // The leader runs from the point to 10px above the label's name baseline.
            drawLine(
                color = point.color.copy(alpha = 0.85f),
                start = Offset(markerX, markerY),
                end = Offset(labelX, labelY - 10f),
                strokeWidth = if (isExpanded) 2f else 1.5f
            )

            canvas.drawText(
                point.label,
                labelX,
                labelY,
                android.graphics.Paint().apply {
                    color = point.color.toArgb()
                    textSize = pointLabelNameSize
                    textAlign = android.graphics.Paint.Align.CENTER
                    isFakeBoldText = true
                    isAntiAlias = true
                }
            )
            // The voltage is drawn 24px below the name baseline and shares the name's horizontal
            // centre.
            canvas.drawText(
                "%.1fV".format(point.voltage),
                labelX,
                labelY + 24f,
                android.graphics.Paint().apply {
                    color = point.color.toArgb()
                    textSize = pointLabelValueSize
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                }
            )
        }

        // 右侧标签按电压从高到低排序，并保证最小纵向间距。
        val stackedMarkers = thresholdMarkers.sortedByDescending { it.voltage }
        // Sorting by falling voltage means labels are placed from the top of the plot downward,
        // which lets each label only ever be pushed further down.
        val thresholdNameSize = if (isExpanded) {
            if (isEnglish) 24f else 26f
        } else {
            if (isEnglish) 20f else 22f
        }
        val thresholdValueSize = if (isExpanded) {
            if (isEnglish) 23f else 25f
        } else {
            if (isEnglish) 19f else 22f
        }
        // minLabelGap is the smallest baseline distance allowed between consecutive stacked
        // labels.
        val minLabelGap = if (isExpanded) 38f else 32f
        // labelX is the right edge of the right-aligned threshold text, set inside the right
        // margin so the text extends leftward toward the plot.
        val labelX = paddingLeft + plotWidth + if (isExpanded) {
            if (isEnglish) 102f else 86f
        } else {
            if (isEnglish) 82f else 74f
        }
        // Negative infinity marks that no label has been placed yet.
        var previousY = Float.NEGATIVE_INFINITY

        // Each label stays at its own height unless that is closer than minLabelGap to the
        // previous one, and it is capped 8px above the plot bottom. For example, anchors at 60, 75
        // and 200 with a gap of 32 become 60, 92 and 200.
        stackedMarkers.forEach { marker ->
            val anchorY = mapY(marker.voltage, minVoltage, voltageRange)
            val adjustedY = if (previousY == Float.NEGATIVE_INFINITY) {
                anchorY
            } else {
                max(anchorY, previousY + minLabelGap)
            }.coerceAtMost(paddingTop + plotHeight - 8f)

            val anchorX = mapX(marker.anchorProgress)
            // The leader starts on the marker's dashed line at its anchorProgress and bends to the
            // label's adjusted height, 10px left of the text's right edge.
            drawLine(
                color = marker.color.copy(alpha = 0.8f),
                start = Offset(anchorX, anchorY),
                end = Offset(labelX - 10f, adjustedY),
                strokeWidth = 1.5f
            )
            drawCircle(
                color = marker.color,
                radius = if (isExpanded) 4.5f else 4f,
                center = Offset(anchorX, anchorY)
            )

            // Both threshold texts are right-aligned at labelX: the name sits 3px above adjustedY
            // and the voltage 16px below it.
            canvas.drawText(
                marker.label,
                labelX,
                adjustedY - 3f,
                android.graphics.Paint().apply {
                    color = marker.color.toArgb()
                    textSize = thresholdNameSize
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isFakeBoldText = true
                    isAntiAlias = true
                }
            )
            canvas.drawText(
                "%.1fV".format(marker.voltage),
                labelX,
                adjustedY + 16f,
                android.graphics.Paint().apply {
                    color = marker.color.toArgb()
                    textSize = thresholdValueSize
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isAntiAlias = true
                }
            )

            // The adjusted y is stored rather than the anchor y, so pushes add up down the stack.
            previousY = adjustedY
        }

        // 底部阶段文字，位于各阶段区间中点。
        val stageLabelSize = if (isExpanded) {
            if (isEnglish) 24f else 28f
        } else {
            if (isEnglish) 20f else 24f
        }
        // Each name is centred on its band's midpoint, at 0.075, 0.30, 0.60 and 0.875 of the plot
        // width, with its baseline 42px below the plot bottom inside the 64px or 72px bottom
        // margin.
        listOf(
            prechargeEnd / 2f to StringResources.getString("prechargeChart", language),
            prechargeEnd + (bulkEnd - prechargeEnd) / 2f to StringResources.getString("bulkChart", language),
            bulkEnd + (absorptionEnd - bulkEnd) / 2f to StringResources.getString("absorptionChart", language),
            absorptionEnd + (floatEnd - absorptionEnd) / 2f to StringResources.getString("floatChart", language)
        ).forEach { (progress, label) ->
            canvas.drawText(
                label,
                mapX(progress),
                paddingTop + plotHeight + 42f,
                android.graphics.Paint().apply {
                    color = Color(0xFF333333).toArgb()
                    textSize = stageLabelSize
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                }
            )
        }
    }
}
