/*
 * Wraps a BluetoothManager so callers reach the device through one object. The two state flows are
 * getters that hand back the manager's own flows on each read, so collectors see whatever the
 * manager emits. Each command method forwards to exactly one manager call, with no arguments
 * changed, checked or added. The class keeps no state, so call order and any waiting for replies
 * are left to the caller and the manager.
 */
package com.example.ble_demo.data

import com.example.ble_demo.BluetoothManager
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备仓库
 * 
 * 管理设备数据和通信相关功能
 */
class DeviceRepository(
    private val bluetoothManager: BluetoothManager
) {
    /**
     * 实时数据状态流
     */
    val solarData: StateFlow<BluetoothSolarData>
        get() = bluetoothManager.solarData
    
    /**
     * 连接状态流
     */
    val connectionState: StateFlow<ConnectionState>
        get() = bluetoothManager.connectionState

    /**
     * 发送命令
     */
    fun sendCommand(command: String) {
        // The command string goes to the manager as given; this layer neither encodes nor
        // validates it.
        bluetoothManager.sendCommand(command)
    }

    /**
     * 查询实时
     */
    fun queryRealtime() {
        // A realtime query maps to the manager's refreshData, not to a call named after realtime.
        bluetoothManager.refreshData()
    }

    /**
     * 查询能量
     */
    fun queryEnergy() {
        bluetoothManager.queryEnergyData()
    }

    /**
     * 查询7日日数据
     */
    fun queryDaily7() {
        bluetoothManager.queryDaily7Data()
    }

    /**
     * 查询12月月数据
     */
    fun queryMonthly12() {
        bluetoothManager.queryMonthly12Data()
    }

    /**
     * 查询48H电压
     */
    fun queryVolt48H() {
        bluetoothManager.queryVolt48H()
    }

    /**
     * 清除48H电压
     */
    fun clearVolt48H() {
        bluetoothManager.clearVolt48H()
    }

    /**
     * 触发每日存档
     */
    fun triggerDailyArchive() {
        bluetoothManager.triggerDailyArchive()
    }

    /**
     * 触发每小时快照
     */
    fun triggerHourlySnapshot() {
        bluetoothManager.triggerHourlySnapshot()
    }

    /**
     * 触发每月存档
     */
    fun triggerMonthlyArchive() {
        bluetoothManager.triggerMonthlyArchive()
    }

    /**
     * 清除统计数据
     */
    fun clearStatistics() {
        bluetoothManager.clearStatistics()
    }

    /**
     * 重置电池配置接收标志
     */
    fun resetBatteryConfigReceivedFlag() {
        bluetoothManager.resetBatteryConfigReceivedFlag()
    }

    /**
     * 重置负载配置接收标志
     */
    fun resetLoadConfigReceivedFlag() {
        bluetoothManager.resetLoadConfigReceivedFlag()
    }
}
