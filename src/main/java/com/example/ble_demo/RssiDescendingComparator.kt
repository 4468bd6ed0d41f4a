package com.example.ble_demo

import com.example.ble_demo.ble.BleDevice

internal class RssiDescendingComparator : Comparator<BleDevice> {
    /**
     * Arguments swapped so the strongest signal sorts first (-40 before -70).
     */
    override fun compare(a: BleDevice, b: BleDevice): Int = compareValues(b.rssi, a.rssi)
}
