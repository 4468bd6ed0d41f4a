/*
 * Tests the settings tab with the app running against a StandInController. The activity is
 * launched through ActivityScenario under an empty compose rule, and quick connect is triggered by
 * its Chinese content description. onSettings does the connect and tab switch, then runs a test's
 * block while the scenario is open. Assertions read the exact command lines the controller
 * recorded, through lastSent or received.last(), and the field texts on screen. The labels are
 * matched by their Chinese texts.
 */
package com.example.ble_demo.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.ble_demo.SolarControllerActivity
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.standin.StandInController
import com.example.ble_demo.standin.idle
import com.example.ble_demo.standin.screenTexts
import com.example.ble_demo.utils.LoadParamPresets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    /**
     * An empty rule is used because each test launches the activity itself, after installing the
     * controller.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Set by onSettings, so lastSent is only usable inside a test's block.
     */
    private lateinit var controller: StandInController

    /** The app connected to the stand-in by quick connect, on the settings tab (through the setup guide if one is asked). */
    private fun onSettings(setupRequired: Boolean = false, block: () -> Unit) {
        controller = StandInController.install(setupRequired = setupRequired)
        // use closes the scenario after the block, also when an assertion in it throws.
        ActivityScenario.launch(SolarControllerActivity::class.java).use { scenario ->
            rule.onNodeWithContentDescription("一键连接").performClick()
            // The state is read on the main thread through onActivity.
            var state: ConnectionState? = null
            // At most 30 polls of 500 ms, up to 15 s. Idling stops once CONNECTED is seen, and the
            // remaining iterations do nothing.
            repeat(30) {
                if (state != ConnectionState.CONNECTED) {
                    rule.idle(500)
                    scenario.onActivity { state = it.bluetoothViewModel.connectionState.value }
                }
            }
            assertEquals(ConnectionState.CONNECTED, state)
            rule.idle(3000) // the quick-connect notice leaves the bottom bar
            // With setup required, the guide's button is clicked instead of the settings tab
            // label, and it also leads to the settings tab.
            rule.onNodeWithText(if (setupRequired) "去设置电池类型" else "设置").performClick()
            rule.idle()
            block()
        }
    }

    /**
     * Returns the newest line with this prefix. It throws NoSuchElementException if none was sent.
     */
    private fun lastSent(prefix: String) = controller.received.last { it.startsWith(prefix) }

    /**
     * Clicking the current type opens the list, and picking next selects it. Writing then sends
     * SET_BAT, and idle lets the read-back that follows arrive.
     */
    private fun chooseBatteryType(current: String, next: String) {
        rule.onNodeWithText(current).performClick()
        rule.onNodeWithText(next).performClick()
        rule.onNodeWithText("写入电池参数").performClick()
        rule.idle()
    }

    @Test
    fun batteryTypeIsWrittenReadBackOffersLoadValuesAndEqualizationRefusalShows() {
        onSettings {
            chooseBatteryType("磷酸铁锂电池 (LiFePO4)", "密封铅酸电池 (SLA)")
            // The test expects a line starting with exactly these TYPE and SV fields.
            assertTrue(lastSent("\$CFG,SET_BAT:").startsWith("\$CFG,SET_BAT:TYPE=0,SV=A,"))
            // A write is followed by a GET_BAT read-back, which must be the last command.
            assertEquals("\$CFG,GET_BAT", controller.received.last())
            // the equalization button follows the type in the controller's battery config
            rule.onNodeWithText("开始均衡").assertExists()

            // After 1.6 s the dialog offering recommended load values is open.
            rule.idle(1600)
            rule.onNodeWithText("使用推荐值").performClick()
            rule.idle()
            // The line sent must carry the LD value of the 12 V sealed preset.
            val recommended = LoadParamPresets.getAutoDefaults(BatteryType.SEALED, SystemVoltage.V12)
            assertTrue(lastSent("\$CFG,SET_LOAD:").contains("LD=${recommended.protectionLowVoltage}V,"))

            // the controller takes LiFePO4 but its reply is lost: the app still shows the button
            controller.answering = false
            // Answering is off only during this write, so the controller takes the type but the
            // app never gets its reply.
            chooseBatteryType("密封铅酸电池 (SLA)", "磷酸铁锂电池 (LiFePO4)")
            controller.answering = true
            rule.idle(1600)
            rule.onNodeWithText("保持现有参数").performClick()
            rule.onNodeWithText("使用推荐值").assertDoesNotExist()
            rule.onNodeWithText("开始均衡").performScrollTo().performClick()
            // The first click opens a confirmation whose button has the same text. Index 1 is that
            // second node.
            rule.onAllNodesWithText("开始均衡")[1].performClick()
            rule.idle()
            // The start command goes out, and the controller's refusal for LiFePO4 is shown.
            assertEquals("\$EQ,START", controller.received.last())
            rule.onNodeWithText("该电池类型不支持均衡").assertExists()
        }
    }

    @Test
    fun guideOpensTheTypeListAndACustomParameterOutOfItsInputIsNotTaken() {
        onSettings(setupRequired = true) {
            // the guide's button opened the type list
            rule.onNodeWithText("自定义电池 (Custom)").performClick()
            rule.idle()
            // The matcher is looked up afresh on each use. assertExists after the replacement
            // therefore proves the field still reads 120, meaning the 1.5 input was refused.
            val absorption = rule.onNode(hasSetTextAction() and hasText("120"))
            absorption.performScrollTo().performTextReplacement("1.5")
            absorption.assertExists()
            rule.onNodeWithText("写入电池参数").performClick()
            rule.idle()
            assertTrue(lastSent("\$CFG,SET_BAT:").startsWith("\$CFG,SET_BAT:TYPE=5,"))
            // The refused input leaves ABS at 120 in the line sent.
            assertTrue(lastSent("\$CFG,SET_BAT:").contains(",ABS=120,"))
            // After a successful write, the setup guide's button no longer shows.
            rule.onNodeWithText("去设置电池类型").assertDoesNotExist()
        }
    }

    @Test
    fun loadProtectionIsReadBackAndTimerSegmentGoesOutInSegs() {
        onSettings {
            rule.onNodeWithText("负载参数").performClick()
            rule.onNode(hasSetTextAction() and hasText("11.2")).performTextReplacement("11.5")
            rule.onNodeWithText("写入负载参数").performClick()
            // 1.1 s lets the write go out and the GET_LOAD read-back follow it.
            rule.idle(1100)
            assertTrue(lastSent("\$CFG,SET_LOAD:").contains("LD=11.5V,"))
            assertEquals("\$CFG,GET_LOAD", controller.received.last())
            // an unsaved edit gives way to the controller's value when the load config is read
            rule.onNode(hasSetTextAction() and hasText("11.5")).performTextReplacement("11.9")
            rule.onNodeWithText("读取负载参数").performClick()
            rule.idle()
            // Reading brings back the controller's 11.5 and replaces the unsaved 11.9.
            rule.onNode(hasSetTextAction() and hasText("11.5")).assertExists()
            // an emptied field is not taken, and a read shows the controller's value in it again
            rule.onNode(hasSetTextAction() and hasText("80")).performTextReplacement("")
            rule.onNodeWithText("写入负载参数").performClick()
            rule.idle(1100)
            // An emptied field is not sent as empty. HT still goes out as 80.
            assertTrue(lastSent("\$CFG,SET_LOAD:").contains(",HT=80C,"))
            rule.onNodeWithText("读取负载参数").performClick()
            rule.idle()
            rule.onNode(hasSetTextAction() and hasText("80")).assertExists()
            // the recommended values show in their fields, in an emptied one too
            rule.onNode(hasSetTextAction() and hasText("30.0")).performTextReplacement("")
            // Index 0 is the first of the buttons labelled "获取推荐值". It refills the emptied 30.0
            // field.
            rule.onAllNodesWithText("获取推荐值")[0].performScrollTo().performClick()
            rule.idle()
            rule.onNode(hasSetTextAction() and hasText("30.0")).assertExists()

            rule.onNodeWithText("定时模式").performScrollTo().performClick()
            rule.onNodeWithText("编辑").performScrollTo().performClick()
            // The first toggle enables segment 1.
            rule.onAllNodes(isToggleable())[0].performClick()
            // segment 1: start hour, then duration hours
            rule.onAllNodes(hasSetTextAction() and hasText("0"))[0].performTextReplacement("6")
            // Each query runs afresh, so index 1 counts only fields that still read 0 once the
            // first reads 6.
            rule.onAllNodes(hasSetTextAction() and hasText("0"))[1].performTextReplacement("8")
            rule.onNodeWithText("确定").performClick()
            rule.onNodeWithText("写入负载参数").performClick()
            rule.idle()
            // A start of 6 goes out as 0600, and 8 hours goes out as 480, that is 8 × 60.
            assertTrue(lastSent("\$CFG,SET_LOAD:").contains(",TE=1,SEGS=1:0600:480:0:"))
        }
    }
}
