/*
 * Immutable state holder whose defaults mark time as not valid for stats, with history blocked.
 */
package com.example.ble_demo.model

data class StatsValidityUiState(
    val isTimeValidForStats: Boolean = false,
    val invalidGenerationWh: Float = 0f,
    val invalidConsumptionWh: Float = 0f,
    val hasInvalidTimeData: Boolean = false,
    val historyBlockedByUnsyncedTime: Boolean = true
)
