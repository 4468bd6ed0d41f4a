/*
 * Builds preset charge and protection voltage thresholds as a BatteryConfig for a battery
 * chemistry and system voltage, and supplies fixed Chinese description text for each chemistry.
 * getPresetConfig dispatches on system voltage. AUTO and 12V read the hand-written 12V table, 36V
 * and 48V multiply that table by 3 or 4, and 24V either doubles it or, for the four lithium-like
 * chemistries, multiplies a per-cell profile by a resolved series count. Every function is
 * stateless. The 12V table feeds all paths except the per-cell 24V one, and even that path takes
 * its absorption duration from the table, so editing a table entry changes several presets at
 * once.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SystemVoltage

object BatteryConfigPresets {

    /**
     * The when has no else, so adding a SystemVoltage value will not compile until it gets a
     * branch here. preferred24VSeries is read only on the V24 branch and is otherwise ignored.
     */
    fun getPresetConfig(
        batteryType: BatteryType,
        systemVoltage: SystemVoltage,
        preferred24VSeries: Lithium24VSeries = Lithium24VSeries.S8
    ): BatteryConfig {
        return when (systemVoltage) {
            SystemVoltage.AUTO -> getAutoPresetConfig(batteryType)
            SystemVoltage.V12 -> get12VPresetConfig(batteryType)
            SystemVoltage.V24 -> get24VPresetConfig(batteryType, preferred24VSeries)
            // For example, LIFEPO4 at 36V gets a fast charge of 14.6 * 3 = 43.8 from its 12V
            // entry.
            SystemVoltage.V36 -> getScaledPresetConfig(batteryType, SystemVoltage.V36, 3f)
            SystemVoltage.V48 -> getScaledPresetConfig(batteryType, SystemVoltage.V48, 4f)
        }
    }

    /**
     * This set decides which types take the per-cell 24V path in get24VPresetConfig. A type added
     * here also needs its own branch in getAvailable24VSeries and in the cell-profile when, or it
     * falls through to their else branches. A new set is built on every call.
     */
    fun isLithiumSeriesSelectableFor24V(batteryType: BatteryType): Boolean {
        return batteryType in setOf(
            BatteryType.LITHIUM,
            BatteryType.LIFEPO4,
            BatteryType.SODIUM_ION,
            BatteryType.LMFP
        )
    }

    /**
     * The first element of each list is the fallback used by resolve24VSeries, so list order
     * matters. Every branch returns a non-empty list.
     */
    fun getAvailable24VSeries(batteryType: BatteryType): List<Lithium24VSeries> {
        return when (batteryType) {
            BatteryType.LITHIUM -> listOf(Lithium24VSeries.S6, Lithium24VSeries.S7)
            BatteryType.LIFEPO4, BatteryType.LMFP -> listOf(Lithium24VSeries.S7, Lithium24VSeries.S8)
            BatteryType.SODIUM_ION -> listOf(Lithium24VSeries.S7, Lithium24VSeries.S8)
            else -> listOf(Lithium24VSeries.S8)
        }
    }

    fun resolve24VSeries(
        batteryType: BatteryType,
        preferred: Lithium24VSeries
    ): Lithium24VSeries {
        val available = getAvailable24VSeries(batteryType)
        // This falls back to the first available series when the preferred one is not allowed. For
        // example, LITHIUM with the default S8 is not in [S6, S7], so the result is S6. Because no
        // list is empty, first() does not throw.
        return if (preferred in available) preferred else available.first()
    }

    private fun getAutoPresetConfig(batteryType: BatteryType): BatteryConfig {
        // 自动模式默认使用12V配置，但系统电压设置为AUTO
        val config12V = get12VPresetConfig(batteryType)
        // Only systemVoltage changes. Every threshold keeps its 12V value, so an AUTO config
        // carries the same numbers as the V12 preset.
        return config12V.copy(systemVoltage = SystemVoltage.AUTO)
    }
    
    /**
     * This is the base table for AUTO, 36V, 48V and non-lithium 24V. The when is exhaustive over
     * BatteryType, so a new type needs an entry here. Only FLOODED passes equalizationVoltage and
     * equalizationDuration, and the other entries take BatteryConfig's defaults for them.
     * floatWaitDecayRate is 0 for the lithium-like types and negative for the lead-acid types and
     * CUSTOM.
     */
    private fun get12VPresetConfig(batteryType: BatteryType): BatteryConfig {
        return when (batteryType) {
            // These values are whole multiples of the LITHIUM cell profile in get24VPresetConfig.
            // For example, 12.6 = 3 * 4.20 and 11.1 = 3 * 3.70.
            BatteryType.LITHIUM -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                // 高压组
                fastChargeVoltage = 12.6f,
                floatChargeVoltage = 12.0f,
                overVoltageProtection = 12.9f,
                overVoltageReturn = 12.6f,
                // 低压组
                fastReturnVoltage = 11.4f,
                bulkChargeStartVoltage = 9.0f,
                lowVoltageDisconnect = 9.6f,
                lowVoltageReturn = 10.8f,
                // 支持字段
                nominalVoltage = 11.1f,
                fullChargeVoltage = 12.6f,
                absorptionDuration = 120,
                floatWaitDecayRate = 0f
            )
            
            // This entry matches four times the LiFePO4 cell profile: 14.6 = 4 * 3.65, 14.8 = 4 *
            // 3.70 and 10.0 = 4 * 2.50. It is identical to the LMFP entry below, so the two must
            // be edited together.
            BatteryType.LIFEPO4 -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 14.6f,
                floatChargeVoltage = 13.2f,
                overVoltageProtection = 14.8f,
                overVoltageReturn = 14.4f,
                fastReturnVoltage = 12.8f,
                bulkChargeStartVoltage = 10.0f,
                lowVoltageDisconnect = 10.0f,
                lowVoltageReturn = 12.0f,
                nominalVoltage = 12.8f,
                fullChargeVoltage = 14.6f,
                absorptionDuration = 90,
                floatWaitDecayRate = 0f
            )
            
            // This entry matches four times the sodium-ion cell profile, for example 12.8 = 4 *
            // 3.20 and 13.2 = 4 * 3.30.
            BatteryType.SODIUM_ION -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 12.8f,
                floatChargeVoltage = 12.2f,
                overVoltageProtection = 13.2f,
                overVoltageReturn = 12.8f,
                fastReturnVoltage = 11.6f,
                bulkChargeStartVoltage = 9.8f,
                lowVoltageDisconnect = 9.8f,
                lowVoltageReturn = 11.0f,
                nominalVoltage = 12.0f,
                fullChargeVoltage = 12.8f,
                absorptionDuration = 120,
                floatWaitDecayRate = 0f
            )
            
            BatteryType.SEALED -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 14.4f,
                floatChargeVoltage = 13.7f,
                overVoltageProtection = 15.0f,
                overVoltageReturn = 14.5f,
                fastReturnVoltage = 13.0f,
                bulkChargeStartVoltage = 10.5f,
                lowVoltageDisconnect = 11.2f,
                lowVoltageReturn = 12.6f,
                nominalVoltage = 12.0f,
                fullChargeVoltage = 14.4f,
                absorptionDuration = 120,
                floatWaitDecayRate = -0.021f
            )
            
            BatteryType.GEL -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 14.2f,
                floatChargeVoltage = 13.6f,
                overVoltageProtection = 14.5f,
                overVoltageReturn = 14.0f,
                fastReturnVoltage = 12.8f,
                bulkChargeStartVoltage = 10.5f,
                lowVoltageDisconnect = 11.1f,
                lowVoltageReturn = 12.5f,
                nominalVoltage = 12.0f,
                fullChargeVoltage = 14.2f,
                absorptionDuration = 180,
                floatWaitDecayRate = -0.018f
            )
            
            // This is the only entry with equalization settings. getScaledPresetConfig scales its
            // equalizationVoltage, so at 48V it becomes 15.6 * 4 = 62.4.
            BatteryType.FLOODED -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 14.8f,
                floatChargeVoltage = 13.8f,
                equalizationVoltage = 15.6f,
                overVoltageProtection = 15.7f,
                overVoltageReturn = 15.0f,
                fastReturnVoltage = 13.2f,
                bulkChargeStartVoltage = 10.5f,
                lowVoltageDisconnect = 11.1f,
                lowVoltageReturn = 12.6f,
                nominalVoltage = 12.0f,
                fullChargeVoltage = 14.8f,
                absorptionDuration = 240,
                equalizationDuration = 120,
                floatWaitDecayRate = -0.018f
            )
            
            BatteryType.CUSTOM -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 14.4f,
                floatChargeVoltage = 13.7f,
                overVoltageProtection = 15.6f,
                overVoltageReturn = 14.5f,
                fastReturnVoltage = 13.0f,
                bulkChargeStartVoltage = 10.5f,
                lowVoltageDisconnect = 11.2f,
                lowVoltageReturn = 12.6f,
                nominalVoltage = 12.0f,
                fullChargeVoltage = 14.4f,
                absorptionDuration = 120,
                floatWaitDecayRate = -0.018f
            )
            
            // This entry has the same numbers as LIFEPO4 and matches the shared LiFePO4/LMFP cell
            // profile.
            BatteryType.LMFP -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 14.6f,
                floatChargeVoltage = 13.2f,
                overVoltageProtection = 14.8f,
                overVoltageReturn = 14.4f,
                fastReturnVoltage = 12.8f,
                bulkChargeStartVoltage = 10.0f,
                lowVoltageDisconnect = 10.0f,
                lowVoltageReturn = 12.0f,
                nominalVoltage = 12.8f,
                fullChargeVoltage = 14.6f,
                absorptionDuration = 90,
                floatWaitDecayRate = 0f
            )
            
            BatteryType.AGM -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                fastChargeVoltage = 14.7f,
                floatChargeVoltage = 13.8f,
                overVoltageProtection = 15.2f,
                overVoltageReturn = 14.7f,
                fastReturnVoltage = 13.2f,
                bulkChargeStartVoltage = 10.5f,
                lowVoltageDisconnect = 11.3f,
                lowVoltageReturn = 12.7f,
                nominalVoltage = 12.0f,
                fullChargeVoltage = 14.7f,
                absorptionDuration = 150,
                floatWaitDecayRate = -0.018f
            )
        }
    }
    
    /**
     * The copy scales every voltage field. Durations, floatWaitDecayRate and the other non-voltage
     * fields stay as the 12V table has them. The results are plain float products with no
     * rounding, so small float residue can appear in the values.
     */
    private fun getScaledPresetConfig(
        batteryType: BatteryType,
        targetVoltage: SystemVoltage,
        multiplier: Float
    ): BatteryConfig {
        val config12V = get12VPresetConfig(batteryType)
        
        return config12V.copy(
            systemVoltage = targetVoltage,
            fastChargeVoltage = config12V.fastChargeVoltage * multiplier,
            floatChargeVoltage = config12V.floatChargeVoltage * multiplier,
            equalizationVoltage = if (config12V.equalizationVoltage > 0) config12V.equalizationVoltage * multiplier else 0f,
            overVoltageProtection = config12V.overVoltageProtection * multiplier,
            overVoltageReturn = config12V.overVoltageReturn * multiplier,
            fastReturnVoltage = config12V.fastReturnVoltage * multiplier,
            bulkChargeStartVoltage = config12V.bulkChargeStartVoltage * multiplier,
            lowVoltageDisconnect = config12V.lowVoltageDisconnect * multiplier,
            lowVoltageReturn = config12V.lowVoltageReturn * multiplier,
            nominalVoltage = config12V.nominalVoltage * multiplier,
            fullChargeVoltage = config12V.fullChargeVoltage * multiplier
        )
    }

    /**
     * This holds single-cell voltages. get24VPresetConfig multiplies each one by the series count:
     * ovp and ovr map to over-voltage protection and return, lvd and lvr map to low-voltage
     * disconnect and return, and the remaining fields map to the similarly named BatteryConfig
     * voltages.
     */
    private data class CellProfile(
        val nominal: Float,
        val fast: Float,
        val float: Float,
        val fastReturn: Float,
        val bulkStart: Float,
        val full: Float,
        val ovp: Float,
        val lvd: Float,
        val lvr: Float,
        val ovr: Float
    )

    /**
     * The chemistry picks one of two builders. Types outside the lithium-like set get the doubled
     * 12V table. The others get cell profile times series count, with the preferred series
     * replaced when the chemistry does not allow it.
     */
    private fun get24VPresetConfig(
        batteryType: BatteryType,
        preferredSeries: Lithium24VSeries
    ): BatteryConfig {
        if (!isLithiumSeriesSelectableFor24V(batteryType)) {
            // This doubles the 12V table, for example GEL fast charge 14.2 * 2 = 28.4. It also
            // stamps S8 as the series, even though no series was resolved for these types.
            return getScaledPresetConfig(batteryType, SystemVoltage.V24, 2f).copy(
                lithium24VSeries = Lithium24VSeries.S8
            )
        }

        /**
         * The series is resolved before the profile, so an unsupported preference such as S8 for
         * LITHIUM is replaced by the first allowed series.
         */
        val series = resolve24VSeries(batteryType, preferredSeries)
        val cellProfile = when (batteryType) {
            BatteryType.LITHIUM -> CellProfile(
                nominal = 3.70f,
                fast = 4.20f,
                float = 4.00f,
                fastReturn = 3.80f,
                bulkStart = 3.00f,
                full = 4.20f,
                ovp = 4.30f,
                lvd = 3.20f,
                lvr = 3.60f,
                ovr = 4.20f
            )
            BatteryType.LIFEPO4, BatteryType.LMFP -> CellProfile(
                nominal = 3.20f,
                fast = 3.65f,
                float = 3.30f,
                fastReturn = 3.20f,
                bulkStart = 2.50f,
                full = 3.65f,
                ovp = 3.70f,
                lvd = 2.50f,
                lvr = 3.00f,
                ovr = 3.60f
            )
            BatteryType.SODIUM_ION -> CellProfile(
                nominal = 3.00f,
                fast = 3.20f,
                float = 3.05f,
                fastReturn = 2.90f,
                bulkStart = 2.45f,
                full = 3.20f,
                ovp = 3.30f,
                lvd = 2.45f,
                lvr = 2.75f,
                ovr = 3.20f
            )
            else -> CellProfile(
                nominal = 3.20f,
                fast = 3.65f,
                float = 3.30f,
                fastReturn = 3.20f,
                bulkStart = 2.50f,
                full = 3.65f,
                ovp = 3.70f,
                lvd = 2.50f,
                lvr = 3.00f,
                ovr = 3.60f
            )
        }

        /**
         * Every voltage below is the per-cell value times this count. For example, a seriesCount
         * of 7 gives a LiFePO4 fast charge of 3.65 * 7 = 25.55 and an LVD of 2.50 * 7 = 17.5.
         */
        val s = series.seriesCount.toFloat()
        /**
         * This builds a fresh config rather than copying the 12V table. Anything not passed here,
         * such as equalization, takes BatteryConfig's defaults. Only this path sets
         * floatWaitTimeUnit and floatWaitTime, and it zeroes floatWaitDecayRate regardless of
         * chemistry.
         */
        return BatteryConfig(
            batteryType = batteryType,
            systemVoltage = SystemVoltage.V24,
            nominalVoltage = cellProfile.nominal * s,
            fastChargeVoltage = cellProfile.fast * s,
            floatChargeVoltage = cellProfile.float * s,
            overVoltageProtection = cellProfile.ovp * s,
            overVoltageReturn = cellProfile.ovr * s,
            fastReturnVoltage = cellProfile.fastReturn * s,
            bulkChargeStartVoltage = cellProfile.bulkStart * s,
            fullChargeVoltage = cellProfile.full * s,
            absorptionDuration = get12VPresetConfig(batteryType).absorptionDuration,
            lowVoltageDisconnect = cellProfile.lvd * s,
            lowVoltageReturn = cellProfile.lvr * s,
            floatWaitDecayRate = 0f,
            lithium24VSeries = series,
            floatWaitTimeUnit = 3,
            floatWaitTime = 0.2f
        )
    }
    
    /**
     * This returns a fixed long-form description of each chemistry's construction and appearance.
     * The when is exhaustive, so a new BatteryType needs a string here as well.
     */
    fun getBatteryTypeDescription(batteryType: BatteryType): String {
        return when (batteryType) {
            BatteryType.LITHIUM -> "锂电池（通用）- 包括多种类型，如锂离子电池、锂聚合物电池等。常见的锂离子电池有圆柱形（如18650电池）和方形，锂聚合物电池多为薄片状，可根据需求定制形状。"
            BatteryType.LIFEPO4 -> "磷酸铁锂电池 - 是锂电池的一种，具有安全性高、循环寿命长等特点。外观上有圆柱形、方形等多种形式。推荐用于储能系统和电动车辆。"
            BatteryType.LMFP -> "磷酸锰铁锂电池 - 是在磷酸铁锂的基础上改进的锂电池，具有更高的能量密度。其外观与磷酸铁锂电池相似，有圆柱形、方形等形态。"
            BatteryType.SODIUM_ION -> "钠离子电池 - 是一种新型电池，外观上与锂电池等类似，通常为方形或圆柱形，目前处于研发和逐步应用阶段。"
            BatteryType.SEALED -> "密封铅酸电池 - 采用阀控式设计，外壳为塑料材质，密封性好，顶部有安全阀，防止内部气体积聚和酸液泄漏。免维护设计，无需添加电解液。"
            BatteryType.GEL -> "胶体电池 - 属于铅酸蓄电池的一种，是在硫酸中添加胶凝剂，使硫酸电液变为胶态。其外观与密封铅酸电池相似，但内部电解质呈胶状。"
            BatteryType.FLOODED -> "开口铅酸电池 - 由几个相互连接的2V单体电池组成，采用DIN格式，基于管状和栅状电极以及液体电解质，顶部有可打开的盖子，用于添加电解液和检查内部情况。"
            BatteryType.CUSTOM -> "自定义电池类型 - 根据实际需求定制，可能是不同电池的组合或特殊规格的电池，外观多样，如定制的锂电池组可能由多个单体电池串联或并联组成，并配有相应的保护电路和外壳。"
            BatteryType.AGM -> "AGM电池 - 采用超细玻璃纤维（AGM）作为隔板来吸附电池硫酸电解液，属于贫液式电池，外壳为密封结构，与密封铅酸电池外观相似，但内部结构不同。"
        }
    }
    
    /**
     * This returns short appearance hints for telling chemistries apart, one per type. Like the
     * other text getters, it has no else branch.
     */
    fun getBatteryTypeRecognitionDescription(batteryType: BatteryType): String {
        return when (batteryType) {
            BatteryType.LITHIUM -> "常见有圆柱、软包或整组电池包，外形差异较大。"
            BatteryType.LIFEPO4 -> "常见方形单体或成组电池包，常用于储能和替代 12V 电池。"
            BatteryType.LMFP -> "外观接近磷酸铁锂，常见方形单体和高能量密度模组。"
            BatteryType.SODIUM_ION -> "外形接近锂电池，常见圆柱电芯或新型电池模组。"
            BatteryType.SEALED -> "常见为黑色方形外壳，多用于 UPS、安防和备用电源。"
            BatteryType.GEL -> "外形接近铅酸电池，常见深循环款，适合太阳能和储能场景。"
            BatteryType.FLOODED -> "顶部通常有加液盖，可维护，常见于汽车和深循环电池。"
            BatteryType.CUSTOM -> "外形不固定，常见热缩包、电池模组或金属外壳定制电池包。"
            BatteryType.AGM -> "外观像密封铅酸，常见于房车、摩托车和启动电池。"
        }
    }
    
    /**
     * This returns a fixed string giving typical uses and advantages for each type. The CUSTOM
     * entry only advises choosing a type and parameters to suit the actual use.
     */
    fun getBatteryApplicationAdvice(batteryType: BatteryType): String {
        return when (batteryType) {
            BatteryType.LITHIUM -> "适用场景：便携式电子设备、电动工具、电动车辆、无人机等。优势是能量密度高、重量轻、无记忆效应。"
            BatteryType.LIFEPO4 -> "适用场景：家庭储能系统、电动汽车、太阳能储能、工业储能等。优势是安全性高、循环寿命长（2000-5000次）、性能稳定。"
            BatteryType.LMFP -> "适用场景：电动汽车、高性能储能系统等。优势是能量密度高于磷酸铁锂，同时保持较好的安全性能。"
            BatteryType.SODIUM_ION -> "适用场景：大规模储能系统、低成本应用场景等。优势是原材料丰富、成本潜力低，但目前技术还在发展中。"
            BatteryType.SEALED -> "适用场景：UPS不间断电源、应急照明系统、安防监控设备、小型备用电源等。优势是免维护、密封性好，适合室内使用。"
            BatteryType.GEL -> "适用场景：太阳能系统、风能储能、深循环应用、海洋设备、高温环境等。优势是深循环性能好，耐高温，适合频繁充放电。"
            BatteryType.FLOODED -> "适用场景：高尔夫球车、叉车、大型备用电源、电信基站等。优势是成本低、容量大，但需要定期维护和加水。"
            BatteryType.CUSTOM -> "适用场景：根据实际需求定制。建议根据具体应用场景选择合适的电池类型和配置参数。"
            BatteryType.AGM -> "适用场景：房车、船舶、摩托车、高性能汽车启动电池等。优势是抗震性好、可任意角度安装、内阻低、大电流放电性能好。"
        }
    }
}
