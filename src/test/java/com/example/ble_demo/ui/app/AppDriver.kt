package com.example.ble_demo.ui.app

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.ble_demo.QuickConnectStatus
import com.example.ble_demo.SolarControllerActivity
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Drives SolarControllerActivity under Robolectric: the main looper and the Compose clock move together. */
class AppDriver(val rule: AndroidComposeTestRule<ActivityScenarioRule<SolarControllerActivity>, SolarControllerActivity>) {
    val solarVm get() = rule.activity.viewModel
    val btVm get() = rule.activity.bluetoothViewModel

    init {
        // charts and spinners animate forever: the clock only moves when run() moves it
        rule.mainClock.autoAdvance = false
    }

    fun s(key: String, language: String = "zh") = StringResources.getString(key, language)

    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            rule.mainClock.advanceTimeBy(step)
            left -= step
        }
    }

    /** Long stretches of controller time: only the looper (the app's Bluetooth and the stand-in) moves. */
    fun simulate(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        run(300)
    }

    fun runUntil(maxMs: Long, condition: () -> Boolean) {
        var waited = 0L
        while (!condition() && waited < maxMs) { run(250); waited += 250 }
    }

    fun click(text: String) = click(rule.onNodeWithText(text))

    fun clickIcon(description: String) = click(rule.onNodeWithContentDescription(description))

    fun click(node: SemanticsNodeInteraction) {
        node.performClick()
        run(300)
    }

    /** Quick connect from the top bar, as a user starts the app. */
    fun quickConnect() {
        clickIcon(s("quickConnect"))
        runUntil(15_000) { btVm.connectionState.value == ConnectionState.CONNECTED }
        assertEquals(ConnectionState.CONNECTED, btVm.connectionState.value)
        // the "connected" snackbar covers the bottom navigation until quick connect returns to idle
        runUntil(5000) { btVm.quickConnectStatus.value == QuickConnectStatus.Idle }
        run(500)
    }

    fun tab(key: String) = click(s(key))
}
