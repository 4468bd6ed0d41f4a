package com.example.ble_demo.model

/**
 * 警报级别
 */
enum class AlertLevel {
    /**
     * Declaration order sets each ordinal, so CRITICAL sorts first by ordinal.
     */
    CRITICAL,   // 严重：需要立即处理
    WARNING,    // 警告：需要关注
    INFO        // 提示：信息性通知
}
