/*
 * Renders a voltage-versus-capacity card from a list of measured points, split by phase into
 * discharge (phase 0) and charge (phase 1) series. VoltageCapacityChart works out capacity spans
 * and voltage extremes for two rows of StatItem summaries, then passes the same list to
 * VoltageCapacityChartCanvas. The canvas draws one shared voltage axis against two capacity axes
 * placed side by side. Point placement goes through mapX, which needs the per-phase capacity
 * minima and maxima and the region geometry computed in the canvas. Text comes from
 * StringResources keyed by the language argument, and numbers are formatted by formatCapacityAh
 * and formatCapacityTick.
 */
package com.example.ble_demo.ui.components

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Lays out a fixed 420 dp card in three parts: title and legend, then statistics and a hint only
 * when dataPoints is not empty, then a chart area that fills the remaining height. Points whose
 * phase is neither 0 nor 1 take no part in the capacity figures or curves, but they still count
 * toward the voltage statistics.
 */
@Composable
fun VoltageCapacityChart(
    dataPoints: List<VoltageCapacityPoint>,
    language: String,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(420.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
        ) {
            // Chart title and legend
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("voltageCapacityCurve", language),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The only legend entry is one swatch in the charge blue labelled V-Ah; the
                    // green discharge curve has no entry of its own.
                    LegendItem(Color(0xFF42A5F5), "V-Ah")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // With an empty list this whole block is skipped, so no statistics rows are laid out
            // and the weighted chart area below grows to take their height.
            if (dataPoints.isNotEmpty()) {
                // Filtering keeps each phase in the list's original order, but the statistics use
                // only minima and maxima, so order does not matter here.
                val dischargePoints = dataPoints.filter { it.phase == 0 }
                val chargePoints = dataPoints.filter { it.phase == 1 }

                val dischargeMin = dischargePoints.minOfOrNull { it.capacity } ?: 0f
                val dischargeMax = dischargePoints.maxOfOrNull { it.capacity } ?: 0f
                val chargeMin = chargePoints.minOfOrNull { it.capacity } ?: 0f
                val chargeMax = chargePoints.maxOfOrNull { it.capacity } ?: 0f
                // Each span is max minus min within its phase, so a series that starts at a
                // non-zero capacity reports only what it added. A phase with no points gets 0 from
                // the null fallbacks above.
                val dischargeRange = (dischargeMax - dischargeMin).coerceAtLeast(0f)
                val chargeRange = (chargeMax - chargeMin).coerceAtLeast(0f)
                // Scales the charge span up as if it were 95 percent of full capacity; for
                // example, a charge span of 1.9 Ah gives 2.0 Ah. A zero span yields 0 instead of
                // dividing.
                val estimatedCapacity95 = if (chargeRange > 0f) chargeRange / 0.95f else 0f
                // The largest of the three figures sets the decimal count for all of them, so the
                // three values share one precision. The estimate is never below the charge span,
                // so in effect this is the larger of the discharge span and the estimate.
                val maxCapForDisplay = max(dischargeRange, max(chargeRange, estimatedCapacity95))

                // Data statistics - three columns layout
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each StatItem gets weight(1f), so the three share the row width equally.
                    StatItem(
                        label = StringResources.getString("dischargeCapacity", language),
                        value = formatCapacityAh(maxCapForDisplay, dischargeRange),
                        color = Color(0xFF4CAF50),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("chargeCapacity", language),
                        value = formatCapacityAh(maxCapForDisplay, chargeRange),
                        color = Color(0xFF42A5F5),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("estimatedCapacity95", language),
                        value = formatCapacityAh(maxCapForDisplay, estimatedCapacity95),
                        color = Color(0xFFFF9800),
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))

                Text(
                    text = StringResources.getString("estimatedCapacityHint95", language),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF9E9E9E),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )

                // Start voltage is the first element of the list as given, whatever its phase.
                // minOf and maxOf cannot throw here because this branch runs only for a non-empty
                // list.
                val startVoltage = dataPoints.first().voltage
                val minVoltage = dataPoints.minOf { it.voltage }
                val maxVoltage = dataPoints.maxOf { it.voltage }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    StatItem(
                        label = StringResources.getString("startVoltage", language),
                        value = String.format("%.2fV", startVoltage),
                        color = Color(0xFF66BB6A),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("minVoltageStat", language),
                        value = String.format("%.2fV", minVoltage),
                        color = Color(0xFF9E9E9E),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("maxVoltageStat", language),
                        value = String.format("%.2fV", maxVoltage),
                        color = Color(0xFFEF5350),
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // This spacer appears in both states. The Box after it uses weight(1f) to take the
            // rest of the card's height, less its own 8 dp padding.
            Spacer(modifier = Modifier.height(12.dp))

            // Chart area (take remaining height)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color(0xFFF8F9FA), RoundedCornerShape(8.dp))
                    .padding(8.dp)
            ) {
                if (dataPoints.isEmpty()) {
                    // 显示无数据状态
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = StringResources.getString("noData", language),
                                color = Color.Gray,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                text = StringResources.getString("clickGetDataButton", language),
                                color = Color.LightGray,
                                fontSize = 14.sp
                            )
                        }
                    }
                } else {
                    // 显示图表
                    VoltageCapacityChartCanvas(
                        dataPoints = dataPoints,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * Draws the grid, axis labels, both curves and their markers on a Canvas in pixel units. All
 * geometry is recomputed from size on every draw, so the chart follows whatever size the layout
 * gives it. Its only caller passes a non-empty list.
 */
@Composable
private fun VoltageCapacityChartCanvas(
    dataPoints: List<VoltageCapacityPoint>,
    modifier: Modifier = Modifier
) {
    // A new android.graphics.Paint is built for each label inside this draw block, so each draw
    // pass creates a fresh set of them.
    Canvas(modifier = modifier) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        // Paddings are raw pixels, not dp, matching the pixel text sizes of the Paint labels
        // below.
        val paddingLeft = 110f // Room for the voltage labels
        val paddingRight = 40f
        val paddingTop = 30f
        val paddingBottom = 70f // Room for the capacity axis labels

        // Example: a 760 by 400 px canvas leaves a 610 by 300 px plot area inside the paddings.
        val chartWidth = canvasWidth - paddingLeft - paddingRight
        val chartHeight = canvasHeight - paddingTop - paddingBottom

        val dischargeData = dataPoints.filter { it.phase == 0 }
        val chargeData = dataPoints.filter { it.phase == 1 }

        // The same per-phase minima and maxima feed both the tick labels and mapX, so ticks and
        // points share one scale per region.
        val maxDischargeCapacity = dischargeData.maxOfOrNull { it.capacity } ?: 0f
        val maxChargeCapacity = chargeData.maxOfOrNull { it.capacity } ?: 0f
        val minDischargeCapacity = dischargeData.minOfOrNull { it.capacity } ?: 0f
        val minChargeCapacity = chargeData.minOfOrNull { it.capacity } ?: 0f
        // Half a volt of headroom on each side keeps the extreme points off the plot edges. It
        // also makes maxVoltage minus minVoltage at least 1, so the y formula below never divides
        // by zero. The 15 and 11 fallbacks apply only to an empty list.
        val maxVoltage = dataPoints.maxOfOrNull { it.voltage }?.plus(0.5f) ?: 15f
        val minVoltage = dataPoints.minOfOrNull { it.voltage }?.minus(0.5f) ?: 11f
        val capacityUnit = "Ah" // unify display unit in Ah

        // Draw grid lines
        val gridColor = Color(0xFFE0E0E0)
        val gridLines = 5

        // Horizontal grid lines (voltage grid lines)
        for (i in 0..gridLines) {
            // Row 0 is the top line and carries maxVoltage; row 5 is the bottom line and carries
            // minVoltage. Example: voltages from 12.0 to 13.0 give an 11.5 to 13.5 axis, labelled
            // 13.5, 13.1, 12.7, 12.3, 11.9 and 11.5.
            val y = paddingTop + (chartHeight / gridLines) * i
            drawLine(
                color = gridColor,
                start = Offset(paddingLeft, y),
                end = Offset(paddingLeft + chartWidth, y),
                strokeWidth = 1f
            )

            // Voltage axis labels
            val voltage = maxVoltage - (maxVoltage - minVoltage) * i / gridLines
            // Right alignment puts each label's end at the given x, so labels of any width finish
            // 18 px left of the plot edge.
            drawContext.canvas.nativeCanvas.drawText(
                String.format("%.1fV", voltage),
                paddingLeft - 18f, // Gap between the labels and the axis
                y + 7f, // Shift down to center the text on the grid line
                android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#666666")
                    textSize = 28f
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isAntiAlias = true
                }
            )
        }

        // Dual X axes layout (discharge: 40% width on left; charge: 60% width on right with padding)
        val combinedPadding = 24f
        // The 24 px gap is removed first and the rest is split 40/60. Example: a 610 px plot gives
        // 586 px effective width, a 234.4 px discharge region, and a 351.6 px charge region.
        // splitX lands at 344.4, and the charge region runs from 368.4 to 720, the plot's right
        // edge.
        val effectiveWidth = chartWidth - combinedPadding
        val leftRegionWidth = effectiveWidth * 0.4f
        val rightRegionWidth = effectiveWidth * 0.6f
        val splitX = paddingLeft + leftRegionWidth

        // Discharge region grid lines and axis labels
        for (i in 0..gridLines) {
            // There are six lines, for i from 0 to 5, so the last one lies exactly on splitX.
            val x = paddingLeft + (leftRegionWidth / gridLines) * i
            drawLine(
                color = gridColor,
                start = Offset(x, paddingTop),
                end = Offset(x, paddingTop + chartHeight),
                strokeWidth = 1f
            )
            // Labels step from the minimum to the maximum capacity in fifths, as mapX places the
            // points. Example: min 0 and max 2.5 give 0.00, 0.50, 1.00, 1.50 and 2.00, and the
            // 2.50 label at i == 5 is skipped below.
            val cap = if (maxDischargeCapacity > 0f) (minDischargeCapacity + (maxDischargeCapacity - minDischargeCapacity) * i / gridLines) else 0f
            if (i != gridLines) {
                drawContext.canvas.nativeCanvas.drawText(
                    formatCapacityTick(cap), // discharge axis: 2 decimal places, unit omitted
                    x,
                    paddingTop + chartHeight + 35f, // Below the chart area
                    android.graphics.Paint().apply {
                        color = android.graphics.Color.parseColor("#4CAF50")
                        textSize = 28f
                        textAlign = android.graphics.Paint.Align.CENTER
                        isAntiAlias = true
                    }
                )
            }
        }

        // Charge region grid lines and axis labels
        for (i in 0..gridLines) {
            val x = splitX + combinedPadding + (rightRegionWidth / gridLines) * i
            drawLine(
                color = gridColor,
                start = Offset(x, paddingTop),
                end = Offset(x, paddingTop + chartHeight),
                strokeWidth = 1f
            )
            // Charge ticks step from the charge minimum to the maximum in fifths across the right
            // region. Unlike the discharge axis, all six labels are drawn, the last at the plot's
            // right edge. If no charge capacity is above zero, every label reads 0.00.
            val cap = if (maxChargeCapacity > 0f) (minChargeCapacity + (maxChargeCapacity - minChargeCapacity) * i / gridLines) else 0f
            drawContext.canvas.nativeCanvas.drawText(
                formatCapacityTick(cap), // charge axis: 2 decimal places, unit omitted
                x,
                paddingTop + chartHeight + 35f, // Below the chart area
                android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#42A5F5")
                    textSize = 28f
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                }
            )
        }

        // Discharge curve (green)
        if (dischargeData.size >= 2 && maxDischargeCapacity > 0f) {
            // A curve is drawn only when its phase has at least two points and a positive maximum
            // capacity; otherwise neither its line nor its markers appear.
            val path = Path()
            val firstPoint = dischargeData.first()
            val firstX = mapX(minDischargeCapacity, maxDischargeCapacity, paddingLeft, leftRegionWidth, minChargeCapacity, maxChargeCapacity, splitX, combinedPadding, rightRegionWidth, firstPoint)
            // Voltage maps linearly upward, with minVoltage on the bottom edge and maxVoltage on
            // the top edge. Example: on an 11.5 to 13.5 axis with a 300 px plot, 12.5 V lands at
            // 30 + 300 − 150 = 180 px.
            val firstY = paddingTop + chartHeight - ((firstPoint.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight)
            path.moveTo(firstX, firstY)

            // Points are joined in list order, not sorted by capacity, so samples out of capacity
            // order make the line double back.
            for (i in 1 until dischargeData.size) {
                val point = dischargeData[i]
                val x = mapX(minDischargeCapacity, maxDischargeCapacity, paddingLeft, leftRegionWidth, minChargeCapacity, maxChargeCapacity, splitX, combinedPadding, rightRegionWidth, point)
                val y = paddingTop + chartHeight - ((point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight)
                path.lineTo(x, y)
            }

            drawPath(
                path = path,
                color = Color(0xFF4CAF50),
                style = Stroke(width = 4f, cap = StrokeCap.Round)
            )

            // Draw discharge data points
            for (point in dischargeData) {
                val x = mapX(minDischargeCapacity, maxDischargeCapacity, paddingLeft, leftRegionWidth, minChargeCapacity, maxChargeCapacity, splitX, combinedPadding, rightRegionWidth, point)
                val y = paddingTop + chartHeight - ((point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight)

                // The white disc of radius 6 is drawn before the green one of radius 4. This
                // leaves a 2 px white ring that sets the marker off from the line; drawing them in
                // the other order would hide the green dot.
                drawCircle(
                    color = Color.White,
                    radius = 6f,
                    center = Offset(x, y)
                )

                drawCircle(
                    color = Color(0xFF4CAF50),
                    radius = 4f,
                    center = Offset(x, y)
                )
            }
        }

        // Charge curve (blue)
        if (chargeData.size >= 2 && maxChargeCapacity > 0f) {
            val path = Path()
            val firstPoint = chargeData.first()
            // Charge points go through the same mapX call, including the discharge bounds; mapX
            // takes its charge branch because the phase is not 0.
            val firstX = mapX(minDischargeCapacity, maxDischargeCapacity, paddingLeft, leftRegionWidth, minChargeCapacity, maxChargeCapacity, splitX, combinedPadding, rightRegionWidth, firstPoint)
            val firstY = paddingTop + chartHeight - ((firstPoint.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight)
            path.moveTo(firstX, firstY)

            for (i in 1 until chargeData.size) {
                val point = chargeData[i]
                val x = mapX(minDischargeCapacity, maxDischargeCapacity, paddingLeft, leftRegionWidth, minChargeCapacity, maxChargeCapacity, splitX, combinedPadding, rightRegionWidth, point)
                val y = paddingTop + chartHeight - ((point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight)
                path.lineTo(x, y)
            }

            drawPath(
                path = path,
                color = Color(0xFF42A5F5),
                style = Stroke(width = 4f, cap = StrokeCap.Round)
            )

            // Draw charge data points
            for (point in chargeData) {
                val x = mapX(minDischargeCapacity, maxDischargeCapacity, paddingLeft, leftRegionWidth, minChargeCapacity, maxChargeCapacity, splitX, combinedPadding, rightRegionWidth, point)
                val y = paddingTop + chartHeight - ((point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight)

                drawCircle(
                    color = Color.White,
                    radius = 6f,
                    center = Offset(x, y)
                )

                drawCircle(
                    color = Color(0xFF42A5F5),
                    radius = 4f,
                    center = Offset(x, y)
                )
            }
        }

        // Draw region label text
        drawContext.canvas.nativeCanvas.drawText(
            "Discharge ($capacityUnit)",
            paddingLeft + leftRegionWidth / 2f,
            canvasHeight - 8f,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#4CAF50")
                textSize = 28f
                textAlign = android.graphics.Paint.Align.CENTER
                isFakeBoldText = true
            }
        )
        // Both region captions sit 8 px above the canvas bottom, below the tick labels at plot
        // bottom + 35, each centred in its own region.
        drawContext.canvas.nativeCanvas.drawText(
            "Charge ($capacityUnit)",
            splitX + combinedPadding + rightRegionWidth / 2f,
            canvasHeight - 8f,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#42A5F5")
                textSize = 28f
                textAlign = android.graphics.Paint.Align.CENTER
                isFakeBoldText = true
            }
        )

        // Draw region divider line (middle)
        drawLine(
            color = Color(0xFFBDBDBD),
            start = Offset(splitX, paddingTop),
            end = Offset(splitX, paddingTop + chartHeight),
            strokeWidth = 1f
        )
        // Together with the line at splitX, this line marks out the 24 px gap between the two
        // capacity axes.
        drawLine(
            color = Color(0xFFBDBDBD),
            start = Offset(splitX + combinedPadding, paddingTop),
            end = Offset(splitX + combinedPadding, paddingTop + chartHeight),
            strokeWidth = 1f
        )

        // Draw axis labels
        drawContext.canvas.nativeCanvas.apply {
            // The save and restore calls bracket the rotation so that it applies only to this
            // caption.
            save()
            // Rotating −90 degrees about (18, vertical centre) turns the text baseline upward, so
            // the centred caption reads bottom to top along the left edge.
            rotate(-90f, 18f, paddingTop + chartHeight / 2)
            drawText("Voltage (V)", 18f, paddingTop + chartHeight / 2,
                android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#333333")
                    textSize = 30f
                    textAlign = android.graphics.Paint.Align.CENTER
                    isFakeBoldText = true
                })
            restore()
        }

    }
}

/**
 * String.format rounds rather than truncates, so 1.236 becomes "1.24". It uses the default locale,
 * so the decimal separator follows device settings.
 */
private fun formatCapacityTick(capAh: Float): String {
    // Use two decimal places, omit unit to avoid mixed display; unit annotation is added in axis caption
    return String.format("%.2f", capAh)
}

/**
 * Example: with a largest figure of 0.8 Ah, a value of 0.76 prints as "0.760 Ah"; with a largest
 * figure of 2.0 Ah, a value of 1.9 prints as "1.90 Ah".
 */
private fun formatCapacityAh(maxCapForDisplay: Float, valueAh: Float): String {
    // Decide number of decimals based on range: small range use 3 decimals, larger range use 2 decimals; uniformly display in Ah
    val decimals = if (maxCapForDisplay < 1f) 3 else 2
    return String.format("%.${decimals}f Ah", valueAh)
}

/**
 * Maps a point's capacity to an x position inside its phase's region. Phase 0 goes into the left
 * region starting at startX, and any other phase goes into the right region starting after the
 * gap. Only the bounds for the chosen branch are used.
 */
private fun mapX(
    minDischarge: Float,
    maxDischarge: Float,
    startX: Float,
    widthDischarge: Float,
    minCharge: Float,
    maxCharge: Float,
    splitX: Float,
    combinedPadding: Float,
    widthCharge: Float,
    point: VoltageCapacityPoint
): Float {
    return if (point.phase == 0) {
        // Discharge region: growing from left to right
        val denom = (maxDischarge - minDischarge)
        // A zero span, such as a single point or all-equal capacities, pins every point to the
        // region's left edge instead of dividing by zero.
        if (denom <= 0f) {
            startX
        } else {
            // Clamping keeps every point within its region. Example: with min 0.5, max 2.5 and a
            // capacity of 1.5, normalized is 0.5, so x is startX plus half the region width.
            val normalized = ((point.capacity - minDischarge) / denom).coerceIn(0f, 1f)
            startX + normalized * widthDischarge
        }
    } else {
        // Charge region: starts again after the gap and grows from left to right
        val denom = (maxCharge - minCharge)
        // The same zero-span rule applies here: every charge point sits on the gap's right
        // boundary line.
        if (denom <= 0f) {
            splitX + combinedPadding
        } else {
            val normalized = ((point.capacity - minCharge) / denom).coerceIn(0f, 1f)
            (splitX + combinedPadding) + normalized * widthCharge
        }
    }
}

/**
 * Draws a 12 by 3 dp rounded bar as a short line swatch, followed by a small grey label.
 */
@Composable
private fun LegendItem(
    color: Color,
    label: String
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(
            modifier = Modifier
                .size(12.dp, 3.dp)
                .background(color, RoundedCornerShape(2.dp))
        )
        Text(
            text = label,
            color = Color(0xFF666666),
            fontSize = 11.sp
        )
    }
}

/**
 * Stacks a small grey label above a bold coloured value, centred horizontally; the caller's
 * modifier carries the row weight.
 */
@Composable
private fun StatItem(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color(0xFF999999),
            fontSize = 11.sp
        )
        Text(
            text = value,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
