/*
 * Checks RealtimeDataManager's statistics over added SolarControllerData points and the time-span
 * text of RealtimeStatistics.
 */
package com.example.ble_demo.data

import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeDataManagerTest {

    private fun point(solarW: Float, batteryV: Float, connected: Boolean = true) = SolarControllerData(
        isConnected = connected,
        battery = BatteryData(voltage = batteryV),
        solarPanel = SolarPanelData(power = solarW)
    )

    @Test
    fun statisticsFollowAddedPoints() {
        val manager = RealtimeDataManager()
        manager.addDataPoint(point(100f, 12.0f))
        // The second point is disconnected, so connection uptime drops to one of two.
        manager.addDataPoint(point(50f, 13.0f, connected = false))

        val stats = manager.statistics.value
        assertEquals(2, stats.totalDataPoints)
        assertEquals(100f, stats.maxSolarPower, 0.001f)
        // Average solar power is (100 + 50) / 2 = 75 and average battery voltage is (12 + 13) / 2
        // = 12.5; one connected point out of two gives 50 percent.
        assertEquals(75f, stats.avgSolarPower, 0.001f)
        assertEquals(12.5f, stats.avgBatteryVoltage, 0.001f)
        assertEquals(50f, stats.connectionUptimePercent, 0.001f)

        manager.clearData()
        // clearData brings the statistics back to the default RealtimeStatistics.
        assertEquals(RealtimeStatistics(), manager.statistics.value)
    }

    @Test
    fun timeRangeIsFormattedFromTheSpan() {
        // 245000 ms is 4 min 5 s and gives "4:05"; 3723000 ms is 1 h 2 min 3 s and gives
        // "1:02:03", so hours appear only when the span reaches an hour.
        assertEquals("4:05", RealtimeStatistics(timeSpanMs = 245_000L).getFormattedTimeRange())
        assertEquals("1:02:03", RealtimeStatistics(timeSpanMs = 3_723_000L).getFormattedTimeRange())
    }
}
