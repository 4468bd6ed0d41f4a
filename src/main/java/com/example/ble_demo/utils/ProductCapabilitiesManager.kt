/*
 * Resolves a controller model string to a ProductCapabilities profile. It tries a fixed table of
 * known models first, then infers MPPT or PWM and the current rating from the model's last letter
 * and digit group, and otherwise falls back to a default. Every profile built here lists only 12 V
 * and 24 V. getSupportedVoltagesForUi turns a profile's voltages into an ordered option list
 * headed by AUTO. The object holds only immutable data, so calls need no particular order.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

/**
 * 产品能力管理器
 */
object ProductCapabilitiesManager {
    
    // 支持的产品型号映射
    private val capabilitiesMap = mapOf(
        "BSC201P" to ProductCapabilities(
            model = "BSC201P",
            displayName = "BSC201P (PWM 20A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            isMppt = false,
            maxCurrentA = 20f
        ),
        "BSC201M" to ProductCapabilities(
            model = "BSC201M",
            displayName = "BSC201M (MPPT 20A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            isMppt = true,
            maxCurrentA = 20f
        ),
        "BSC301P" to ProductCapabilities(
            model = "BSC301P",
            displayName = "BSC301P (PWM 30A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            isMppt = false,
            maxCurrentA = 30f
        ),
        "BSC301M" to ProductCapabilities(
            model = "BSC301M",
            displayName = "BSC301M (MPPT 30A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            isMppt = true,
            maxCurrentA = 30f
        )
    )
    
    // 默认配置
    private val defaultCapabilities = ProductCapabilities(
        model = "UNKNOWN",
        displayName = "未知型号",
        supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
        isMppt = false,
        maxCurrentA = 30f
    )
    
    /**
     * 获取产品能力配置
     * @param model 产品型号
     * @return 产品能力配置，如果型号未知则返回默认配置
     */
    fun getCapabilities(model: String?): ProductCapabilities {
        // A null, empty or whitespace-only model gets the default profile.
        if (model.isNullOrBlank()) {
            return defaultCapabilities
        }
        
        // 查找精确匹配
        val exact = capabilitiesMap[model]
        // The table lookup is case-sensitive, so "bsc201p" misses here and is handled by the
        // suffix rules below.
        if (exact != null) {
            return exact
        }
        
        // 模糊匹配（型号后缀）
        return when {
            // Example: "BSC401M" is not in the table, ends in M and contains "401", so it becomes
            // an MPPT profile with a 40 A maximum and display name "BSC401M (MPPT 40A)".
            model.endsWith("M", ignoreCase = true) -> {
                // MPPT型号
                val series = extractSeries(model)
                ProductCapabilities(
                    model = model,
                    displayName = "$model (MPPT ${series}A)",
                    supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
                    isMppt = true,
                    maxCurrentA = series.toFloat()
                )
            }
            // The M check runs first. A name ending in neither M nor P gets the default profile,
            // whatever digits it contains.
            model.endsWith("P", ignoreCase = true) -> {
                // PWM型号
                val series = extractSeries(model)
                ProductCapabilities(
                    model = model,
                    displayName = "$model (PWM ${series}A)",
                    supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
                    isMppt = false,
                    maxCurrentA = series.toFloat()
                )
            }
            else -> defaultCapabilities
        }
    }
    
    /**
     * 从型号中提取系列号（如 "BSC201P" -> 20, "BSC301M" -> 30）
     */
    private fun extractSeries(model: String): Int {
        return when {
            // The first substring found wins, so a name containing both "201" and "301" is rated
            // 20 A. A name containing none of these digit groups is rated 30 A.
            model.contains("201", ignoreCase = true) -> 20
            model.contains("301", ignoreCase = true) -> 30
            model.contains("401", ignoreCase = true) -> 40
            model.contains("501", ignoreCase = true) -> 50
            else -> 30  // 默认30A
        }
    }
    
    /**
     * 获取UI显示用的电压选项列表
     * @param capabilities 产品能力配置
     * @return 电压选项列表（包含AUTO选项）
     */
    fun getSupportedVoltagesForUi(capabilities: ProductCapabilities): List<SystemVoltage> {
        // AUTO 总是第一个，其余按电压从低到高排序
        return listOf(SystemVoltage.AUTO) + capabilities.supportedVoltages.sortedBy {
            // Keys rank the voltages from lowest to highest, so a set of V24 and V12 comes out as
            // V12, V24 after AUTO.
            when (it) {
                SystemVoltage.V12 -> 1
                SystemVoltage.V24 -> 2
                SystemVoltage.V36 -> 3
                SystemVoltage.V48 -> 4
                SystemVoltage.AUTO -> 0
            }
        }
    }
}
