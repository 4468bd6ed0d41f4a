/*
 * Renders a card with a live voltage chart for solar-panel and battery readings taken from a list
 * of RealtimeDataPoint samples. VoltageChart builds the card: a title row, two rows of
 * current/average/maximum figures, and either an empty-state message or VoltageChartCanvas.
 * VoltageChartCanvas turns each sample's timestamp into seconds since the first sample and picks
 * one padded voltage range shared by both series. It then passes these values to the DrawScope
 * helpers, which draw in this order: grid, axis labels, solar curve, battery curve, and optional
 * sample dots, so each layer paints over the one before.
 */
package com.example.ble_demo.ui.components

import android.graphics.Color as AndroidColor
import android.graphics.Paint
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint as ComposePaint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint

/**
 * 电压图表组件 — 显示太阳能板和电池的实时电压变化。
 */
@Composable
fun VoltageChart(
    realtimeDataPoints: List<RealtimeDataPoint>,
    modifier: Modifier = Modifier,
    language: String = "zh",
    windowSeconds: Int = 60,
    onWindowChanged: (Int) -> Unit = {}
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(340.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            // 标题栏
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("voltageChart", language),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black
                )
            // Empty surface with a fixed height and no width or content; it only takes up space at
            // the end of the title row.
            Surface(
                modifier = Modifier.height(28.dp),
                shape = RoundedCornerShape(6.dp),
                color = Color(0xFF2196F3)
            ) {}
            }
            Spacer(modifier = Modifier.height(8.dp))

            // 统计信息（分组显示太阳能和电池）
            if (realtimeDataPoints.isNotEmpty()) {
                val currentSolar = realtimeDataPoints.lastOrNull()?.solarPanel?.voltage ?: 0f
                val currentBattery = realtimeDataPoints.lastOrNull()?.battery?.voltage ?: 0f
                // Float voltages are averaged as Double and narrowed back to Float; for readings
                // 12.0, 12.4 and 12.8 the average is 12.4.
                val averageSolar = realtimeDataPoints.map { it.solarPanel.voltage }.average().toFloat()
                val averageBattery = realtimeDataPoints.map { it.battery.voltage }.average().toFloat()
                val maxSolar = realtimeDataPoints.maxOfOrNull { it.solarPanel.voltage } ?: 0f
                val maxBattery = realtimeDataPoints.maxOfOrNull { it.battery.voltage } ?: 0f

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // String.format without a locale uses the device default, so the decimal
                    // separator can be a comma on some locales.
                    Text(
                        text = "${StringResources.getString("solarCurrent", language)}: ${String.format("%.1f", currentSolar)}V",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFFFF9800)
                    )
                    Text(
                        text = "${StringResources.getString("average", language)}: ${String.format("%.1f", averageSolar)}V",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFFFF9800)
                    )
                    Text(
                        text = "${StringResources.getString("maximum", language)}: ${String.format("%.1f", maxSolar)}V",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFFFF9800)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "${StringResources.getString("batteryCurrent", language)}: ${String.format("%.1f", currentBattery)}V",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF4CAF50)
                    )
                    Text(
                        text = "${StringResources.getString("average", language)}: ${String.format("%.1f", averageBattery)}V",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF4CAF50)
                    )
                    Text(
                        text = "${StringResources.getString("maximum", language)}: ${String.format("%.1f", maxBattery)}V",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF4CAF50)
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // 图表区域
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF8F9FA))
            ) {
                if (realtimeDataPoints.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = StringResources.getString("noData", language),
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.Gray
                        )
                        Text(
                            text = StringResources.getString("connectToStartCollecting", language),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                    }
                } else {
                    // A window longer than 120 seconds switches the time labels to minutes and
                    // hides the per-sample dots.
                    VoltageChartCanvas(
                        dataPoints = realtimeDataPoints,
                        modifier = Modifier.fillMaxSize(),
                        isLongWindow = windowSeconds > 120
                    )
                }
            }
        }
    }
}

/**
 * 电压图表 Canvas — 真正的时间横坐标，直接映射秒数
 */
