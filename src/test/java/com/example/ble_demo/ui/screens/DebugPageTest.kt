package com.example.ble_demo.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ActivityScenario
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.MainActivity
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.standin.StandInController
import com.example.ble_demo.standin.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val controller = StandInController.install()
    private lateinit var vm: BluetoothViewModel
    private lateinit var host: ActivityScenario<MainActivity>

    /** Connects the app's view model to the stand-in and shows the debug page in its activity. */
    private fun openDebugPage() {
        host = ActivityScenario.launch(MainActivity::class.java)
        host.onActivity { activity ->
            vm = ViewModelProvider(activity)[BluetoothViewModel::class.java]
            activity.setContent { DebugPage(vm, viewModel<SolarControllerViewModel>(), "zh") {} }
        }
        vm.startScan()
        rule.idle()
        vm.connectToDevice(vm.discoveredDevices.value.single())
        rule.idle()
    }

    @After
    fun close() = host.close()

    /** Scrolls the page to the node with [text] and returns it. */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))
        return rule.onNodeWithText(text, substring)
    }

    private fun type(field: SemanticsNodeInteraction, text: String) = field.performTextReplacement(text)

    private fun sent(prefix: String) = controller.received.count { it.startsWith(prefix) }

    @Test
    fun frameTestReportsTheReceivedLengthAndRefusesLengthsOutOfRange() {
        openDebugPage()
        node("测试长度（字节）")
        type(rule.onNode(hasSetTextAction() and hasText("128")), "300")
        node("测试").performClick()
        rule.idle()
        node("接收: 300字节", substring = true).assertExists()

        type(rule.onNode(hasSetTextAction() and hasText("300")), "5000")
        node("测试").performClick()
        rule.idle()
        assertEquals(1, sent("\$DEBUG,FRAME_TEST,"))
    }

    @Test
    fun adc5AndCalXy10ShowAResultOrTheTimeout() {
        openDebugPage()
        // each item keeps its result only while it is on screen, so each is read and checked in turn
        node("读取 ADC5").performClick()
        rule.idle()
        node("TEMP(", substring = true).assertExists()
        rule.onNodeWithText("= ?", substring = true).assertDoesNotExist()
        node("读取 CalXY10").performClick()
        rule.idle()
        node("?, ?)", substring = true).assertExists()

        controller.answering = false
        node("读取 ADC5").performClick()
        rule.idle(5000)
        node("ERR:timeout").assertExists()
        node("读取 CalXY10").performClick()
        rule.idle(5000)
        node("读取 CalXY10").assertIsEnabled()
        assertTrue(rule.onAllNodesWithText("ERR:timeout").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun pwmScanFixedPwmAndThreshold() {
        openDebugPage()
        node("开始扫描").performClick()
        rule.idle()
        val best = vm.pwmScanState.value.bestPwm
        node("$best%").assertExists()
        (1..10).forEach { node("${it * 10}").assertExists() }

        node("应用固定")
        type(rule.onNode(hasSetTextAction() and hasAnySibling(hasText("当前模式"))), "50")
        node("应用固定").performClick()
        rule.idle()
        node("固定 50%").assertExists()
        node("恢复自动").performClick()
        rule.idle()
        node("自动").assertExists()

        node("发送阈值")
        type(rule.onNode(hasSetTextAction() and hasAnySibling(hasText("mA"))), "50")
        node("发送阈值").performClick()
        node("获取阈值").performClick()
        rule.idle()
        assertEquals(listOf("\$CFG,SET_CURRENT_THR:0.050", "\$CFG,GET_CURRENT_THR"), controller.received.filter { "CURRENT_THR" in it })
        node("50 mA").assertExists()
    }
}
