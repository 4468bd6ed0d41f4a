/*
 * Lets callers pass GATT write bytes directly on every API level, branching on SDK_INT and
 * reducing each result to a Boolean.
 */
package com.example.ble_demo

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.os.Build

/**
 * GATT writes across API levels: API 33 takes the value as an argument, older levels read it from
 * the characteristic or descriptor.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
internal fun BluetoothGatt.writeCharacteristicCompat(c: BluetoothGattCharacteristic, value: ByteArray): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 the call returns a status code rather than a Boolean, so only
        // BluetoothStatusCodes.SUCCESS counts as true.
        writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
    } else {
        // Below API 33 the write type and bytes are set on the characteristic object itself, and
        // writeCharacteristic sends whatever it holds.
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        c.value = value
        writeCharacteristic(c)
    }

@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
internal fun BluetoothGatt.writeDescriptorCompat(d: BluetoothGattDescriptor, value: ByteArray): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The descriptor path mirrors the characteristic one but takes no write type.
        writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS
    } else {
        d.value = value
        writeDescriptor(d)
    }
