// Start command for the BLE debugger (MainActivity) under Robolectric; see README "Start the apps".
// Its name does not end in Test, so `mvn test` skips it. The helpers below are shared with the
// debugger's tests.
package com.example.ble_demo.standin

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.ble_demo.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartDebugger {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StandInController.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.scanAndConnect()
            for (tab in listOf("设备扫描", "太阳能控制", "通讯调试", "接收数据", "日志")) {
                rule.onNodeWithText(tab).performClick()
                rule.idle(1000)
                println("==== $tab")
                rule.screenTexts().forEach(::println)
            }
        }
    }
}

/** Runs the main looper for [ms] of simulated time, then lets Compose settle. */
fun ComposeTestRule.idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    waitForIdle()
}

/** In the debugger: scan, then tap the stand-in's connect button. */
fun ComposeTestRule.scanAndConnect() {
    onNodeWithText("扫描并连接").performClick()
    idle()
    onNodeWithText("连接").performClick()
    idle()
}

/** Every text on the screen, dialogs included. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
