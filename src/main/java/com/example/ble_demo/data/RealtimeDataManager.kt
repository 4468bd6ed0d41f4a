/*
 * Keeps a rolling in-memory window of realtime readings and the statistics derived from it, both
 * exposed as read-only StateFlows. Each addDataPoint turns a controller reading into a timestamped
 * point, appends it, drops points older than 30 minutes, publishes the list and then recomputes
 * statistics. A collector may therefore briefly see the new list with the previous statistics.
 * Queries read the current snapshot without changing it. Pruning happens only on add, so stale
 * points remain until the next reading arrives.
 */
package com.example.ble_demo.data

import android.util.Log
import com.example.ble_demo.model.SolarControllerData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * REALTIME数据管理器
 * 负责管理REALTIME数据的内存缓存、统计计算和数据清理
 * 
 * 数据保留策略：
 * - 保留最近30分钟的数据
 * - 支持按时间范围查询
 * - 提供统计信息计算
 * - 自动清理过期数据
 */
class RealtimeDataManager {
    
    /**
     * Each change assigns a new list instead of mutating the old one, so the StateFlow emits and
     * readers holding an earlier snapshot are unaffected.
     */
    private val _realtimeDataPoints = MutableStateFlow<List<RealtimeDataPoint>>(emptyList())
    val realtimeDataPoints: StateFlow<List<RealtimeDataPoint>> = _realtimeDataPoints.asStateFlow()
    
    private val _statistics = MutableStateFlow(RealtimeStatistics())
    val statistics: StateFlow<RealtimeStatistics> = _statistics.asStateFlow()
    
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    companion object {
        // 数据保留时间（30分钟）
        private const val RETENTION_MS = 30 * 60 * 1000L
    }
    
    /**
     * 添加新的REALTIME数据点
     */
    fun addDataPoint(controllerData: SolarControllerData) {
        Log.d("RealtimeDataManager", "尝试添加REALTIME数据点...")
        Log.d("RealtimeDataManager", "连接状态: ${controllerData.isConnected}")
        Log.d("RealtimeDataManager", "电池电压: ${controllerData.battery.voltage}V")
        Log.d("RealtimeDataManager", "太阳能功率: ${controllerData.solarPanel.power}W")
        Log.d("RealtimeDataManager", "负载功率: ${controllerData.load.power}W")
        
        // The timestamp and timeString come from the point's defaults, so they record when the
        // point is added here, not when the device measured it.
        val newDataPoint = RealtimeDataPoint(
            solarPanel = controllerData.solarPanel,
            battery = controllerData.battery,
            load = controllerData.load,
            usb = controllerData.usb,
            temperature = controllerData.temperature,
            isConnected = controllerData.isConnected
        )
        
        val currentList = _realtimeDataPoints.value.toMutableList()
        val oldSize = currentList.size
        
        // 添加新数据点
        currentList.add(newDataPoint)
        
        // 清理过期数据（保留最近30分钟的数据）
        val cutoffTime = System.currentTimeMillis() - RETENTION_MS
        // With now = 2,000,000 ms the cutoff is 200,000. A point stamped 199,999 is removed and
        // one at 200,000 is kept. The point just added normally survives because it was stamped a
        // moment earlier.
        currentList.removeAll { it.timestamp < cutoffTime }
        
        _realtimeDataPoints.value = currentList
        
        Log.d("RealtimeDataManager", "REALTIME数据点添加成功！数据点数量: $oldSize -> ${currentList.size}")
        Log.d("RealtimeDataManager", "新数据点时间: ${newDataPoint.timeString}")
        
        // Statistics are computed from the list just published, so they always cover the pruned
        // set.
        updateStatistics()
    }
    
    /**
     * 清除所有REALTIME数据
     */
    fun clearData() {
        Log.d("RealtimeDataManager", "清除所有REALTIME数据，当前数据点数量: ${_realtimeDataPoints.value.size}")
        _realtimeDataPoints.value = emptyList()
        _statistics.value = RealtimeStatistics()
        Log.d("RealtimeDataManager", "REALTIME数据已清除完成")
    }
    
    /**
     * 获取最新数据点
     */
    fun getLatestDataPoint(): RealtimeDataPoint? {
        // Returns null when the list is empty; the newest point is last because points are only
        // appended.
        return _realtimeDataPoints.value.lastOrNull()
    }
    
