// Start of the app (not a test: its name does not end in Test, so `mvn test` skips it). It puts the
// stand-in controller in range, starts SolarControllerActivity under Robolectric, quick-connects from
// the top bar and prints the texts on the screen of each tab.
package com.example.ble_demo.standin

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.ble_demo.SolarControllerActivity
import com.example.ble_demo.ui.components.StringResources
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StartSolarController {
    @get:Rule
    val rule = createAndroidComposeRule<SolarControllerActivity>()

    private fun run(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.mainClock.advanceTimeBy(100)
    }

    private fun printScreen(title: String) {
        println("==== $title")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .forEach { println(it) }
    }

    @Test
    fun start() {
        rule.mainClock.autoAdvance = false
        StandInController.install()
        rule.onNodeWithContentDescription(StringResources.getString("quickConnect")).performClick()
        run(8000)
        listOf("home", "data", "capacity", "info", "settings").forEach { tab ->
            rule.onNodeWithText(StringResources.getString(tab)).performClick()
            run(1500)
            printScreen(tab)
        }
    }
}
