package com.example.ble_demo.model

/**
 * 完整的太阳能控制器数据聚合类
 */
data class SolarControllerData(
    val isConnected: Boolean = false,
    val battery: BatteryData = BatteryData(),
    val solarPanel: SolarPanelData = SolarPanelData(),
    val load: LoadData = LoadData(),
    val usb: UsbData = UsbData(),
    val temperature: TemperatureData = TemperatureData(),
    val deviceInfo: DeviceInfo = DeviceInfo(),
    val systemTime: SystemTimeData = SystemTimeData(),
    val mppt: MpptData = MpptData()
)
