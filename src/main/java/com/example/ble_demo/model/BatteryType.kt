package com.example.ble_demo.model

/**
 * AGM, SODIUM_ION and LMFP follow CUSTOM; append new types to keep existing ordinals.
 */
enum class BatteryType {
    SEALED,      // 密封铅酸
    GEL,         // 胶体
    LITHIUM,     // 锂电池
    FLOODED,     // 开口铅酸
    LIFEPO4,     // 磷酸铁锂
    CUSTOM,      // 自定义参数
    AGM,         // 铅酸 AGM
    SODIUM_ION,  // 钠离子电池
    LMFP         // 磷酸锰铁锂
}
