package com.example.ble_demo.ble

/**
 * 太阳能充电控制器数据模型
 * 包含所有从蓝牙接收的设备信息
 */
data class BluetoothSolarData(
    // 电池相关
    val batteryVoltage: Float = 12.6f,      // 电池电压
    val chargeCurrent: Float = 0.0f,        // 充电电流
    val chargePower: Float = 0.0f,          // 充电功率
    val batterySoc: Int = 80,               // 电池SOC (%)
    val chargeState: String = "PRECHARGE",       // 充电状态
    val batteryStatus: String = "NORMAL",   // 电池状态

    // 电池类型和配置
    val batteryType: Int = 0,               // 电池类型
    val batteryConfigReceived: Boolean = false,
    val batterySetupFlagReceived: Boolean = false,
    val batterySetupRequired: Boolean = false,
    val batteryConfiguredSystemVoltage: String = "AUTO",  // 配置的系统电压
    val batteryActiveSystemVoltage: String = "12V",       // 实际系统电压
    val batteryDetectedVoltage: String = "?",             // 检测的电压

    // 电池充电参数
    val batteryNominalVoltage: Float = 12.0f,              // 标称电压
    val batteryFastChargeVoltage: Float = 14.4f,           // 快充电压 (Fast)
    val batteryAbsorptionDuration: Int = 120,              // 吸收时长
    val batteryFastReturnVoltage: Float = 13.0f,           // Fast返回电压
    val batteryFloatChargeVoltage: Float = 13.7f,          // 浮充电压
    val batteryBulkChargeStartVoltage: Float = 10.5f,      // Bulk开始电压
    val batteryLowVoltageDisconnect: Float = 11.2f,        // 欠压断开
    val batteryLowVoltageReturn: Float = 12.6f,            // 欠压恢复
    val batteryOverVoltageReturn: Float = 14.5f,           // 过压恢复
    val batteryLvdReceived: Boolean = false,
    val batteryLvrReceived: Boolean = false,
    val batteryOvrReceived: Boolean = false,
    val batteryOvpReceived: Boolean = false,

    // 电池均衡参数
    val batteryEqualizationVoltage: Float = 0.0f,          // 均衡电压
    val batteryEqualizationDuration: Int = 0,              // 均衡时长
    val batteryEqualizationPeriod: Int = 0,                // 均衡周期

    // 电池高级参数
    val batteryTemperatureCompensation: Float = -0.021f,   // 温度补偿系数
    val batteryStateSwitchDelay: Int = 3,                  // 状态切换延时
    val batteryPrechargeThresholdCurrent: Float = 0.2f,    // 进入Precharge阈值电流

    // 充电控制参数
    val batteryMaxChargeCurrent: Float = 0.0f,             // 最大充电电流

    // 太阳能板相关
    val solarVoltage: Float = 12.5f,        // 太阳能电压
    val solarCurrent: Float = 0.0f,         // 太阳能电流
    val solarPower: Float = 0.0f,           // 太阳能功率
    val solarStatus: String = "UNKN",           // 太阳能状态

    // 负载相关
    val loadVoltage: Float = 12.5f,         // 负载电压
    val loadCurrent: Float = 0.0f,          // 负载电流
    val loadPower: Float = 0.0f,            // 负载功率
    val loadStatus: String = "OFF",             // 负载状态
    val loadOutputEnabled: Boolean = false, // 负载输出状态
    val loadProtectionError: LoadProtectionType? = null,           // 负载保护错误
    val lastProtectionTime: Long = 0L,                // 最后保护时间戳
    val loadConfigReceived: Boolean = false, // 是否收到负载参数

    // Load 配置参数
    val loadAutoStart: Boolean = true,              // 自启动
    val loadControlMode: Int = 1,                   // 控制模式
    val loadProtection: Boolean = true,             // 自保护
    val loadLowVoltageDisconnect: Float = 11.2f,    // L_LVD
    val loadLowVoltageReturn: Float = 12.6f,        // LVR
    val loadLowVoltageDelay: Int = 5000,            // 报警延时
    val loadUltraLowVoltageStandby: Float = 10.8f,  // UVLD Standby
    val loadOverCurrentThreshold: Float = 30.0f,    // 过流阈值
    val loadOverCurrentDelay: Int = 1000,           // 过流延时
    val loadOverTemperatureThreshold: Float = 80.0f,// 过热温度 OTL
    val loadOverTemperatureRecovery: Float = 70.0f, // 过热恢复 OTR

    // 光控模式参数
    val loadAutoOnVoltage: Float = 12.6f,           // L_ON (自动开灯电压)
    val loadAutoOffVoltage: Float = 11.8f,          // L_OFF (自动关灯电压)
    val loadAutoDelay: Int = 3000,                  // 延时时间

    // 定时器参数 (开始时间为 HH:MM, 时长单位为分钟)
    val loadTimerEnabled: Boolean = false,      // 定时器开关
    val loadTimerOnTime: String = "18:00",           // ON 时间
    val loadTimerOffTime: String = "06:00",         // OFF 时间
    // 段0
    val loadTimerSeg0Enabled: Boolean = false,
    val loadTimerSeg0Start: String = "18:00",
    val loadTimerSeg0Duration: Int = 480,             // 8小时 = 480分钟
    // 段1
    val loadTimerSeg1Enabled: Boolean = false,
    val loadTimerSeg1Start: String = "20:00",
    val loadTimerSeg1Duration: Int = 240,               // 4小时 = 240分钟
    // 段2
    val loadTimerSeg2Enabled: Boolean = false,
    val loadTimerSeg2Start: String = "06:00",
    val loadTimerSeg2Duration: Int = 120,               // 2小时 = 120分钟
    // 段3
    val loadTimerSeg3Enabled: Boolean = false,
    val loadTimerSeg3Start: String = "12:00",
    val loadTimerSeg3Duration: Int = 60,                // 1小时 = 60分钟

    // 系统状态
    val temperature: Float = 25.0f,         // 温度
    val pwmDuty: Int = 0,                   // PWM占空比
    val pwmFrequency: String = "200Hz",     // PWM频率
    val efficiency: Float = 0.0f,           // 效率

    // 手动控制
    val fixedPwmEnabled: Boolean = false,   // 固定PWM输出是否开启
    val fixedPwmValue: Int = 0,             // 固定PWM值
    val currentDisplayThresholdMilliAmps: Int = 100, // 电流显示阈值(mA)

    // 充电控制
    val chargeEnabled: Boolean = true,       // 充电开关状态

    val protectionStatus: String = "NONE",       // 保护状态
    val equalizationState: String = "IDLE",      // 均衡状态

    val usbStatus: String = "OFF",

    // 设备时间相关
    val deviceTime: Long = 0L,              // 设备时间戳
    val rawDeviceTime: Long = 0L,           // 原始设备时间
    val deviceTimeHms: String = "",         // 设备时间显示
    val timeZone: String = "UTC+8",         // 时区
    val timeSyncStatus: String = "UNKNOWN", // 时间同步状态
    val mpptAlgorithm: String = "UNKNOWN",  // MPPT算法
    val mpptStatus: String = "UNKNOWN",     // MPPT状态
    val mpptDirection: String = "UNKNOWN",  // MPPT方向
    val mpptOscillation: Int = 0,           // MPPT振荡次数
    val mpptStability: Int = 0,             // MPPT稳定性计数
    val mpptEfficiency: Float = 0.0f,       // MPPT效率
    val mpptPowerGain: Float = 0.0f,        // MPPT功率增益
    val mpptPwmValue: Int = 0,              // MPPT PWM值
    val mpptType: String = "UNKNOWN",       // MPPT类型
    val mpptMode: String = "UNKNOWN",       // MPPT模式
    val mpptLastPower: Float = 0.0f,        // MPPT上次功率
    val mpptCurrentPower: Float = 0.0f,     // MPPT当前功率
    val mpptStablePower: Float = 0.0f,      // MPPT稳定功率
    val mpptLastPwm: Int = 0,               // MPPT上次PWM
    val mpptDeltaTime: Int = 0,             // MPPT时间差
    val mpptRunning: String = "UNKNOWN",    // MPPT运行状态

    val batteryFullChargeVoltage: Float = 14.4f,           // 充满电压
    val batteryOverVoltageProtection: Float = 15.0f,       // 电池过压保护 (OVP)

    // 设备信息字段 (静态信息)
    val productModel: String = "未知",           // 产品型号
    val productId: String = "未知",              // 产品ID
    val hardwareVersion: String = "未知",        // 硬件版本
    val softwareVersion: String = "未知",        // 软件版本
    val adcChipVersion: String = "未知",         // ADC芯片型号

    val lastUpdateTime: Long = System.currentTimeMillis()
)