@Composable
private fun VoltageChartCanvas(
    dataPoints: List<RealtimeDataPoint>,
    modifier: Modifier = Modifier,
    isLongWindow: Boolean = false
) {
    val density = LocalDensity.current
    // Timestamps are divided by 1000 and labelled in seconds, so they are handled as milliseconds;
    // the first sample is time zero.
    val startTime = dataPoints.firstOrNull()?.timestamp ?: 0L
    val elapsedSeconds = dataPoints.map { (it.timestamp - startTime) / 1000f }
    // The last sample's offset sets the right edge of the chart, with a minimum of 1 s so later
    // divisions never divide by zero. For timestamps 1000, 3000 and 31000, the offsets are 0, 2
    // and 30, and totalSeconds is 30. A single sample gives offset 0 and totalSeconds 1.
    val totalSeconds = maxOf(elapsedSeconds.lastOrNull() ?: 1f, 1f)

    Canvas(modifier = modifier) {
        if (dataPoints.isEmpty()) return@Canvas

        // The left margin leaves room for the right-aligned voltage labels, and the bottom margin
        // leaves room for the time labels.
        val padL = 38.dp.toPx()
        val padR = 6.dp.toPx()
        val padT = 10.dp.toPx()
        val padB = 26.dp.toPx()
        // The plot size is kept at least 1 px, so a very small canvas never produces a zero or
        // negative width or height.
        val chartW = (size.width - padL - padR).coerceAtLeast(1f)
        val chartH = (size.height - padT - padB).coerceAtLeast(1f)

        val solarVoltages = dataPoints.map { it.solarPanel.voltage }
        val batteryVoltages = dataPoints.map { it.battery.voltage }
        // Both series share one vertical scale, so their curves can be compared directly.
        val allVoltages = solarVoltages + batteryVoltages

        // The top of the scale is raised to at least 1 V. The span between top and bottom is kept
        // at least 0.1 V, so a flat signal still gets a usable range.
        val rawMax = maxOf(allVoltages.maxOrNull() ?: 0f, 1f)
        val rawMin = allVoltages.minOrNull() ?: 0f
        val rawRange = (rawMax - rawMin).coerceAtLeast(0.1f)
        // The margin is 15% of the span but never less than 0.2 V. For solar 18–20 V and battery
        // 12–13 V: span 8, margin 1.2, axis 10.8–21.2 V. For a flat 12.0 V: span 0.1, margin 0.2,
        // axis 11.8–12.2 V.
        val headroom = maxOf(rawRange * 0.15f, 0.2f)

        val maxVolt = rawMax + headroom
        // When any reading is at or below 1 V, the axis starts at 0. Otherwise the margin is
        // subtracted but never taken below 0. In every case maxVolt is larger than minVolt, so the
        // helpers' range is positive.
        val minVolt = if (rawMin <= 1f) 0f else maxOf(rawMin - headroom, 0f)

        drawTimeGrid(padL, padT, chartW, chartH)
        drawTimeAxisLabels(
            padL,
            padT,
            chartW,
            chartH,
            maxVolt,
            minVolt,
            totalSeconds,
            isLongWindow,
            density
        )
        drawSolarVoltageCurve(
            dataPoints,
            elapsedSeconds,
            totalSeconds,
            padL,
            padT,
            chartW,
            chartH,
            maxVolt,
            minVolt
        )
        drawBatteryVoltageCurve(
            dataPoints,
            elapsedSeconds,
            totalSeconds,
            padL,
            padT,
            chartW,
            chartH,
            maxVolt,
            minVolt
        )
        // The dots are drawn last so they sit on top of both curves.
        if (!isLongWindow) {
            drawTimeDataPoints(
                dataPoints,
                elapsedSeconds,
                totalSeconds,
                padL,
                padT,
                chartW,
                chartH,
                maxVolt,
                minVolt
            )
        }
    }
}

/**
 * Draws seven vertical and seven horizontal lines (i from 0 to 6), which split the plot into six
 * equal bands. The label helper uses the same count, so its ticks line up with these lines.
 */
private fun DrawScope.drawTimeGrid(
    padL: Float, padT: Float, chartW: Float, chartH: Float
) {
    val gridColor = Color(0xFFE0E0E0)
    val strokeW = 1.dp.toPx()
    val steps = 6
    for (i in 0..steps) {
        val x = padL + (chartW * i / steps)
        drawLine(gridColor, Offset(x, padT), Offset(x, padT + chartH), strokeW)
        // Y grows downward on the canvas, so step 0 is the bottom edge and step 6 is the top.
        val y = padT + chartH - (chartH * i / steps)
        drawLine(gridColor, Offset(padL, y), Offset(padL + chartW, y), strokeW)
    }
}

