/*
 * Renders a card that summarises and plots solar-panel and battery power from a list of realtime
 * samples, with optional MPPT test controls below it. PowerChart computes latest, average and
 * maximum figures and then hands the same list to PowerChartCanvas. PowerChartCanvas derives one
 * time axis and one shared power range and passes them to five draw helpers in a fixed order. Each
 * helper maps a sample to pixels with the same formulas, so the dots land exactly on the curve
 * vertices. The MPPT section only displays the test state passed in and reports button presses
 * through onSendCommand as text commands.
 */
package com.example.ble_demo.ui.components

import android.graphics.Paint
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.utils.ProductCapabilities

/**
 * PowerChart
 * Canvas-based real-time power curve chart.
 * Includes solar panel power, battery power, and statistics.
 * Includes the MPPT test button and result display.
 * MPPT test is only available in Bulk mode.
 */
@Composable
fun PowerChart(
    realtimeDataPoints: List<RealtimeDataPoint>,
    modifier: Modifier = Modifier,
    language: String = "zh",
    productCapabilities: ProductCapabilities,

    chargeState: String = "",
    mpptTestStatus: MpptTestStatus = MpptTestStatus(),
    onSendCommand: ((String) -> Unit)? = null
) {
    // The whole MPPT block further down is composed only when the product capability reports MPPT
    // support; the chart and statistics are shown either way.
    val isMpptSupported = productCapabilities.isMppt

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    StringResources.getString("powerChart", language),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black
                )
                Surface(
                    modifier = Modifier.height(28.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF2196F3)
                ) {
                    Text(
                        "W",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // The statistics are computed only for a non-empty list, which keeps average() from
            // returning NaN and keeps the maxOfOrNull fallbacks from being needed here.
            if (realtimeDataPoints.isNotEmpty()) {
                val latestSolarPower = realtimeDataPoints.lastOrNull()?.solarPanel?.power ?: 0f
                // Battery power has no stored field and is always derived as voltage times
                // current; for example, 12.8 V × 2.5 A gives 32.0 W. The same product is
                // recomputed in the canvas helpers, so any change to this formula must be made in
                // all of them.
                val latestBatteryPower = realtimeDataPoints.lastOrNull()?.let { it.battery.voltage * it.battery.current } ?: 0f
                // average() on a List<Float> returns a Double, so the result is narrowed back to
                // Float for the one-decimal formatting below.
                val avgSolarPower = realtimeDataPoints.map { it.solarPanel.power }.average().toFloat()
                val avgBatteryPower = realtimeDataPoints.map { it.battery.voltage * it.battery.current }.average().toFloat()
                val maxSolarPower = realtimeDataPoints.maxOfOrNull { it.solarPanel.power } ?: 0f
                val maxBatteryPower = realtimeDataPoints.maxOfOrNull { it.battery.voltage * it.battery.current } ?: 0f

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // String.format uses the default locale, so the decimal separator follows the
                    // device settings.
                    Text(
                        "${StringResources.getString("solarCurrent", language)}: ${String.format("%.1f", latestSolarPower)}W",
                        color = Color(0xFFFF9800), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "${StringResources.getString("average", language)}: ${String.format("%.1f", avgSolarPower)}W",
                        color = Color(0xFFFF9800), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "${StringResources.getString("maximum", language)}: ${String.format("%.1f", maxSolarPower)}W",
                        color = Color(0xFFFF9800), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "${StringResources.getString("batteryCurrent", language)}: ${String.format("%.1f", latestBatteryPower)}W",
                        color = Color(0xFF4CAF50), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "${StringResources.getString("average", language)}: ${String.format("%.1f", avgBatteryPower)}W",
                        color = Color(0xFF4CAF50), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "${StringResources.getString("maximum", language)}: ${String.format("%.1f", maxBatteryPower)}W",
                        color = Color(0xFF4CAF50), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Box(
                modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF8F9FA)),
                contentAlignment = Alignment.TopStart
            ) {
                // An empty list shows a placeholder instead of the canvas, so the canvas never
                // receives an empty list from this caller.
                if (realtimeDataPoints.isEmpty()) {
                    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Text(StringResources.getString("noData", language), color = Color.Gray, style = MaterialTheme.typography.bodyLarge)
                        Text(StringResources.getString("connectToStartCollecting", language), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    PowerChartCanvas(realtimeDataPoints, Modifier.fillMaxSize())
                }
            }

            // MPPT
            if (isMpptSupported) {
                Spacer(Modifier.height(12.dp))
                Text(
                    StringResources.getString("mpptMaxPowerMeasurement", language),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )

                // MPPT buttons (纵向布局)
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Start is enabled only when no test is running, a command callback exists
                        // and the charge state is exactly the upper-case string "BULK"; the
                        // default empty chargeState therefore keeps it disabled.
                        val isStartEnabled = !mpptTestStatus.isRunning && onSendCommand != null && chargeState == "BULK"

                        // The dollar sign is escaped so the command text begins with a literal
                        // '$'. The trailing 60 matches the 60-second span that the progress
                        // formula below assumes.
                        Button(
                            onClick = { onSendCommand?.invoke("\$MPPTTEST,START,60") },
                            modifier = Modifier.weight(1f).height(36.dp),
                            enabled = isStartEnabled,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                        ) { Text(StringResources.getString("startTest", language)) }

                        if (mpptTestStatus.isRunning) {
                            // Stop appears only while a test is running and has no enabled
                            // condition; with a null callback the safe call makes a tap do
                            // nothing.
                            OutlinedButton(
                                onClick = { onSendCommand?.invoke("\$MPPTTEST,STOP") },
                                modifier = Modifier.weight(1f).height(36.dp),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF5350))
                            ) { Text(StringResources.getString("stopTest", language)) }
                        }
                    }

                    // The Bulk-only notice appears for any state other than "BULK", including the
                    // empty default, whether or not a test is running.
                    if (chargeState != "BULK") {
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFFFFF3E0),
                            border = BorderStroke(1.dp, Color(0xFFFFB74D))
                        ) { Text(StringResources.getString("mpptTestOnlyBulk", language)) }
                    }
                }

                // progress bar
                if (mpptTestStatus.isRunning) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Progress is the fraction of a 60-second test that has elapsed; with
                        // remainingTime 45 it is (60 − 45) / 60 = 0.25. A remainingTime of zero or
                        // below shows an empty bar rather than a full one.
                        LinearProgressIndicator(
                            progress = { if (mpptTestStatus.remainingTime > 0) (60f - mpptTestStatus.remainingTime) / 60f else 0f },
                            modifier = Modifier.fillMaxWidth().height(4.dp),
                            color = Color(0xFF4CAF50)
                        )
                        Text(
                            "${StringResources.getString("remainingTime", language)}: ${mpptTestStatus.remainingTime}s",
                            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 2.dp),
                            color = Color.Gray, fontSize = 11.sp
                        )
                    }
                }

                // result display
                Spacer(Modifier.height(8.dp))
                // The result panel depends only on maxPowerPoint being non-null, not on isRunning,
                // so it can be shown while a test is running.
                mpptTestStatus.maxPowerPoint?.let { maxPp ->
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFFF5F5F5)).padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            StringResources.getString("mpptTestResult", language),
                            fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF4CAF50),
                            modifier = Modifier.padding(bottom = 6.dp)
                        )
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(StringResources.getString("mpptVoltage", language), color = Color.Gray, fontSize = 10.sp)
                                // Voltage and power are shown to two decimals and current to
                                // three.
                                Text("${String.format("%.2f", maxPp.voltage)}V", color = Color(0xFF424242), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(StringResources.getString("mpptCurrent", language), color = Color.Gray, fontSize = 10.sp)
                                Text("${String.format("%.3f", maxPp.current)}A", color = Color(0xFF424242), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(StringResources.getString("mpptPower", language), color = Color.Gray, fontSize = 10.sp)
                                Text("${String.format("%.2f", maxPp.power)}W", color = Color(0xFF4CAF50), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }

                // MPPT explain
                val instructions = StringResources.getString("mpptTestNote", language)
                val description = StringResources.getString("mpptTestExplanation", language)
                // The note and explanation are always shown inside the MPPT block, after the
                // result panel when one exists.
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0xFFFFF3E0)).padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        Text("📌 ", fontSize = 12.sp, modifier = Modifier.padding(end = 4.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(instructions, fontSize = 11.sp, color = Color(0xFFE65100), fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(4.dp))
                            Text(description, fontSize = 10.sp, color = Color(0xFF6D4C41), lineHeight = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Power curve Canvas with a shared power scale for both curves */
@Composable
private fun PowerChartCanvas(dataPoints: List<RealtimeDataPoint>, modifier: Modifier = Modifier) {
    // Density is read here, in composition, because the label helper needs it to convert sp text
    // sizes outside a DrawScope.
    val density = LocalDensity.current
    // Times are stored as seconds relative to the first sample; timestamps 1000, 3500 and 6000 ms
    // become 0, 2.5 and 5 s.
    val firstTimestampMs = dataPoints.firstOrNull()?.timestamp ?: 0L
    val times = dataPoints.map { (it.timestamp - firstTimestampMs).toFloat() / 1000f }
    // The last relative time is the x-axis span, and it is never below 1 s, so a single sample or
    // equal timestamps avoid a division by zero; one sample gives a span of 1 and is drawn at the
    // left edge.
    val totalDuration = (times.lastOrNull() ?: 1f).coerceAtLeast(1f)

    Canvas(modifier = modifier) {
        // This is a guard for callers other than PowerChart, which never passes an empty list.
        if (dataPoints.isEmpty()) return@Canvas

        // The left inset leaves room for the right-aligned power labels and the bottom inset
        // leaves room for the time labels. All other helpers draw inside the inner rectangle
        // defined by these insets.
        val padLeft = 40.dp.toPx()
        val padRight = 6.dp.toPx()
        val padTop = 10.dp.toPx()
        val padBottom = 26.dp.toPx()
        // The width and height are floored at 1 px so that a tiny canvas still gives a non-zero
        // plot size.
        val chartW = (size.width - padLeft - padRight).coerceAtLeast(1f)
        val chartH = (size.height - padTop - padBottom).coerceAtLeast(1f)

        // Y axis range with padding
        val solarPowers = dataPoints.map { it.solarPanel.power }
        // Both series feed one combined min/max, so the solar and battery curves share a single
        // power scale and can be compared directly.
        val batteryPowers = dataPoints.map { it.battery.voltage * it.battery.current }
        val allPowers = solarPowers + batteryPowers
        // The maximum is raised to at least 0 and the minimum lowered to at most 0, so the zero
        // line is always inside the plotted range even when every value has the same sign.
        val rawMax = (allPowers.maxOrNull() ?: 0f).coerceAtLeast(0f)
        val rawMin = (allPowers.minOrNull() ?: 0f).coerceAtMost(0f)
        // The range is floored at 1 W and padded by 8 % of the range or 2 W, whichever is larger.
        // For solar 10–50 W and battery −5–30 W: rawMax 50, rawMin −5, range 55, padding 4.4, axis
        // −9.4 to 54.4. All-zero data gives an axis of −2 to 2.
        val rawRange = (rawMax - rawMin).coerceAtLeast(1f)
        val padding = (rawRange * 0.08f).coerceAtLeast(2f)
        val maxPower = rawMax + padding
        val minPower = rawMin - padding

        // The drawing order sets the layering: grid first, then labels, then the solar curve, then
        // the battery curve over it, and finally the dots on top of both curves.
        drawPowerTimeGrid(this, padLeft, padTop, chartW, chartH)
        drawPowerTimeAxisLabels(this, padLeft, padTop, chartW, chartH, maxPower, minPower, totalDuration, density)
        drawSolarPowerCurve(this, dataPoints, times, totalDuration, padLeft, padTop, chartW, chartH, maxPower, minPower)
        drawBatteryPowerCurve(this, dataPoints, times, totalDuration, padLeft, padTop, chartW, chartH, maxPower, minPower)
        drawPowerDataPoints(this, dataPoints, times, totalDuration, padLeft, padTop, chartW, chartH, maxPower, minPower)
    }
}

/** Draw power and time coordinate axes */
private fun drawPowerTimeGrid(drawScope: DrawScope, left: Float, top: Float, width: Float, height: Float) {
    // A light grey 1 dp grid of 7 vertical and 7 horizontal lines divides the plot into 6 × 6
    // cells.
    val gridColor = Color(0xFFE0E0E0)
    val strokeWidth = with(drawScope) { 1.dp.toPx() }
    val horizontalDivisions = 6

    // Vertical lines（time axis）
    for (i in 0..horizontalDivisions) {
        // width is a Float, so width * i / 6 is floating-point division and the lines fall at
        // exact sixths rather than truncated pixel positions.
        val x = left + width * i / horizontalDivisions
        drawScope.drawLine(gridColor, Offset(x, top), Offset(x, top + height), strokeWidth)
    }
    // Horizontal lines（power axis）
    for (i in 0..6) {
        // Rows are counted from the bottom, so i = 0 is the bottom edge; this matches the order of
        // the power labels, which use the same expression.
        val y = top + height - height * i / 6
        drawScope.drawLine(gridColor, Offset(left, y), Offset(left + width, y), strokeWidth)
    }
}

/** Draw power and time axis labels */
private fun drawPowerTimeAxisLabels(
    drawScope: DrawScope, left: Float, top: Float, width: Float, height: Float,
    maxP: Float, minP: Float, totalSec: Float, d: Density
) {
    // A framework Paint is used because the labels are drawn with the native Android canvas, which
    // has drawText. The text size is converted from sp through the density captured in
    // composition.
    val textPaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
        color = android.graphics.Color.parseColor("#666666")
        textSize = with(d) { 10.sp.toPx() }
        textAlign = Paint.Align.RIGHT
        isAntiAlias = true
    }
    val divisions = 6

    // Power axis label（6 divisions, 7 labels）
    for (i in 0..6) {
        // Each label sits on its grid row, with values stepping evenly from minP at the bottom to
        // maxP at the top. For −2 to 2 the labels read −2, −1, −1, 0, 1, 1, 2 W, because %.0f
        // rounds ±0.67 and ±1.33 to whole watts.
        val y = top + height - height * i / 6
        val value = minP + (maxP - minP) * i / 6
        // Right alignment at 6 px left of the plot ends each label just before the axis; the +4 px
        // nudges the baseline down so the text sits roughly centred on the line.
        drawScope.drawContext.canvas.nativeCanvas.drawText("${String.format("%.0f", value)}W", left - 6f, y + 4f, textPaint)
    }

    // Time axis label
    textPaint.textAlign = Paint.Align.CENTER
    for (i in 0..divisions) {
        val x = left + width * i / divisions
        // Time labels are whole seconds truncated by toInt(); a 5 s span gives 0, 0, 1, 2, 3, 4, 5
        // s.
        val sec = totalSec * i / divisions
        // The first label is left-aligned and the last right-aligned so that neither extends past
        // the plot edges; the labels in between are centred on their grid lines.
        textPaint.textAlign = when (i) {
            0 -> Paint.Align.LEFT
            divisions -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
        // The baseline sits a fixed 30 px below the plot, in raw pixels rather than dp, inside the
        // 26 dp bottom inset.
        drawScope.drawContext.canvas.nativeCanvas.drawText("${sec.toInt()}s", x, top + height + 30f, textPaint)
    }
}

/** Draw solar power curve */
private fun drawSolarPowerCurve(
    drawScope: DrawScope, dataPoints: List<RealtimeDataPoint>, times: List<Float>,
    totalDuration: Float, left: Float, top: Float, width: Float, height: Float, maxP: Float, minP: Float
) {
    // A path needs at least two vertices, so a single sample appears only as a dot from
    // drawPowerDataPoints.
    if (dataPoints.size < 2) return
    val path = Path()
    val powerRange = maxP - minP
    dataPoints.forEachIndexed { i, point ->
        val x = left + width * (times[i] / totalDuration)
        // The fraction maps minP to 0 and maxP to 1. On the −9.4 to 54.4 axis, a value of 22.5 W
        // gives (22.5 + 9.4) / 63.8 = 0.5.
        val fraction = if (powerRange > 0) ((point.solarPanel.power - minP) / powerRange) else 0.5f
        // Screen y grows downward, so the fraction is subtracted from the bottom edge; a fraction
        // of 0 lands on the bottom line and 1 on the top line.
        val y = top + height - height * fraction
        // The first sample starts the path and every later sample adds a straight segment. The
        // list is assumed to be in time order, because x values are not sorted.
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Solar is drawn in orange and battery in green, the same colours as the statistics rows, with
    // 2 dp round-capped strokes.
    drawScope.drawPath(path, Color(0xFFFF9800), style = Stroke(width = with(drawScope) { 2.dp.toPx() }, cap = StrokeCap.Round))
}

/** Draw battery power curve */
private fun drawBatteryPowerCurve(
    drawScope: DrawScope, dataPoints: List<RealtimeDataPoint>, times: List<Float>,
    totalDuration: Float, left: Float, top: Float, width: Float, height: Float, maxP: Float, minP: Float
) {
    // Like the solar curve, this needs two or more samples and uses the same x formula, so
    // vertices at the same time line up vertically.
    if (dataPoints.size < 2) return
    val path = Path()
    val powerRange = maxP - minP
    dataPoints.forEachIndexed { i, point ->
        val x = left + width * (times[i] / totalDuration)
        // Battery power is recomputed as voltage × current, exactly as in the statistics and the
        // range calculation, so the curve matches the scale it was sized for.
        val power = point.battery.voltage * point.battery.current
        val fraction = if (powerRange > 0) ((power - minP) / powerRange) else 0.5f
        val y = top + height - height * fraction
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawScope.drawPath(path, Color(0xFF4CAF50), style = Stroke(width = with(drawScope) { 2.dp.toPx() }, cap = StrokeCap.Round))
}

/** Draw data points */
private fun drawPowerDataPoints(
    drawScope: DrawScope, dataPoints: List<RealtimeDataPoint>, times: List<Float>,
    totalDuration: Float, left: Float, top: Float, width: Float, height: Float, maxP: Float, minP: Float
) {
    // A dot is drawn for every sample of both series, including a lone sample, using the same x
    // and y formulas as the curves so each dot lands on a curve vertex.
    val powerRange = maxP - minP
    dataPoints.forEachIndexed { i, point ->
        val x = left + width * (times[i] / totalDuration)

        // Solar power point
        val solarFraction = if (powerRange > 0) ((point.solarPanel.power - minP) / powerRange) else 0.5f
        val solarY = top + height - height * solarFraction
        // The 1.5 dp solar dot is drawn before the battery dot, so where the two coincide the
        // green dot covers the orange one.
        drawScope.drawCircle(Color(0xFFFF9800), radius = with(drawScope) { 1.5.dp.toPx() }, center = Offset(x, solarY))

        // Battery power point
        val batteryPower = point.battery.voltage * point.battery.current
        // The same voltage-times-current product and fraction formula as the battery curve place
        // this dot on that curve's vertex.
        val batteryFraction = if (powerRange > 0) ((batteryPower - minP) / powerRange) else 0.5f
        val batteryY = top + height - height * batteryFraction
        drawScope.drawCircle(Color(0xFF4CAF50), radius = with(drawScope) { 1.5.dp.toPx() }, center = Offset(x, batteryY))
    }
}
