/*
 * Drives MainActivity's Compose UI under Robolectric against StandInController, using
 * createEmptyComposeRule and finding nodes by their on-screen labels. The idle and scanAndConnect
 * helpers come from the standin package and are called on the rule. The tests cover scanning and
 * connecting, the solar query buttons, the realtime sub-tab's points, statistics and clear button,
 * typed debug commands, disabled buttons while disconnected, a BatteryStatusCard rendered on its
 * own, and the load protection dialog with its retry.
 */
package com.example.ble_demo.ui.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.ble_demo.MainActivity
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.standin.StandInController
import com.example.ble_demo.standin.idle
import com.example.ble_demo.standin.scanAndConnect
import com.example.ble_demo.ui.components.cards.BatteryStatusCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothDebuggerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Opens the debug tab, types into the single node that accepts text input, presses send and
     * idles so the reply arrives; onNode fails if that tab shows more or fewer than one text
     * field.
     */
    private fun sendTyped(command: String) {
        rule.onNodeWithText("通讯调试").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(command)
        rule.onNodeWithText("发送命令").performClick()
        rule.idle()
    }

    @Test
    fun scanConnectQueryTypeAndClearLogs() {
        val controller = StandInController.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("扫描并连接").performClick()
            rule.idle()
            // The scan must list exactly one target device, the BSC201M.
            rule.onNodeWithText("目标设备 (1个)").assertExists()
            rule.onNodeWithText("BSC201M").assertExists()
            rule.onNodeWithText("连接").performClick()
            rule.idle()
            rule.onNodeWithText("已连接").assertExists()

            rule.onNodeWithText("太阳能控制").performClick()
            listOf("实时数据", "电池", "功率", "状态").forEach { rule.onNodeWithText(it).performClick() }
            rule.idle()
            // These four buttons send plain commands without a $ prefix.
            assertTrue(controller.received.containsAll(listOf("QUERY_REALTIME", "QUERY_BATTERY", "QUERY_POWER", "QUERY_STATUS")))
            rule.onNodeWithText("接收数据").performClick()
            rule.idle()
            // The received-data view must show at least one realtime reply.
            assertTrue(rule.onAllNodesWithText("\$REALTIME,BV=", substring = true).fetchSemanticsNodes().isNotEmpty())

            // the realtime sub-tab: points from the controller's replies, their statistics, clear
            rule.idle(3000)
            rule.onNodeWithText("实时数据").performClick()
            rule.idle()
            rule.onNodeWithText("实时记录 (0/60)").assertDoesNotExist()
            // The newest point shows the controller's battery voltage with one decimal.
            assertTrue(rule.onAllNodesWithText("%.1fV".format(controller.batteryVoltage)).fetchSemanticsNodes().isNotEmpty())
            rule.onNodeWithText("平均太阳能功率", substring = true).assertExists()
            // Clearing empties the record to 0 of 60 and leaves no latest point.
            rule.onNodeWithContentDescription("清空REALTIME数据").performClick()
            rule.idle()
            rule.onNodeWithText("实时记录 (0/60)").assertExists()
            rule.onNodeWithText("最新数据点: 无").assertExists()
            // Points come back within 2 s because the automatic reads continue after the clear.
            rule.idle(2000)
            rule.onNodeWithText("实时记录 (0/60)").assertDoesNotExist()

            sendTyped("\$CFG,GET_CURRENT_THR")
            // The typed command reaches the controller once, and its reply is shown.
            assertEquals(1, controller.received.count { it == "\$CFG,GET_CURRENT_THR" })
            rule.onNodeWithText("\$CFG_CURRENT_THR,0.100").assertExists()

            rule.onNodeWithText("日志").performClick()
            rule.onNodeWithText("清空日志").performClick()
            rule.onNodeWithText("暂无日志信息").assertExists()
        }
    }

    @Test
    fun solarCommandsAreNotSentWhileDisconnected() {
        val controller = StandInController.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("太阳能控制").performClick()
            listOf("实时数据", "电池", "功率", "状态").forEach {
                // Each button must be disabled, and clicking it anyway must send nothing.
                rule.onNodeWithText(it).assertIsNotEnabled().performClick()
            }
            rule.idle()
            assertEquals(emptyList<String>(), controller.received)
        }
    }

    @Test
    fun aChargeStoppedByProtectionShowsItsCurrentAsDischarging() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { BatteryStatusCard(BluetoothSolarData(chargeState = "PROTECTION", chargeCurrent = -1.5f)) } }
            rule.onNodeWithText("保护停充").assertExists()
            rule.onNodeWithText("放电电流").assertExists()
            rule.onNodeWithText("-1.50A").assertExists()
        }
    }

    @Test
    fun loadProtectionReplyOpensTheDialogAndItsConfirmSendsLoadOn() {
        // At 11.0 V the controller refuses LOAD_ON with a protection reply, which opens the
        // dialog.
        val controller = StandInController.install(batteryVoltage = 11.0f)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.scanAndConnect()
            sendTyped("LOAD_ON")
            rule.onNodeWithText("负载保护触发").assertExists()
            rule.onNodeWithText("重试开启").performClick()
            rule.idle()
            // Confirming the retry sends LOAD_ON a second time.
            assertEquals(2, controller.received.count { it == "LOAD_ON" })
        }
    }
}
