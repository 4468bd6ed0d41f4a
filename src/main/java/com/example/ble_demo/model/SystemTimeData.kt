/*
 * Holds one snapshot of device and phone clock readings together with sync and auto-calibration
 * state; every field has a default, so a no-argument call yields an unsynced, uncalibrated
 * snapshot.
 */
package com.example.ble_demo.model

/**
 * deviceTime and phoneTime default to the moment each instance is built, in epoch milliseconds,
 * while the other times and counters default to zero.
 */
data class SystemTimeData(
    val deviceTime: Long = System.currentTimeMillis(),
    val rawDeviceTime: Long = 0L,
    val phoneTime: Long = System.currentTimeMillis(),
    val timeDifference: Long = 0L,
    val isTimeSynced: Boolean = false,
    val lastSyncTime: Long = 0L,
    val timeZone: String = "UTC+8",
    val timeCalibrationOffsetSec: Int = 0,
    val autoCalibrationState: Int = 0,
    val autoCalibrationBaselineValid: Boolean = false,
    val autoCalibrationBaselineTime: Long = 0L,
    val autoCalibrationLastCheckTime: Long = 0L,
    val autoCalibrationIntervalSec: Long = 0L,
    val autoCalibrationDriftSec: Long = 0L,
    val autoCalibrationTimeDiffSec: Long = 0L,
    val autoCalibrationLastAppliedOffsetSec: Int = 0,
    val autoCalibrationPreciseOffsetMsPer10Min: Int = 0,
    val autoCalibrationMinIntervalSec: Long = 0L,
    val autoCalibrationDone: Boolean = false
)
