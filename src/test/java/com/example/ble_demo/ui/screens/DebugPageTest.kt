/*
 * Tests the debug and system info pages with the app connected to a StandInController.
 * openFromSettings launches the activity, quick-connects, waits and opens an entry from the system
 * settings dialog. node first scrolls the page's list to a text, because items off screen are not
 * composed and could not be found. The scenario stays open across the test and is closed in close.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.QuickConnectStatus
import com.example.ble_demo.SolarControllerActivity
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.standin.StandInController
import com.example.ble_demo.standin.idle
import java.util.Locale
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

    /**
     * A field initializer runs for each test instance, so every test gets a fresh controller whose
     * received starts empty.
     */
    private val controller = StandInController.install()
    /**
     * host is set by openFromSettings, and close uses it. Every test therefore has to open a page
     * first.
     */
    private lateinit var vm: BluetoothViewModel
    private lateinit var host: ActivityScenario<SolarControllerActivity>

    /** Starts the app, quick-connects to the stand-in and opens [entry] from the system settings. */
    private fun openFromSettings(entry: String) {
        host = ActivityScenario.launch(SolarControllerActivity::class.java)
        host.onActivity { vm = it.bluetoothViewModel }
        rule.onNodeWithContentDescription("一键连接").performClick()
        // At most 20 polls of 500 ms. Idling stops once the status is Connected.
        repeat(20) { if (vm.quickConnectStatus.value !is QuickConnectStatus.Connected) rule.idle(500) }
        rule.mainClock.advanceTimeBy(5_000) // lets the "connected" snackbar go, which would cover the page's buttons
        rule.onNodeWithContentDescription("系统设置").performClick()
        rule.onNodeWithText(entry).performClick()
        rule.idle()
    }

    private fun openDebugPage() = openFromSettings("调试")

    @After
    fun close() = host.close()

    /** Scrolls the page to the node with [text] and returns it. */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Needs exactly one node with a scroll-to-index action, which is the page's list. The text
        // is looked up again after the scroll.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring))
        return rule.onNodeWithText(text, substring)
    }

    @Test
    fun frameTestReportsTheReceivedLengthAndRefusesLengthsOutOfRange() {
        openDebugPage()
        node("测试长度（字节）")
        // The length field starts at 128. The reply must report 300 bytes received.
        rule.onNode(hasSetTextAction() and hasText("128")).performTextReplacement("300")
        node("测试").performClick()
        rule.idle()
        node("接收: 300字节", substring = true).assertExists()

        rule.onNode(hasSetTextAction() and hasText("300")).performTextReplacement("5000")
        node("测试").performClick()
        rule.idle()
        // 5000 is out of range, so the only FRAME_TEST command recorded is the earlier one for
        // 300.
        assertEquals(1, controller.received.count { it.startsWith("\$DEBUG,FRAME_TEST,") })
    }

    @Test
    fun adc5AndCalXy10ShowAResultOrTheTimeout() {
        openDebugPage()
        // each item keeps its result only while it is on screen, so each is read and checked in turn
        node("读取 ADC5").performClick()
        rule.idle()
        node("TEMP(", substring = true).assertExists()
        // No "= ?" may remain, meaning every ADC5 value came back.
        rule.onNodeWithText("= ?", substring = true).assertDoesNotExist()
        node("读取 CalXY10").performClick()
        rule.idle()
        node("?, ?)", substring = true).assertExists()

        // With answering off, each read waits out its timeout within the 5 s idle.
        controller.answering = false
        node("读取 ADC5").performClick()
        rule.idle(5000)
        node("ERR:timeout").assertExists()
        node("读取 CalXY10").performClick()
        rule.idle(5000)
        // After the timeout the CalXY10 button is enabled again, and a timeout text is shown.
        node("读取 CalXY10").assertIsEnabled()
        assertTrue(rule.onAllNodesWithText("ERR:timeout").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun pwmScanFixedPwmAndThreshold() {
        openDebugPage()
        node("开始扫描").performClick()
        rule.idle()
        // The expected percentage comes from the view model's scan result, not from a fixed
        // number.
        val best = vm.pwmScanState.value.bestPwm
        node("$best%").assertExists()
        (1..10).forEach { node("${it * 10}").assertExists() }

        node("应用固定")
        // The field is found by its sibling label, since its current text is not known.
        rule.onNode(hasSetTextAction() and hasAnySibling(hasText("当前模式"))).performTextReplacement("50")
        node("应用固定").performClick()
        rule.idle()
        node("固定 50%").assertExists()
        node("恢复自动").performClick()
        rule.idle()
        node("自动").assertExists()

        node("发送阈值")
        rule.onNode(hasSetTextAction() and hasAnySibling(hasText("mA"))).performTextReplacement("50")
        val locale = Locale.getDefault()
        // The send runs under a locale with a decimal comma. The expected line still has a dot: 50
        // mA goes out as 0.050 A.
        Locale.setDefault(Locale.GERMANY) // a decimal comma
        node("发送阈值").performClick()
        Locale.setDefault(locale)
        node("获取阈值").performClick()
        rule.idle()
        // Exactly two threshold commands, set then get, in this order.
        assertEquals(listOf("\$CFG,SET_CURRENT_THR:0.050", "\$CFG,GET_CURRENT_THR"), controller.received.filter { "CURRENT_THR" in it })
        node("50 mA").assertExists()
    }

    @Test
    fun systemInfoShowsTheControllersVersionsAndFactoryResetDisconnects() {
        openFromSettings("系统信息")
        // Each version is matched together with its sibling label, so a value shown under another
        // label does not count.
        rule.onNode(hasText("BSC201M") and hasAnySibling(hasText("产品型号"))).assertExists()
        rule.onNode(hasText("1.0") and hasAnySibling(hasText("硬件版本"))).assertExists()
        rule.onNode(hasText("1.0.0") and hasAnySibling(hasText("固件版本"))).assertExists()

        node("恢复出厂设置").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.idle()
        assertTrue("\$CFG,FACTORY_RESET" in controller.received)
        // The factory reset also disconnects the app.
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState.value)
        rule.onNodeWithText("设备已恢复出厂设置，请重新连接蓝牙设备后继续。").assertExists()
    }
}
