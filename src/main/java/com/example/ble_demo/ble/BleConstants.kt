/*
 * Holds the fixed values the Bluetooth code relies on and a set of pure lookup functions. The
 * fixed values are the service and characteristic UUIDs, scan timeout, device-name filter,
 * preference keys and RSSI timing. The functions turn charge-state, battery-type, alert and
 * load-status codes into Chinese display text, colors, enum values and on/off permissions. No
 * state is kept: every function reads only its argument and the read-only maps. The load-status
 * helpers share one vocabulary (ON, OFF, PROTECTED_*, RECOVERING_*, PROTECTION_DISABLED, ERROR),
 * so a new status must be added to each when block, or it falls to each function's default.
 */
package com.example.ble_demo.ble

import androidx.compose.ui.graphics.Color
import com.example.ble_demo.model.ChargingStage
import java.util.UUID

/**
 * 蓝牙相关常量
 */
object BleConstants {
    // UUID定义
    val SERVICE_UUID = UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb")
    /**
     * UUIDs are parsed when the object is first accessed, and UUID.fromString throws on a
     * malformed string, so a typo here fails that first access to BleConstants.
     */
    val WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fffb-0000-1000-8000-00805f9b34fb")
    val NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fffc-0000-1000-8000-00805f9b34fb")

    
    // 扫描相关
    const val SCAN_PERIOD: Long = 10000 // 10秒扫描超时
    /**
     * These are plain strings with no pattern syntax, held in a read-only list.
     */
    val TARGET_DEVICE_NAMES = listOf("BSC201P", "BSC201M", "BSC301P", "BSC301M") //要匹配的设备
    
    // 偏好设置
    const val PREF_NAME = "ble_preferences"
    /**
     * Both keys belong to the preferences file named by PREF_NAME and must stay unchanged, or
     * values saved earlier are no longer found.
     */
    const val KEY_LAST_CONNECTED_ADDRESS = "last_connected_address"
    const val KEY_AUTO_SYNC_TIME_ON_CONNECT = "auto_sync_time_on_connect"
    
    // RSSI更新
    const val RSSI_UPDATE_INTERVAL: Long = 1000 // RSSI更新间隔（毫秒）
    const val RSSI_UPDATE_THRESHOLD = 3
    
    // 日志标签
    const val TAG = "BluetoothManager"
    
    /**
     * 充电状态中文描述映射表
     */
    val chargeStateMap = mapOf(
        "PRECHARGE" to "预充模式",
        "BULK" to "恒流充电",
        "ABSORPTION" to "恒压充电",
        "FLOAT" to "浮充维护",
        "EQUALIZATION" to "均衡充电",
        "PROTECTION" to "保护停充"
    )
    
    /**
     * 电池类型中文描述映射表
     */
    val batteryTypeMap = mapOf(
        0 to "密封铅酸电池",
        1 to "胶体电池",
        2 to "锂电池",
        3 to "开口铅酸电池",
        4 to "磷酸铁锂电池",
        5 to "自定义电池",
        6 to "AGM电池",
        7 to "钠离子电池",
        8 to "磷酸锰铁锂电池"
    )

    
    /**
     * 获取充电状态描述
     * @param state 充电状态代码
     * @return 充电状态描述中文
     */
    fun getChargeStateDescription(state: String): String {
        // The lookup is case-sensitive and falls back to the raw code. For example, "IDLE" or
        // "bulk" is shown as-is, unlike convertChargeStateToEnum, which uppercases first.
        return chargeStateMap[state] ?: state
    }
    
    /**
     * 获取电池类型描述
     * @param type 电池类型代码
     * @return 电池类型描述中文
     */
    fun getBatteryTypeDescription(type: Int): String {
        // Any type outside 0..8, such as 9 or -1, gives the generic unknown label.
        return batteryTypeMap[type] ?: "未知类型"
    }

