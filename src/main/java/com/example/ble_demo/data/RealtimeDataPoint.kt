package com.example.ble_demo.data

import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.UsbData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * REALTIME数据点
 * 包含单个时刻的所有REALTIME数据和时间戳
 */
data class RealtimeDataPoint(
    val timestamp: Long = System.currentTimeMillis(),
    val timeString: String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
    
    // 太阳能板数据
    val solarPanel: SolarPanelData,
    
    // 电池数据
    val battery: BatteryData,
    
    // 负载数据
    val load: LoadData,
    
    // USB数据
    val usb: UsbData,
    
    // 温度数据
    val temperature: TemperatureData,

    // 连接状态
    val isConnected: Boolean
)
