package com.example.ble_demo

import android.os.Looper
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.standin.StandInController
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun connectedManager(): BluetoothManager {
        val manager = BluetoothManager(app)
        manager.startScan()
        idle()
        manager.connectToDevice(manager.discoveredDevices.value.single())
        idle()
        assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)
        return manager
    }

    @Test
    fun quickConnectScansForTheControllerAndEndsConnected() {
        StandInController.install()
        val vm = BluetoothViewModel(app)
        vm.quickAutoConnect()
        for (i in 0 until 20) {
            idle(500)
            if (vm.quickConnectStatus.value is QuickConnectStatus.Connected) break
        }
        assertEquals(QuickConnectStatus.Connected("BSC201M", StandInController.ADDRESS), vm.quickConnectStatus.value)
        assertEquals(listOf("BSC201M"), vm.discoveredDevices.value.map { it.name })
        assertEquals(ConnectionState.CONNECTED, vm.connectionState.value)
    }

    @Test
    fun aCommandLongerThanOneWriteArrivesWholeAtTheController() {
        val controller = StandInController.install()
        val manager = connectedManager()
        var result: List<Any>? = null
        manager.testFrameLength(600) { ok, sent, received, _ -> result = listOf(ok, sent, received) }
        idle()
        assertEquals(listOf(true, 600, 600), result)
        assertTrue(controller.received.any { it.startsWith("\$DEBUG,FRAME_TEST,") && it.length == 600 })
    }

    @Test
    fun aReplySplitOverNotificationsReachesSolarData() {
        val controller = StandInController.install(batteryVoltage = 13.1f)
        val manager = connectedManager()
        controller.batteryVoltage = 12.2f
        val chunksBefore = manager.receivedData.value.size
        manager.refreshData()
        idle()
        assertEquals(12.2f, manager.solarData.value.batteryVoltage, 0.01f)
        assertTrue(manager.receivedData.value.size - chunksBefore > 5)
    }

    @Test
    fun autoReadRepeatsWhileConnectedAndDisconnectStopsIt() {
        val controller = StandInController.install()
        val manager = connectedManager()
        val realtimeQueries = { controller.received.count { it == "\$QUERY,REALTIME" } }
        val first = realtimeQueries()
        idle(3000)
        assertTrue(realtimeQueries() >= first + 3)

        manager.disconnect()
        idle()
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
        assertEquals("", manager.connectedDeviceAddress.value)
        val afterDisconnect = realtimeQueries()
        idle(3000)
        assertEquals(afterDisconnect, realtimeQueries())
    }

    @Test
    fun aDebugReadWithNoAnswerCallsBackWithAnError() {
        val controller = StandInController.install()
        val manager = connectedManager()
        controller.answering = false
        var result: String? = null
        manager.readAdc5 { result = it }
        idle(4000)
        assertEquals(null, result)
        idle(2000)
        assertEquals("ERR:timeout", result)
        assertTrue(controller.received.contains("\$DEBUG,ADC5"))
    }

    @Test
    fun aConnectThatNeverComesUpEndsDisconnected() {
        val manager = BluetoothManager(app)
        val silent = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        manager.connectToDevice(BleDevice("BSC201P", silent.address, -60, silent))
        idle(1000)
        assertEquals(ConnectionState.CONNECTING, manager.connectionState.value)
        idle(15000)
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
    }
}
