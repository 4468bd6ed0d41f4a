/*
 * Holds compile-time version constants for the app and its BLE protocol.
 */
package com.example.ble_demo

object ProjectVersions {
    const val APP_VERSION_NAME = "1.2.22"
    const val APP_VERSION_CODE = 10222
    const val BLE_PROTOCOL_VERSION = "2.2.2"
}
