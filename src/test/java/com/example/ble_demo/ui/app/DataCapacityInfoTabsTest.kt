/*
 * Runs SolarControllerActivity under Robolectric against a StandInController and checks the data,
 * capacity and info tabs. Each test checks three things: the texts on screen, the view models'
 * state flows, and the command lines the controller recorded in received. Every test installs the
 * controller before connecting. It then advances time before asserting, because replies arrive on
 * later main-looper turns. One test composes VoltageCapacityChart on its own and reads the axis
 * labels that were drawn onto a shadow canvas.
 */
package com.example.ble_demo.ui.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.example.ble_demo.SolarControllerActivity
import com.example.ble_demo.standin.StandInController
import com.example.ble_demo.ui.components.VoltageCapacityChart
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import com.example.ble_demo.ui.screens.formatEnergy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The data, capacity and info tabs of SolarControllerActivity with the stand-in controller. */
@RunWith(RobolectricTestRunner::class)
// tall enough that the whole data tab is on the screen
@Config(qualifiers = "w411dp-h4000dp")
class DataCapacityInfoTabsTest {
    /**
     * The rule launches the activity before each test body runs. StandInController.install
     * therefore runs after launch and before any connect, which is early enough for the later scan
     * to find the device.
     */
    @get:Rule
    val rule = createAndroidComposeRule<SolarControllerActivity>()
    /**
     * Lazy, so the driver is built from the rule on first use inside a test, once the activity
     * exists.
     */
    private val d by lazy { AppDriver(rule) }