    /**
     * 获取数据点总数
     */
    fun getDataPointCount(): Int {
        return _realtimeDataPoints.value.size
    }
    
    /**
     * 获取指定时间范围内的REALTIME数据点
     */
    fun getDataPointsInRange(startTime: Long, endTime: Long): List<RealtimeDataPoint> {
        // Both ends are inclusive; startTime greater than endTime yields an empty list.
        return _realtimeDataPoints.value.filter { 
            it.timestamp in startTime..endTime 
        }
    }
    
    /**
     * 获取最近N个数据点
     */
    fun getRecentDataPoints(count: Int): List<RealtimeDataPoint> {
        val allPoints = _realtimeDataPoints.value
        // The count must not be negative, because takeLast rejects negative values.
        return if (allPoints.size <= count) {
            allPoints
        } else {
            allPoints.takeLast(count)
        }
    }
    
    /**
     * 获取指定时间窗口内的数据点
     */
    fun getDataPointsForWindow(windowSeconds: Int): List<RealtimeDataPoint> {
        val currentTime = System.currentTimeMillis()
        // The multiplication is done in Long, so a large windowSeconds does not overflow Int. For
        // example, 60 becomes 60,000 ms. Windows longer than 1,800 s can return at most the
        // retained points.
        val windowStartTime = currentTime - (windowSeconds * 1000L)
        return _realtimeDataPoints.value.filter { 
            it.timestamp >= windowStartTime 
        }
    }
    
    /**
     * 计算REALTIME统计信息
     */
    private fun updateStatistics() {
        val dataPoints = _realtimeDataPoints.value
        Log.d("RealtimeDataManager", "更新统计信息，当前REALTIME数据点数量: ${dataPoints.size}")
        
        if (dataPoints.isEmpty()) {
            _statistics.value = RealtimeStatistics()
            Log.d("RealtimeDataManager", "数据点为空，统计信息重置为默认值")
            return
        }
        
        val solarPowers = dataPoints.map { it.solarPanel.power }
        val batteryVoltages = dataPoints.map { it.battery.voltage }
        val loadPowers = dataPoints.map { it.load.power }
        // Only the internal temperature reading enters the statistics.
        val temperatures = dataPoints.map { it.temperature.internal }
        
        val stats = RealtimeStatistics(
            totalDataPoints = dataPoints.size,
            timeSpanMs = if (dataPoints.size > 1) {
                // Relies on insertion order, with the first point oldest. Points at 1,000 and
                // 4,500 ms give a span of 3,500 ms.
                dataPoints.last().timestamp - dataPoints.first().timestamp
            } else 0L,
            
            // 太阳能板功率统计
            maxSolarPower = solarPowers.maxOrNull() ?: 0f,
            minSolarPower = solarPowers.minOrNull() ?: 0f,
            avgSolarPower = solarPowers.average().toFloat(),
            
            // 电池电压统计
            maxBatteryVoltage = batteryVoltages.maxOrNull() ?: 0f,
            minBatteryVoltage = batteryVoltages.minOrNull() ?: 0f,
            avgBatteryVoltage = batteryVoltages.average().toFloat(),
            
            // 负载功率统计
            maxLoadPower = loadPowers.maxOrNull() ?: 0f,
            minLoadPower = loadPowers.minOrNull() ?: 0f,
            avgLoadPower = loadPowers.average().toFloat(),
            
            // 温度统计
            maxTemperature = temperatures.maxOrNull() ?: 0f,
            minTemperature = temperatures.minOrNull() ?: 0f,
            avgTemperature = temperatures.average().toFloat(),
            
            // 连接状态
            connectionUptimePercent = (dataPoints.count { it.isConnected }.toFloat() / dataPoints.size * 100f)
        )
        // The list is non-empty here, so average() never yields NaN. With 3 of 4 points connected,
        // connectionUptimePercent is 75.
        _statistics.value = stats
        
        Log.d("RealtimeDataManager", "统计信息更新完成: REALTIME数据点=${stats.totalDataPoints}, 平均太阳能功率=${stats.avgSolarPower}W, 平均电池电压=${stats.avgBatteryVoltage}V")
    }
}
