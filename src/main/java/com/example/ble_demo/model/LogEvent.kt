package com.example.ble_demo.model

// 事件日志数据类
data class LogEvent(
    val id: Long = System.currentTimeMillis(),// 默认取当前时间
    val index: Int = -1,              // 事件序号，默认 -1
    val timestamp: Long = 0L,         // 时间戳
    val timeValid: Boolean = false,   // 时间戳是否有效
    val type: LogEventType,           // 日志类型
    val message: String,              // 日志消息内容
    val value: String = ""            // 事件值
    )