    /**
     * 获取提示编号对应的消息内容
     * @param alertCode 提示编号
     * @return Pair<String, String> 提示标题和内容
     */
    fun getAlertMessage(alertCode: String): Pair<String, String> {
        // Codes are matched as exact strings, so "01001" or " 1001" falls to the else branch. Both
        // "1205" and "1303" share the title "温度恢复" but carry different bodies.
        return when (alertCode) {
            // 连接管理
            "1001" -> Pair("光伏板接入", "检测到新的光伏板已接入系统")
            "1002" -> Pair("光伏板断开", "光伏板已从系统中断开")
            
            // 电池保护
            "1101" -> Pair("电池电量低", "电池电量偏低，请注意充电")
            "1102" -> Pair("电池已充满", "电池已充满，已进入浮充维护")
            "1103" -> Pair("电池过充保护", "检测到电池过充，已启动保护")
            "1104" -> Pair("电池欠压保护", "检测到电池欠压，已启动保护")
            
            // 负载保护
            "1201" -> Pair("负载过载", "负载功率过大，已启动保护")
            "1202" -> Pair("负载短路", "检测到负载短路，已自动断开")
            "1203" -> Pair("负载保护启动", "负载保护功能已启动")
            
            // 温度保护
            "1204" -> Pair("系统过温保护", "设备温度过高，已联动停止负载输出和充电")
            "1205" -> Pair("温度恢复", "设备温度已恢复正常，系统可恢复工作")
            
            // 温度监控
            "1301" -> Pair("温度过高", "系统温度过高，请注意散热")
            "1302" -> Pair("温度过低", "系统温度过低，请注意保温")
            "1303" -> Pair("温度恢复", "系统温度已恢复正常")
            
            // 充电控制
            "2001" -> Pair("MPPT充电开始", "MPPT充电控制器已启动")
            "2002" -> Pair("MPPT充电停止", "MPPT充电控制器已停止")
            "2003" -> Pair("MPPT充电异常", "MPPT充电控制器出现异常")
            "2101" -> Pair("PWM充电开始", "PWM充电控制器已启动")
            "2102" -> Pair("PWM充电停止", "PWM充电控制器已停止")
            "2103" -> Pair("PWM充电异常", "PWM充电控制器出现异常")
            
            // 系统状态
            "3001" -> Pair("通信异常", "检测到通信异常，请检查连接")
            "3002" -> Pair("蓝牙断开", "蓝牙连接已断开")
            "3101" -> Pair("ADC采样异常", "ADC采样出现异常")
            "3102" -> Pair("传感器异常", "传感器检测异常")
            "3103" -> Pair("电源异常", "电源系统出现异常")
            
            // 通用功能提示
            "4001" -> Pair("设置已保存", "系统设置已成功保存")
            "4002" -> Pair("设置已重置", "系统设置已重置为默认值")
            "4003" -> Pair("校准完成", "传感器校准已完成")
            "4101" -> Pair("手动开启负载", "负载已手动开启")
            "4102" -> Pair("手动关闭负载", "负载已手动关闭")
            "4103" -> Pair("手动开启充电", "充电已手动开启")
            "4104" -> Pair("手动关闭充电", "充电已手动关闭")
            
            // 默认值
            else -> Pair("未知提示", "收到未知的提示编号: $alertCode")
        }
    }

    /**
     * 将指令格式的负载状态映射为用户友好的显示文本
     * @param loadStatus 负载状态字符串
     * @return 用户友好的状态文本（中文）
     */
    fun mapLoadStatusToDisplayText(loadStatus: String): String {
        // Matching is exact and case-sensitive. For example, "IDLE" becomes "未知状态(IDLE)", so the
        // raw value stays visible.
        return when (loadStatus) {
            // 基础状态
            "ON" -> "开启"
            "OFF" -> "关闭"
            
            // 保护状态类型
            "PROTECTED_LV" -> "低压保护"
            "PROTECTED_OC" -> "过流保护"
            "PROTECTED_OVHT" -> "系统过温保护"
            "PROTECTED_ULV" -> "超低压保护"
            "PROTECTED_MANUAL" -> "手动保护"
            
            // 恢复中状态
            "RECOVERING_LV" -> "低压恢复中"
            "RECOVERING_OVHT" -> "温度恢复中"
            
            // 特殊状态
            "PROTECTION_DISABLED" -> "开启(无保护)"
            "ERROR" -> "系统错误"
            
            // 默认处理
            else -> "未知状态($loadStatus)"
        }
    }

