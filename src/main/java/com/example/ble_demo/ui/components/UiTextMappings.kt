/*
 * Turns battery types, load-status codes and load-protection kinds into display text in one of two
 * languages. Only the exact code "en" selects English; every other value selects the Chinese text.
 * The battery and protection mappings use when over enums with no else branch, so a new enum
 * constant fails to compile until it gets a label. Status codes are raw strings, so unmatched
 * codes fall through to fallback branches instead. For protections, the non-English text is not
 * written here but read from the enum's own displayName and description.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.model.BatteryType

fun localizedBatteryTypeName(type: BatteryType, language: String): String {
    // The match is exact and case-sensitive, so "EN" or "en-US" get the Chinese labels.
    val isEnglish = language == "en"
    return when (type) {
        BatteryType.SEALED -> if (isEnglish) "Sealed (SLA)" else "密封铅酸电池 (SLA)"
        BatteryType.GEL -> if (isEnglish) "Gel (GEL)" else "胶体电池 (GEL)"
        BatteryType.LITHIUM -> if (isEnglish) "Lithium (Li-ion)" else "锂电池 (Li-ion)"
        BatteryType.FLOODED -> if (isEnglish) "Flooded (FLA)" else "开口铅酸电池 (FLA)"
        BatteryType.LIFEPO4 -> if (isEnglish) "LiFePO4" else "磷酸铁锂电池 (LiFePO4)"
        BatteryType.CUSTOM -> if (isEnglish) "Custom Battery" else "自定义电池 (Custom)"
        BatteryType.AGM -> if (isEnglish) "AGM Battery" else "AGM电池 (AGM)"
        BatteryType.SODIUM_ION -> if (isEnglish) "Sodium-ion" else "钠离子电池 (Na-ion)"
        BatteryType.LMFP -> if (isEnglish) "LMFP" else "磷酸锰铁锂电池 (LMFP)"
    }
}

/**
 * Codes are compared case-sensitively: "on" matches no branch and shows as unknown with the raw
 * code, e.g. "Unknown (on)" in English.
 */
fun localizedLoadStatusText(loadStatus: String, language: String): String {
    // Any non-"en" language returns from this table, so the English table below is reached only
    // for exactly "en".
    if (language != "en") {
        return when (loadStatus) {
            "ON" -> "开启"
            "OFF" -> "关闭"
            "ERROR" -> "系统错误"
            "PROTECTED_OVHT" -> "系统过温保护"
            "PROTECTED_ULV" -> "超低压保护"
            "PROTECTED_LV" -> "低压保护"
            "PROTECTED_MANUAL" -> "手动保护"
            "PROTECTED_OC" -> "过流保护"
            "RECOVERING_OVHT" -> "温度恢复中"
            "RECOVERING_LV" -> "低压恢复中"
            "PROTECTION_DISABLED" -> "开启(无保护)"
            else -> "未知状态($loadStatus)"
        }
    }
    // This table covers the same eleven codes as the one above; a code added to only one of them
    // shows as unknown in the other language.
    return when (loadStatus) {
        "ON" -> "On"
        "OFF" -> "Off"
        "ERROR" -> "System Error"
        "PROTECTED_OVHT" -> "Overheat Protect"
        "PROTECTED_ULV" -> "Ultra-low Protect"
        "PROTECTED_LV" -> "Low Volt Protect"
        "PROTECTED_MANUAL" -> "Manual Protect"
        "PROTECTED_OC" -> "Overcurrent Protect"
        "RECOVERING_OVHT" -> "Temp Recovering"
        "RECOVERING_LV" -> "Low Volt Recovering"
        "PROTECTION_DISABLED" -> "On (No Protect.)"
        else -> "Unknown ($loadStatus)"
    }
}

/**
 * Only abnormal or special states have a description. ON, OFF and any unmatched code reach the
 * else branch and return an empty string.
 */
fun localizedLoadStatusDescription(loadStatus: String, language: String): String {
    val isEnglish = language == "en"
    return when (loadStatus) {
        "ERROR" -> if (isEnglish) "The system detected an abnormal condition. Please inspect the device." else "系统检测到异常，请检查设备"
        "PROTECTED_OVHT" -> if (isEnglish) "Device temperature is high. Load output and charging were stopped." else "设备温度过高，已停止负载输出并关闭充电"
        "PROTECTED_ULV" -> if (isEnglish) "Battery voltage is extremely low. The system is in standby." else "电池电压极低，系统待机"
        "PROTECTED_LV" -> if (isEnglish) "Battery voltage is low. Load output has been disconnected." else "电池电压过低，负载已断开"
        "PROTECTED_MANUAL" -> if (isEnglish) "Protection mode was triggered manually." else "用户手动触发保护模式"
        "PROTECTED_OC" -> if (isEnglish) "Load current is too high. Protection has been triggered." else "负载电流过大，已触发保护"
        "RECOVERING_OVHT" -> if (isEnglish) "Temperature is recovering. Please wait." else "设备温度恢复中，请稍候"
        "RECOVERING_LV" -> if (isEnglish) "Battery voltage is recovering. Please wait." else "电池电压恢复中，请稍候"
        "PROTECTION_DISABLED" -> if (isEnglish) "Load protection is disabled." else "负载保护功能已禁用"
        else -> ""
    }
}

fun localizedLoadProtectionName(protection: LoadProtectionType, language: String): String {
    // Non-English names come from the enum's displayName, so changing them means editing
    // LoadProtectionType, not this mapping.
    if (language != "en") return protection.displayName
    return when (protection) {
        LoadProtectionType.OVERCURRENT -> "Overcurrent Protect"
        LoadProtectionType.OVERHEAT -> "Overheat Protect"
        LoadProtectionType.LOW_VOLTAGE -> "Low Voltage Protect"
        LoadProtectionType.MANUAL -> "Manual Protect"
        LoadProtectionType.CONDITIONS_NOT_MET -> "Conditions Not Met"
        LoadProtectionType.PROTECTION_ACTIVE -> "Protection Active"
    }
}

fun localizedLoadProtectionDescription(protection: LoadProtectionType, language: String): String {
    // Like the name mapping, non-English text is the enum's own description field.
    if (language != "en") return protection.description
    return when (protection) {
        LoadProtectionType.OVERCURRENT -> "Load current exceeds the safe limit."
        LoadProtectionType.OVERHEAT -> "Device temperature is high. Load and charging were stopped."
        LoadProtectionType.LOW_VOLTAGE -> "Battery voltage is too low. The load is protected."
        LoadProtectionType.MANUAL -> "Protection mode was triggered by the user."
        LoadProtectionType.CONDITIONS_NOT_MET -> "The current condition does not allow the load to turn on."
        LoadProtectionType.PROTECTION_ACTIVE -> "Load protection is active."
    }
}
