package com.example.ble_demo

import com.example.ble_demo.ble.BleDevice

internal class RssiDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments swapped so the strongest signal sorts first (-40 before -70); non-BleDevice items
     * throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = 
        compareValues((b as BleDevice).rssi, (a as BleDevice).rssi)
}