private fun DrawScope.drawTimeAxisLabels(
    padL: Float, padT: Float, chartW: Float, chartH: Float,
    maxV: Float, minV: Float,
    totalSeconds: Float, isLongWindow: Boolean,
    density: Density
) {
    // A platform Paint is needed because text is drawn with the native canvas; the sp size is
    // converted with the density passed in by the caller.
    val labelPaint = ComposePaint().asFrameworkPaint().apply {
        color = AndroidColor.parseColor("#666666")
        textSize = with(density) { 10.sp.toPx() }
        textAlign = Paint.Align.RIGHT
        isAntiAlias = true
    }
    val steps = 6
    val voltRange = maxV - minV
    for (i in 0..steps) {
        val y = padT + chartH - (chartH * i / steps)
        // Each label is the voltage at its grid line. For an axis of 10.8–21.2 V, step 3 gives
        // 10.8 + 10.4 × 3 / 6 = 16.0, shown as "16.0V".
        val value = minV + voltRange * i / steps
        val text = "%.1f".format(value) + "V"
        // Labels are right-aligned 6 px left of the plot, and the baseline is moved down 4 px so
        // the text sits roughly centred on its grid line.
        drawContext.canvas.nativeCanvas.drawText(text, padL - 6f, y + 4f, labelPaint)
    }
    labelPaint.textAlign = Paint.Align.CENTER
    for (i in 0..steps) {
        val x = padL + chartW * i / steps
        val sec = totalSeconds * i / steps
        // Minute labels are truncated. For 300 s, step 1 is 50 s and shows "0m", and step 2 is 100
        // s and shows "1m". In seconds mode, 30 s gives 0s, 5s, … 30s.
        val label = if (isLongWindow) {
            "${(sec / 60).toInt()}m"
        } else {
            "${sec.toInt()}s"
        }
        // The first label is left-aligned and the last is right-aligned, so the edge labels stay
        // inside the plot width instead of being cut off by the canvas edges.
        labelPaint.textAlign = when (i) {
            0 -> Paint.Align.LEFT
            steps -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
        // The baseline offset is in raw pixels, while the bottom margin is in dp.
        drawContext.canvas.nativeCanvas.drawText(label, x, padT + chartH + 30f, labelPaint)
    }
}

private fun DrawScope.drawSolarVoltageCurve(
    dataPoints: List<RealtimeDataPoint>,
    elapsedSeconds: List<Float>,
    totalSeconds: Float,
    padL: Float, padT: Float, chartW: Float, chartH: Float,
    maxV: Float, minV: Float
) {
    // A path needs at least two points, so a single sample draws no solar line; in a short window
    // it still appears as a dot.
    if (dataPoints.size < 2) return
    val path = Path()
    val range = maxV - minV
    dataPoints.forEachIndexed { index, data ->
        val x = padL + (elapsedSeconds[index] / totalSeconds) * chartW
        // Voltages map linearly from minV at the bottom to maxV at the top. With 10.8–21.2 V, 16.0
        // V gives 0.5 and lands in the vertical middle. The 0.5 fallback centres the line if the
        // range is not positive.
        val normalized = if (range > 0f) (data.solarPanel.voltage - minV) / range else 0.5f
        val y = padT + chartH - (normalized * chartH)
        // The first sample starts the path, and each later sample extends it with a straight
        // segment, in list order.
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(
        path = path,
        color = Color(0xFFFF9800),
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )
}

private fun DrawScope.drawBatteryVoltageCurve(
    dataPoints: List<RealtimeDataPoint>,
    elapsedSeconds: List<Float>,
    totalSeconds: Float,
    padL: Float, padT: Float, chartW: Float, chartH: Float,
    maxV: Float, minV: Float
) {
    // As with the solar curve, fewer than two samples draw nothing.
    if (dataPoints.size < 2) return
    val path = Path()
    val range = maxV - minV
    dataPoints.forEachIndexed { index, data ->
        val x = padL + (elapsedSeconds[index] / totalSeconds) * chartW
        val normalized = if (range > 0f) (data.battery.voltage - minV) / range else 0.5f
        val y = padT + chartH - (normalized * chartH)
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // The battery curve is drawn after the solar curve, so it covers the solar curve where the two
    // overlap.
    drawPath(
        path = path,
        color = Color(0xFF4CAF50),
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )
}

private fun DrawScope.drawTimeDataPoints(
    dataPoints: List<RealtimeDataPoint>,
    elapsedSeconds: List<Float>,
    totalSeconds: Float,
    padL: Float, padT: Float, chartW: Float, chartH: Float,
    maxV: Float, minV: Float
) {
    // Uses the same x and y mapping as the two curves, so each dot lies exactly on its line.
    val range = maxV - minV
    dataPoints.forEachIndexed { index, data ->
        val x = padL + (elapsedSeconds[index] / totalSeconds) * chartW

        val yS = padT + chartH - ((if (range > 0f) (data.solarPanel.voltage - minV) / range else 0.5f) * chartH)
        // Solar dot, 1.5 dp radius, in the solar colour; the battery dot below uses the battery
        // colour.
        drawCircle(Color(0xFFFF9800), 1.5f.dp.toPx(), Offset(x, yS))

        val yB = padT + chartH - ((if (range > 0f) (data.battery.voltage - minV) / range else 0.5f) * chartH)
        drawCircle(Color(0xFF4CAF50), 1.5f.dp.toPx(), Offset(x, yB))
    }
}
