/*
 * Three fixed 24V cell-series options, each exposing its count via seriesCount.
 */
package com.example.ble_demo.model

/** 24V 电池串数 */
enum class Lithium24VSeries(val seriesCount: Int) {
    S6(6),
    S7(7),
    S8(8)
}
