/*
 * Draws a card with a scrollable, zoomable line chart of a history series, plus a metric picker,
 * clear and refresh actions, summary statistics and a readout for a tapped point. VoltHistoryChart
 * holds the UI state: chosen metric, selected index, zoom factor, and the dialog and menu flags.
 * It maps each point to a float through the chosen metric and passes both lists to
 * VoltHistoryCanvas. The canvas works out a padded plot area and value bounds, draws grid, Y
 * labels, X time labels and curve in that order, and turns taps back into point indices through a
 * callback. Points are spaced evenly by index, not by timestamp; timestamps are used only for
 * labels.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.VoltHistoryPoint
import kotlin.math.roundToInt

/**
 * Stateful chart card. onClear runs only after the user confirms in the dialog, while onRefresh
 * runs straight from the refresh button. The statistics, selection and zoom rows appear only when
 * points is non-empty; an empty list shows a placeholder message instead of the canvas.
 */
@Composable
fun VoltHistoryChart(
    points: List<VoltHistoryPoint>,
    language: String = "zh",
    onRefresh: () -> Unit = {},
    onClear: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    var showClearDialog by remember { mutableStateOf(false) }
    // Keyed on points, so any new list drops the selection and an index from an older list cannot
    // point at the wrong sample.
    var selectedIndex by remember(points) { mutableStateOf<Int?>(null) }
    // Horizontal zoom factor, kept between 1 and 6 by the zoom buttons; 1 means the chart exactly
    // fills the visible width.
    var zoomLevel by remember { mutableStateOf(1f) }
    var selectedMetric by remember { mutableStateOf(VoltHistoryMetric.BatteryVoltage) }
    var metricMenuExpanded by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // Bounds check that yields null for an index outside the current list instead of throwing.
    val selectedPoint = selectedIndex?.takeIf { it in points.indices }?.let { points[it] }
    val metric = selectedMetric
    // One value per point, in the same order, so indices in metricValues and points always match;
    // recomputed only when the list or the metric changes.
    val metricValues = remember(points, metric) { points.map(metric::valueOf) }

    if (showClearDialog) {
        // Confirming clears the local selection before calling onClear, so no stale selection
        // remains when the caller empties the list.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        selectedIndex = null
                        onClear()
                    }
                ) {
                    Text(StringResources.getString("confirm", language))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text(StringResources.getString("cancel", language))
                }
            },
            title = { Text(StringResources.getString("clearVolt48hConfirmTitle", language)) },
            text = { Text(StringResources.getString("clearVolt48hConfirmMessage", language)) }
        )
    }

    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        modifier = modifier
            .fillMaxWidth()
            .height(410.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // Title row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = StringResources.getString("volt48hHistory", language),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = Color.Black
                    )
                    Text(
                        text = StringResources.getString("volt48hSubtitle", language),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(contentAlignment = Alignment.TopStart) {
                        OutlinedButton(
                            onClick = { metricMenuExpanded = true },
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                            modifier = Modifier.height(32.dp)
                        ) {
                            // The English label puts the localized curveType prefix before the
                            // metric name; every other language shows only the metric name.
                            Text(
                                text = if (language == "en") {
                                    "${StringResources.getString("curveType", language)}: ${StringResources.getString(selectedMetric.labelKey, language)} ▾"
                                } else {
                                    "${StringResources.getString(selectedMetric.labelKey, language)} ▾"
                                },
                                color = Color(0xFF1976D2),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        DropdownMenu(
                            expanded = metricMenuExpanded,
                            onDismissRequest = { metricMenuExpanded = false }
                        ) {
                            // One item for each metric enum entry. Choosing one also clears the
                            // selection, because the readout would otherwise show a value from the
                            // previous metric.
                            VoltHistoryMetric.entries.forEach { option ->
                                DropdownMenuItem(
                                    text = { 
                                        Text(StringResources.getString(option.labelKey, language)) 
                                    },
                                    onClick = {
                                        selectedMetric = option
                                        selectedIndex = null
                                        metricMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    // Clear button
                    IconButton(
                        onClick = { showClearDialog = true },
                        enabled = points.isNotEmpty(),
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = StringResources.getString("clearVolt48h", language),
                            tint = if (points.isNotEmpty()) Color(0xFFF44336) else Color.Gray
                        )
                    }
                    // Refresh button
                    IconButton(
                        onClick = onRefresh,
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = StringResources.getString("manualRequestHint", language),
                            tint = Color(0xFF2196F3)
                        )
                    }
                }
            }

            if (points.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                // Statistics row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // These fallbacks never take effect here, because this block runs only for a
                    // non-empty list and metricValues has the same size; current is the newest
                    // sample's value.
                    val current = metricValues.lastOrNull() ?: 0f
                    val max = metricValues.maxOrNull() ?: 0f
                    val min = metricValues.minOrNull() ?: 0f
                    Text(
                        text = "${StringResources.getString("currentValue", language)}: ${metric.format(current)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = metric.color,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "${StringResources.getString("maximum", language)}: ${metric.format(max)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = metric.color,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "${StringResources.getString("minimum", language)}: ${metric.format(min)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = metric.color,
                        fontWeight = FontWeight.Medium
                    )
                }

                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (selectedPoint != null) {
                            "${StringResources.getString("selectedPoint", language)}: ${formatHistoryTime(selectedPoint, selectedIndex ?: 0)}  ${metric.format(metric.valueOf(selectedPoint))}"
                        } else {
                            StringResources.getString("tapPointHint", language)
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF424242),
                        modifier = Modifier.weight(1f)
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Divides the zoom by 1.4 and floors it at 1. The 1.01 threshold allows
                        // for float drift: 1 × 1.4 ÷ 1.4 may not come back to exactly 1.
                        OutlinedButton(
                            onClick = { zoomLevel = (zoomLevel / 1.4f).coerceAtLeast(1f) },
                            enabled = zoomLevel > 1.01f,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                            modifier = Modifier.height(30.dp)
                        ) {
                            Text(StringResources.getString("zoomOut", language), style = MaterialTheme.typography.labelSmall)
                        }
                        // Multiplies by 1.4 with a ceiling of 6: 1 → 1.4 → 1.96 → 2.744 → 3.84 →
                        // 5.38 → 6. The 5.99 threshold disables the button once the ceiling is
                        // reached.
                        OutlinedButton(
                            onClick = { zoomLevel = (zoomLevel * 1.4f).coerceAtMost(6f) },
                            enabled = zoomLevel < 5.99f,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                            modifier = Modifier.height(30.dp)
                        ) {
                            Text(StringResources.getString("zoomIn", language), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Canvas area
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF8F9FA)),
                contentAlignment = Alignment.TopStart
            ) {
                if (points.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = StringResources.getString("volt48hNoData", language),
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.Gray
                        )
                        Text(
                            text = StringResources.getString("volt48hNoDataHint", language),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                    }
                } else {
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // Visible width in pixels. The canvas is made zoomLevel times wider; for
                        // example, 300 px at zoom 2 gives a 600 px chart that scrolls horizontally
                        // inside this box.
                        val contentWidthPx = with(LocalDensity.current) { maxWidth.toPx() }
                        val chartWidthPx = contentWidthPx *
                                zoomLevel.coerceIn(1f, 6f)
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .horizontalScroll(scrollState)
                        ) {
                            Box(
                                modifier = Modifier
                                    .width(with(LocalDensity.current) {
                                        chartWidthPx.toDp()
                                    })
                                    .fillMaxHeight()
                            ) {
                                VoltHistoryCanvas(
                                    points = points,
                                    values = metricValues,
                                    metric = metric,
                                    selectedIndex = selectedIndex,
                                    onPointSelected = { selectedIndex = it },
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the series and handles taps. values must line up index for index with points. Fewer than
 * two points draw nothing, and taps are then ignored.
 */
@Composable
private fun VoltHistoryCanvas(
    points: List<VoltHistoryPoint>,
    values: List<Float>,
    metric: VoltHistoryMetric,
    selectedIndex: Int?,
    onPointSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    Canvas(
        modifier = modifier
            .pointerInput(points, metric) {
                detectTapGestures { offset ->
                    val paddingLeft = 36.dp.toPx()
                    val paddingRight = 8.dp.toPx()
                    val chartWidth = (size.width - paddingLeft - paddingRight).coerceAtLeast(1f)
                    // Taps in the left label gutter or the right margin select nothing.
                    if (points.size < 2 || offset.x < paddingLeft || offset.x > paddingLeft + chartWidth) {
                        return@detectTapGestures
                    }
                    val percent = ((offset.x - paddingLeft) / chartWidth).coerceIn(0f, 1f)
                    // Turns the horizontal fraction into the nearest index. For example, with a
                    // 400 px plot, a tap 200 px into it is 0.5, and with 11 points 0.5 × 10 rounds
                    // to index 5.
                    onPointSelected((percent * (points.size - 1)).roundToInt().coerceIn(points.indices))
                }
            }
    ) {
        // At least two points are needed, because x spacing divides the width by size − 1.
        if (points.size < 2) return@Canvas

        val paddingLeft = 36.dp.toPx()
        val paddingRight = 8.dp.toPx()
        val paddingTop = 8.dp.toPx()
        val paddingBottom = 36.dp.toPx()
        val chartWidth = (size.width - paddingLeft - paddingRight).coerceAtLeast(1f)
        val chartHeight = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)

        // The fallbacks apply only to an empty list, which the early return above already
        // excludes.
        val rawMax = values.maxOrNull() ?: 1f
        val rawMin = values.minOrNull() ?: 0f
        // Pads the bounds by 10% of the data span, but by at least the metric's minMargin. For
        // example, values from 12 to 14 give 0.2 of padding, or minMargin if that is larger, so a
        // flat series still gets visible headroom.
        val displayPadding = ((rawMax - rawMin) * 0.1f).coerceAtLeast(metric.minMargin)
        val maxV = rawMax + displayPadding
        // Metrics that do not allow negatives keep the lower bound at 0 or above.
        val minV = if (metric.allowNegative) {
            rawMin - displayPadding
        } else {
            (rawMin - displayPadding).coerceAtLeast(0f)
        }
        // Vertical span used to scale the curve, kept at least the metric's minRange so small
        // variations are not blown up to full height.
        val vRange = (maxV - minV).coerceAtLeast(metric.minRange)

        val total = points.size

        // Grid lines
        drawHistoryGrid(paddingLeft, paddingTop, chartWidth, chartHeight)
        // The grid is drawn first so the labels and the curve paint over it.
        drawHistoryYLabels(paddingLeft, paddingTop, chartHeight, maxV, minV, metric, density)
        drawHistoryXLabels(points, paddingLeft, paddingTop, chartWidth, chartHeight, density)
        drawHistoryCurve(values, total, paddingLeft, paddingTop, chartWidth, chartHeight, minV, vRange, metric.color, selectedIndex)
    }
}

/**
 * Six horizontal and six vertical lines, which split the plot into a 5 × 5 grid that the Y labels
 * line up with.
 */
private fun DrawScope.drawHistoryGrid(
    pl: Float, pt: Float, cw: Float, ch: Float
) {
    val gridColor = Color(0xFFE0E0E0)
    val strokeW = 1.dp.toPx()

    // Horizontal grid
    for (i in 0..5) {
        // i = 0 is the bottom edge and i = 5 the top, because screen y grows downward.
        val y = pt + ch - ch * i / 5
        drawLine(
            color = gridColor,
            start = Offset(pl, y),
            end = Offset(pl + cw, y),
            strokeWidth = strokeW
        )
    }

    // Vertical grid
    for (i in 0..5) {
        val x = pl + cw * i / 5
        drawLine(
            color = gridColor,
            start = Offset(x, pt),
            end = Offset(x, pt + ch),
            strokeWidth = strokeW
        )
    }
}

/**
 * Draws six value labels, right-aligned 5 px left of the plot, one at each horizontal grid line.
 */
private fun DrawScope.drawHistoryYLabels(
    pl: Float, pt: Float, ch: Float,
    maxV: Float, minV: Float, metric: VoltHistoryMetric, density: Density
) {
    // An Android framework Paint is used because nativeCanvas.drawText needs one for text size and
    // alignment.
    val labelPaint = Paint().asFrameworkPaint()
    labelPaint.color = android.graphics.Color.parseColor("#666666")
    labelPaint.textSize = with(density) { 9.sp.toPx() }
    labelPaint.isAntiAlias = true
    labelPaint.textAlign = android.graphics.Paint.Align.RIGHT

    for (i in 0..5) {
        val y = pt + ch - ch * i / 5
        // Even steps from minV at the bottom line up to maxV at the top. The + 4 on y above
        // roughly centres the 9 sp text on its grid line.
        val v = minV + (maxV - minV) * i / 5
        drawContext.canvas.nativeCanvas.drawText(
            metric.format(v),
            pl - 5f, y + 4f, labelPaint
        )
    }
}

/**
 * Draws time labels under the plot at each point's x position, skipping points so the labels do
 * not crowd each other.
 */
private fun DrawScope.drawHistoryXLabels(
    points: List<VoltHistoryPoint>,
    pl: Float, pt: Float, cw: Float, ch: Float,
    density: Density
) {
    val labelPaint = Paint().asFrameworkPaint()
    labelPaint.color = android.graphics.Color.parseColor("#666666")
    labelPaint.textSize = with(density) { 8.sp.toPx() }
    labelPaint.isAntiAlias = true
    labelPaint.textAlign = android.graphics.Paint.Align.CENTER

    val total = points.size
    // Label stride is total / 6, at least 1. For example, 96 points give a stride of 16, so
    // indices 0, 16, … 80 get labels, plus 95 from the last-index rule below. 5 points give a
    // stride of 1, so every point gets a label.
    val labelCount = maxOf(1, total / 6)
    for (i in points.indices) {
        if (i % labelCount == 0 || i == total - 1) {
            // Uses the same x formula as the curve, so each label sits under its marker. A single
            // point would be centred.
            val x = pl + if (total > 1) cw * i / (total - 1) else cw / 2
            val label = formatHistoryTime(points[i], i)
            // The baseline is 26 dp below the plot's bottom, which sits inside the 36 dp bottom
            // padding.
            drawContext.canvas.nativeCanvas.drawText(
                label, x, pt + ch + 26.dp.toPx(), labelPaint
            )
        }
    }
}

/**
 * Draws the series as one connected stroke and then a dot at each sample, with the selected sample
 * enlarged in orange.
 */
private fun DrawScope.drawHistoryCurve(
    values: List<Float>,
    total: Int,
    pl: Float, pt: Float, cw: Float, ch: Float,
    minV: Float, vRange: Float,
    lineColor: Color,
    selectedIndex: Int?
) {
    // Guards the divide by total − 1 below.
    if (total < 2) return

    val path = Path()
    values.forEachIndexed { index, value ->
        val x = pl + index * cw / (total - 1)
        // Maps minV to the bottom edge and minV + vRange to the top. For example, with minV 11.8
        // and vRange 2.4, a value of 13 is 0.5 of the height, so it lands mid-plot. A non-positive
        // range falls back to the middle.
        val y = pt + ch - (if (vRange > 0f) (value - minV) / vRange else 0.5f) * ch
        // The first sample starts the path and each later one extends it with a straight segment.
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }

    drawPath(
        path = path,
        color = lineColor,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )

    // Point markers
    values.forEachIndexed { index, value ->
        val x = pl + index * cw / (total - 1)
        // Same x and y mapping as the path, so each marker sits exactly on its vertex. Markers are
        // drawn after the stroke so they appear on top of it.
        val y = pt + ch - (if (vRange > 0f) (value - minV) / vRange else 0.5f) * ch
        val isSelected = selectedIndex == index
        drawCircle(
            color = if (isSelected) Color(0xFFFF9800) else lineColor,
            radius = if (isSelected) 5.dp.toPx() else 2.5f.dp.toPx(),
            center = Offset(x, y)
        )
    }
}

/**
 * Shows a valid positive timestamp as wall-clock HH:mm in the device's default time zone.
 * Otherwise it derives a time from the point's index.
 */
private fun formatHistoryTime(point: VoltHistoryPoint, index: Int): String {
    if (point.timeValid && point.timestampSec > 0) {
        val calendar = java.util.Calendar.getInstance().apply {
            // Converts seconds to the milliseconds that Calendar expects.
            timeInMillis = point.timestampSec * 1000
        }
        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        val minute = calendar.get(java.util.Calendar.MINUTE)
        // String.format uses the default locale, so the digits follow that locale.
        return String.format("%02d:%02d", hour, minute)
    }
    return formatElapsedHistoryTime(index)
}

/**
 * Assumes one sample every 30 minutes from 00:00. For example, index 5 gives 150 minutes, shown as
 * 02:30. Hours wrap past a day: index 50 gives 1500 minutes, 25 % 24, shown as 01:00.
 */
private fun formatElapsedHistoryTime(index: Int): String {
    val totalMinutes = index * 30
    val hour = (totalMinutes / 60) % 24
    val minute = totalMinutes % 60
    return String.format("%02d:%02d", hour, minute)
}