    /**
     * 根据负载状态获取对应的颜色
     * @param loadStatus 负载状态字符串
     * @return 对应的Color对象
     */
    fun getLoadStatusColor(loadStatus: String): Color {
        // Each literal is ARGB with full alpha. Unknown states get 0xFF9E9E9E, a lighter grey than
        // OFF's 0xFF757575, so the two stay distinguishable.
        return when (loadStatus) {
            // 正常开启状态
            "ON" -> Color(0xFF4CAF50) // 绿色 - 正常工作
            
            // 关闭状态
            "OFF" -> Color(0xFF757575) // 灰色 - 关闭状态
            
            // 保护状态
            "PROTECTED_LV",           // 低压保护
            "PROTECTED_OC",           // 过流保护
            "PROTECTED_OVHT",         // 过温保护
            "PROTECTED_ULV",          // 超低压保护
            "PROTECTED_MANUAL" -> Color(0xFFD32F2F) // 红色 - 保护状态
            
            // 恢复中状态
            "RECOVERING_LV",          // 低压恢复中
            "RECOVERING_OVHT" -> Color(0xFF1976D2) // 蓝色 - 恢复中
            
            // 特殊状态
            "PROTECTION_DISABLED" -> Color(0xFFFF9800) // 橙色 - 无保护模式
            "ERROR" -> Color(0xFF8B0000) // 深红色 - 错误状态
            
            // 默认状态
            else -> Color(0xFF9E9E9E) // 灰色 - 未知状态
        }
    }

    /**
     * 判断负载状态是否为保护状态
     * @param loadStatus 负载状态字符串
     * @return 是否为保护状态
     */
    fun isProtectionState(loadStatus: String): Boolean {
        // This is a prefix test, so it also accepts PROTECTED_ values not listed above.
        // "PROTECTION_DISABLED" is not matched, since it starts with "PROTECTION_", not
        // "PROTECTED_".
        return loadStatus.startsWith("PROTECTED_")
    }

    /**
     * 判断负载状态是否为恢复中状态
     * @param loadStatus 负载状态字符串
     * @return 是否为恢复中状态
     */
    fun isRecoveringState(loadStatus: String): Boolean {
        // This is a prefix test like isProtectionState; "RECOVERING_LV" and "RECOVERING_OVHT" both
        // match.
        return loadStatus.startsWith("RECOVERING_")
    }

    /**
     * 获取状态的详细描述
     * @param loadStatus 负载状态字符串
     * @return 状态的详细描述
     */
    fun getStatusDescription(loadStatus: String): String {
        // ON, OFF and any unlisted status all return an empty string, so these cases can't be told
        // apart from the result.
        return when (loadStatus) {
            "ON" -> "" // 正常状态不需要额外描述
            "OFF" -> ""
            
            "PROTECTED_LV" -> "电池电压过低，负载已断开"
            "PROTECTED_OC" -> "负载电流过大，已触发保护"
            "PROTECTED_OVHT" -> "设备温度过高，已停止负载输出并关闭充电"
            "PROTECTED_ULV" -> "电池电压极低，系统待机"
            "PROTECTED_MANUAL" -> "用户手动触发保护模式"
            
            "RECOVERING_LV" -> "电池电压恢复中，请稍候"
            "RECOVERING_OVHT" -> "设备温度恢复中，请稍候"
            
            "PROTECTION_DISABLED" -> "负载保护功能已禁用"
            "ERROR" -> "系统检测到异常，请检查设备"
            
            else -> ""
        }
    }

    /**
     * 判断当前状态是否允许开启负载
     * @param loadStatus 负载状态字符串
     * @return 是否允许开启负载
     */
    fun canTurnOnLoad(loadStatus: String): Boolean {
        // Only the exact string "OFF" allows turning on. Protected, recovering, error and unknown
        // states all return false.
        return when (loadStatus) {
            "OFF" -> true
            else -> false
        }
    }

    /**
     * 判断当前状态是否允许关闭负载
     * @param loadStatus 负载状态字符串
     * @return 是否允许关闭负载
     */
    fun canTurnOffLoad(loadStatus: String): Boolean {
        // This is true only for ON and PROTECTION_DISABLED. For protected, recovering, error or
        // unknown states, neither this nor canTurnOnLoad returns true.
        return loadStatus == "ON" || loadStatus == "PROTECTION_DISABLED"
    }

    /**
     * Input is uppercased first (locale-independent), so "float" maps to FLOAT. Unmatched input
     * such as "" or "IDLE" becomes PRECHARGE, which can't be told apart from a real precharge
     * report.
     */
    fun convertChargeStateToEnum(chargeState: String): ChargingStage {
        return when (chargeState.uppercase()) {
            "PRECHARGE" -> ChargingStage.PRECHARGE
            "BULK" -> ChargingStage.BULK
            "ABSORPTION" -> ChargingStage.ABSORPTION
            "FLOAT" -> ChargingStage.FLOAT
            "EQUALIZATION" -> ChargingStage.EQUALIZATION
            "PROTECTION" -> ChargingStage.PROTECTION
            else -> ChargingStage.PRECHARGE // 默认值设为预充模式
        }
    }
}
