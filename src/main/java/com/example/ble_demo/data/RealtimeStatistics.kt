/*
 * Holds summary values over a set of realtime data points and formats their time span as a
 * clock-style string.
 */
package com.example.ble_demo.data

/**
 * 实时数据统计（由 RealtimeDataManager 计算）
 *
 * Every field defaults to zero, so RealtimeStatistics() stands for "no data points yet".
 */
data class RealtimeStatistics(
    val totalDataPoints: Int = 0,
    val timeSpanMs: Long = 0L,
    val maxSolarPower: Float = 0f,
    val minSolarPower: Float = 0f,
    val avgSolarPower: Float = 0f,
    val maxBatteryVoltage: Float = 0f,
    val minBatteryVoltage: Float = 0f,
    val avgBatteryVoltage: Float = 0f,
    val maxLoadPower: Float = 0f,
    val minLoadPower: Float = 0f,
    val avgLoadPower: Float = 0f,
    val maxTemperature: Float = 0f,
    val minTemperature: Float = 0f,
    val avgTemperature: Float = 0f,
    val connectionUptimePercent: Float = 0f
) {
    /**
     * 时间跨度，如 "4:05"（分:秒）或 "1:02:03"（时:分:秒）
     */
    fun getFormattedTimeRange(): String {
        // Integer division drops partial seconds, so 59999 ms shows as "0:59".
        val totalSeconds = timeSpanMs / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        // Hours are not wrapped at a day: 90061000 ms is 25 h 1 min 1 s, shown as "25:01:01".
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
    }
}
