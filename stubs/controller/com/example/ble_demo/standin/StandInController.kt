// Stand-in for the solar charge controller (test-side, not part of the app). It drives Robolectric's
// Bluetooth shadows so that the app's own scan, connect, write and notification code runs unchanged:
// the device is found by LE scans (ShadowBluetoothLeScanner), serves the GATT service of BleConstants
// (ShadowBluetoothGatt), reads what the app writes by wrapping the app's BluetoothGattCallback and
// answers through its onCharacteristicChanged. What it answers comes from StandInDevice.
package com.example.ble_demo.standin

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.ble_demo.ble.BleConstants
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class StandInController private constructor(model: String, batteryVoltage: Float, setupRequired: Boolean) {

    companion object {
        const val ADDRESS = "A4:C1:38:00:00:01"

        /**
         * Puts a controller in range under Robolectric: adapter on, the app's Bluetooth permissions
         * granted, the device (named after its model) found by LE scans, its GATT service answering
         * the app's writes.
         */
        fun install(model: String = "BSC201M", batteryVoltage: Float = 12.8f, setupRequired: Boolean = false): StandInController {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION
            )
            val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val controller = StandInController(model, batteryVoltage, setupRequired)
            val device = ShadowBluetoothDevice.newInstance(ADDRESS)
            shadowOf(device).setName(model)
            shadowOf(device).setGattConnectionInterceptor { gatt -> controller.attach(gatt) }
            @Suppress("DEPRECATION")
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -55, 0L))
            return controller
        }
    }

    private val device = StandInDevice(model, batteryVoltage, setupRequired, ::send)
    private val handler = Handler(Looper.getMainLooper())
    private val lineBuffer = StringBuilder()
    private val receivedLines = mutableListOf<String>()
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private val notify = BluetoothGattCharacteristic(BleConstants.NOTIFY_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** false: it reads commands but answers nothing (to reach timeouts). */
    var answering = true

    /** Its simulated battery; SOC, status, load protection and alerts follow it. */
    var batteryVoltage: Float
        get() = device.batteryVoltage
        set(value) { device.batteryVoltage = value }

    /** Every complete command line it received, in order. */
    val received: List<String> get() = receivedLines.toList()

    /** A new GATT connection from the app: serve the service and listen to the app's writes. */
    private fun attach(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val service = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        appCallback = app
        gatt = newGatt
        lineBuffer.clear()
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (c.uuid == BleConstants.WRITE_CHARACTERISTIC_UUID) onBytes(c.value)
                app.onCharacteristicWrite(g, c, status)
            }
        })
        // the link comes up after connectGatt has returned, as on a device
        handler.post { newGatt.connect() }
    }

    private fun onBytes(bytes: ByteArray) {
        lineBuffer.append(String(bytes, Charsets.UTF_8))
        while (true) {
            val end = lineBuffer.indexOf("\n")
            if (end < 0) break
            val line = lineBuffer.substring(0, end).trimEnd('\r')
            lineBuffer.delete(0, end + 1)
            if (line.isNotBlank()) {
                receivedLines += line
                // answer after the app's write has returned
                handler.post { device.handle(line) }
            }
        }
    }

    /** One reply line to the app, in notifications of 20 bytes. */
    private fun send(line: String) {
        val g = gatt ?: return
        val app = appCallback ?: return
        if (!answering || shadowOf(g).isClosed) return
        (line + "\r\n").toByteArray().asList().chunked(20).forEach { chunk ->
            app.onCharacteristicChanged(g, notify, chunk.toByteArray())
        }
    }
}