    /**
     * Matches the whole text exactly and counts every node with it. Zero nodes gives false and
     * duplicates give true, where assertExists would throw in both cases.
     */
    private fun exists(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A value of the controller's last $ENERGY reply, as the app received it. */
    private fun energyReply(key: String): Float =
        Regex("$key=([0-9.]+)").find(d.btVm.asciiData.value.last { "\$ENERGY," in it })!!.groupValues[1].toFloat()

    @Test
    fun theDataTabShowsTheControllersEnergyAndHistoryWaitsForValidTime() {
        val controller = StandInController.install()
        // With auto time sync off, the controller's clock stays unsynced after connect. The first
        // assertions expect the history hints, and no DAILY7 query, in that state.
        d.btVm.setAutoSyncTimeOnConnect(false)
        d.quickConnect()
        d.simulate(Duration.ofHours(1))
        d.tab("data")
        d.run(1500)
        assertTrue(exists(d.s("dailyStatsBlockedHint")) && exists(d.s("monthlyStatsBlockedHint")))
        assertTrue(exists(d.s("statsTimeSyncRequired")))
        assertFalse(controller.received.contains("\$QUERY,DAILY7"))

        d.tab("info")
        // Syncing the time from the info tab is what unblocks the daily and monthly history for
        // the second half.
        d.click(d.s("syncTime"))
        d.simulate(Duration.ofHours(1))
        d.tab("data")
        d.click(rule.onAllNodesWithContentDescription(d.s("refresh")).onFirst()) // the energy card's
        d.run(2000)
        // A positive value rules out the next check passing merely because both the screen and the
        // reply show zero.
        assertTrue(energyReply("TGEN") > 0f)
        // formatEnergy is applied to the same floats the app parsed, so the card must show exactly
        // the app's own formatting of the reply.
        assertTrue(exists(formatEnergy(energyReply("TGEN"))) && exists(formatEnergy(energyReply("AGEN"))))
        assertFalse(exists(d.s("dailyStatsBlockedHint")) || exists(d.s("monthlyStatsBlockedHint")))
        assertTrue(d.solarVm.dailyRecords.value.isNotEmpty() && d.solarVm.monthlyRecords.value.isNotEmpty())
    }

    @Test
    fun theVoltageHistoryRefreshesAndClearsAndTheMpptTestStartsOnlyInBulk() {
        // near full: the controller is in absorption, not bulk
        val controller = StandInController.install(batteryVoltage = 14.2f)
        d.quickConnect()
        d.simulate(Duration.ofHours(2))
        d.tab("data")
        // The icon is found by its hint text. Its reply must leave at least four voltage points
        // after two simulated hours.
        d.clickIcon(d.s("manualRequestHint"))
        d.run(1000)
        assertTrue(d.solarVm.voltHistoryPoints.value.size >= 4)
        assertFalse(exists(d.s("volt48hNoData")))
        d.clickIcon(d.s("clearVolt48h"))
        // Clearing asks for confirmation. CLEAR_VOLT48H is only sent once "confirm" is clicked.
        d.click(d.s("confirm"))
        d.run(1000)
        assertTrue(controller.received.contains("\$CFG,CLEAR_VOLT48H"))
        assertTrue(exists(d.s("volt48hNoData")))

        rule.onNodeWithText(d.s("startTest")).assertIsNotEnabled()
        assertTrue(exists(d.s("mpptTestOnlyBulk")))
        // Lowering the voltage moves the controller into bulk. The 1.5 s run lets realtime polling
        // deliver the new status before the button is checked.
        controller.batteryVoltage = 12.8f
        d.run(1500)
        rule.onNodeWithText(d.s("startTest")).assertIsEnabled()
        d.click(d.s("startTest"))
        d.run(2000)
        // The exact line is checked, including the trailing 60 the app sends with START.
        assertTrue(controller.received.contains("\$MPPTTEST,START,60"))
        assertTrue(d.solarVm.mpptTestStatus.value.isRunning)
    }

    @Test
    fun theCapacityTabStartsATestShowsItsProgressAndCurveAndClearingEmptiesIt() {
        // default settings: the capacity-test auto-read switch stays off
        val controller = StandInController.install()
        d.quickConnect()
        d.tab("capacity")
        d.click(d.s("startTest"))
        // The start command needs this confirmation, and the next line expects CAPTEST,START
        // already recorded.
        d.click(d.s("confirm"))
        assertTrue(controller.received.contains("\$CAPTEST,START"))
        d.simulate(Duration.ofMinutes(20))
        // The status line is built as the label, ": " and the value, so this separator must match
        // the screen's format.
        assertTrue(exists("${d.s("testStatus")}: ${d.s("testDischarging")}"))
        // After 20 simulated minutes of discharge, more than 3 Ah must have been counted.
        assertTrue(d.solarVm.batteryTestStatus.value.currentAh > 3f)
        assertTrue(exists(d.s("dischargeCapacity")))

        d.click(d.s("clear"))
        // Clearing empties the app's points at once, and the prompt to fetch data shows in their
        // place.
        assertTrue(d.solarVm.batteryTestDataPoints.value.isEmpty())
        assertTrue(exists(d.s("clickGetDataButton")))
        // a few polls with no new point: the curve held before the clear is fetched again
        d.simulate(Duration.ofSeconds(30))
        assertTrue(d.solarVm.batteryTestDataPoints.value.isNotEmpty())
        // The refetched list must be as long as the pointCount in the status, so the whole curve
        // came back.
        assertEquals(d.solarVm.batteryTestStatus.value.pointCount, d.solarVm.batteryTestDataPoints.value.size)
        assertFalse(exists(d.s("clickGetDataButton")))

        rule.onNodeWithText(d.s("stopTest")).assertIsEnabled()
        d.click(d.s("stopTest"))
        // Stopping asks a second confirmation before CAPTEST,STOP is sent.
        d.click(d.s("confirmStopTest"))
        assertTrue(controller.received.contains("\$CAPTEST,STOP"))
    }

    @Test
    fun theCurveAxesRunFromEachPhasesSmallestToLargestCapacity() {
        // cumulative counters: neither phase starts at 0 Ah
        rule.activity.setContent {
            // The third argument splits the points into two phases. Phase 0 spans 2 to 4 Ah and
            // phase 1 spans 1 to 6 Ah.
            VoltageCapacityChart(listOf(VoltageCapacityPoint(2f, 13f, 0), VoltageCapacityPoint(4f, 12f, 0),
                VoltageCapacityPoint(1f, 12f, 1), VoltageCapacityPoint(6f, 13.5f, 1)), "zh")
        }
        rule.waitForIdle()
        // The shadow canvas records each drawText call whatever the bitmap size, so one pixel is
        // enough. Only the recorded texts are checked.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        rule.activity.window.decorView.draw(canvas)
        val drawn = shadowOf(canvas)
        // Texts are taken in draw order, so the expected list checks order as well as values.
        val texts = (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it).text.toString() }
        // The filter keeps only texts of digits, a dot and exactly two digits. Phase 0 gives 2.00
        // to 3.60 in steps of 0.40, starting at its smallest 2. Phase 1 gives 1.00 to 6.00 in
        // steps of 1.00.
        assertEquals(listOf("2.00", "2.40", "2.80", "3.20", "3.60", "1.00", "2.00", "3.00", "4.00", "5.00", "6.00"),
            texts.filter { it.matches(Regex("\\d+\\.\\d\\d")) })
    }

    @Test
    fun theInfoTabListsTheControllersLogEventsAndClearingEmptiesThem() {
        val controller = StandInController.install()
        // no device time yet: neither it nor its offset is shown
        d.tab("info")
        // Exactly two "--" texts: the device time and its offset, neither known before connecting.
        assertEquals(2, rule.onAllNodesWithText("--").fetchSemanticsNodes().size)
        d.tab("home")
        d.quickConnect()
        // Turning the load on gives the controller a second event to log besides its boot event.
        // The next assertions check both event names.
        d.click(d.s("enableLoadUsb"))
        d.tab("info")
        assertEquals(0, rule.onAllNodesWithText("--").fetchSemanticsNodes().size)
        d.click(d.s("refreshLogs"))
        d.run(1500)
        assertTrue(exists("开机") && exists("手动开启负载"))
        d.click(d.s("clearLogs"))
        // Clearing sends LOG,CLEAR and also empties the app's list straight away.
        assertTrue(controller.received.contains("\$LOG,CLEAR"))
        assertTrue(exists(d.s("noEvents")))
        assertEquals(emptyList<Any>(), d.solarVm.logEvents.value)

        // after a disconnect the device time is unknown again
        d.btVm.disconnect()
        // 2.5 s lets the disconnect settle before both "--" texts are expected back.
        d.run(2500)
        assertEquals(2, rule.onAllNodesWithText("--").fetchSemanticsNodes().size)
    }
}
