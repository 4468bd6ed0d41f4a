/*
 * Runs the whole app under Robolectric against a StandInController, or with no controller in
 * range. It covers quick connect and the battery display, the load switch and its protection
 * dialog, and tab navigation and language switching. It also covers the first-boot battery guide,
 * the Bluetooth page, a failed quick connect and a factory reset. Checks combine on-screen texts,
 * view model state and the commands the controller recorded in received, read after the driver has
 * run the main looper for long enough.
 */
package com.example.ble_demo.ui.app

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.example.ble_demo.QuickConnectStatus
import com.example.ble_demo.SolarControllerActivity
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.standin.StandInController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SolarControllerActivity as it runs with the stand-in controller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SolarControllerAppTest {
    /**
     * The rule launches the activity before each test body, so a test installs the controller
     * after launch and before connecting.
     */
    @get:Rule
    val rule = createAndroidComposeRule<SolarControllerActivity>()
    /**
     * Lazy, so the driver is built on first use inside a test, when the rule's activity exists.
     */
    private val d by lazy { AppDriver(rule) }

    @Test
    fun quickConnectShowsTheBatteryAndTheLoadSwitchFollowsTheController() {
        // The screen must show this voltage with two decimals, and the SOC the controller reports
        // for it.
        val controller = StandInController.install(batteryVoltage = 12.8f)
        d.quickConnect()
        rule.onNodeWithText("12.80V").assertIsDisplayed()
        rule.onNodeWithText("68%").assertIsDisplayed()

        d.click(d.s("enableLoadUsb"))
        d.run(1500)
        // Only the latest LOAD_ command counts, so any earlier load commands do not affect the
        // check.
        assertEquals("LOAD_ON", controller.received.last { it.startsWith("LOAD_") })
        rule.onNodeWithText("开启").assertIsDisplayed()
        d.click(d.s("disableLoadUsb"))
        d.run(1500)
        assertEquals("LOAD_OFF", controller.received.last { it.startsWith("LOAD_") })
        rule.onNodeWithText("关闭").assertIsDisplayed()
        rule.onNodeWithText(d.s("enableLoadUsb")).assertIsDisplayed()
    }

    @Test
    fun bottomNavigationAndTheSettingsDialogSwitchTabsLanguageAndPages() {
        // Each tab key maps to a text only that tab shows. Home shows the disconnected text
        // because this test installs no controller.
        mapOf("data" to d.s("energyStatistics"), "capacity" to d.s("batteryCapacityTest"), "info" to d.s("eventRecords"),
            "settings" to "电池参数", "home" to d.s("deviceDisconnected"))
            .forEach { (tab, shown) ->
                d.tab(tab)
                // currentTab must hold the very key string that was passed to tab.
                assertEquals(tab, d.solarVm.currentTab.value)
                rule.onNodeWithText(shown).assertExists()
            }

        d.clickIcon(d.s("systemSettings"))
        d.click("English")
        rule.onNodeWithText("Settings").assertIsDisplayed()
        // After switching to English, no node may still carry the Chinese settings label.
        assertTrue(rule.onAllNodesWithText(d.s("settings")).fetchSemanticsNodes().isEmpty())
        d.click(d.s("close", "en"))

        d.clickIcon(d.s("systemSettings", "en"))
        d.click(d.s("debug", "en"))
        rule.onNodeWithText(d.s("debugMode", "en")).assertIsDisplayed()
        // Opening the debug page must also close the system settings dialog.
        assertFalse(d.solarVm.showSystemSettings.value)
        // The back icon is matched by its English description, since the language is now English.
        d.clickIcon("Back")
        assertFalse(d.solarVm.showDebugPage.value)
        d.clickIcon(d.s("systemSettings", "en"))
        d.click(d.s("systemInfo", "en"))
        assertTrue(d.solarVm.showSystemInfoPage.value)
        // The title text can match more than one node here, so only the first is checked.
        rule.onAllNodesWithText(d.s("systemInfo", "en")).onFirst().assertIsDisplayed()
    }

    @Test
    fun aControllerAlertAndALoadProtectionErrorOpenTheirDialogs() {
        // below the load's low-voltage disconnect and under 20 % SOC
        val controller = StandInController.install(batteryVoltage = 11.0f)
        d.quickConnect()
        rule.onNodeWithText("电池电量低").assertIsDisplayed()
        d.click(d.s("confirm"))

        d.click(d.s("enableLoadUsb"))
        d.run(1000)
        rule.onNodeWithText(d.s("loadProtectionTriggered")).assertIsDisplayed()
        d.click(d.s("retryTurnOn"))
        d.run(1000)
        // The first LOAD_ON is refused by protection and the retry sends a second one. Exactly two
        // must be recorded.
        assertEquals(2, controller.received.count { it == "LOAD_ON" })
    }

    @Test
    fun aBatteryConfigAskingForSetupOpensTheGuideWhoseOkLandsOnSettings() {
        // The controller's battery config asks for setup, which opens the guide right after
        // connecting.
        StandInController.install(setupRequired = true)
        d.quickConnect()
        rule.onNodeWithText(d.s("firstBootBatteryGuideTitle")).assertIsDisplayed()
        d.click(d.s("firstBootBatteryGuideAction"))
        // The guide's action switches to the settings tab and closes the guide.
        assertEquals("settings", d.solarVm.currentTab.value)
        assertTrue(rule.onAllNodesWithText(d.s("firstBootBatteryGuideTitle")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theBluetoothPageScansListsConnectsAndTogglesAutoRead() {
        val controller = StandInController.install()
        d.clickIcon(d.s("bluetoothSettings"))
        d.click(d.s("searchDevices"))
        // The scan lists the device under the model name install gave it.
        rule.onNodeWithText("BSC201M").assertIsDisplayed()
        d.click(d.s("connect"))
        d.runUntil(5000) { d.btVm.connectionState.value == ConnectionState.CONNECTED }
        rule.onNodeWithText(d.s("connected")).assertIsDisplayed()

        // the first switch is auto read
        d.click(rule.onAllNodes(isToggleable()).onFirst())
        rule.onNodeWithText(d.s("autoReadDisabledHint")).assertIsDisplayed()
        // REALTIME queries are counted before and after three seconds. An equal count means
        // polling stopped once auto read was switched off.
        val queries = controller.received.count { it == "\$QUERY,REALTIME" }
        d.run(3000)
        assertEquals(queries, controller.received.count { it == "\$QUERY,REALTIME" })
    }

    @Test
    fun quickConnectWithNoControllerInRangeEndsInItsFailureMessage() {
        // No controller is installed, so permissions and the adapter are set up by hand. The scan
        // then finds nothing.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*d.btVm.getRequiredPermissions())
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        d.clickIcon(d.s("quickConnect"))
        // Quick connect must give up as Failed within 12 s of looper time.
        d.runUntil(12_000) { d.btVm.quickConnectStatus.value is QuickConnectStatus.Failed }
        d.run(1000)
        // "未找到目标设备", or "未找到上次设备或目标设备" once a device was connected before
        val failure = d.btVm.quickConnectStatus.value as QuickConnectStatus.Failed
        // Only the common prefix is checked, because the reason depends on whether a device was
        // connected earlier.
        assertTrue(failure.reason.startsWith("未找到"))
        rule.onNodeWithText(failure.reason).assertExists()
        assertEquals(ConnectionState.DISCONNECTED, d.btVm.connectionState.value)
    }

    @Test
    fun aFactoryResetShowsTheReconnectNotice() {
        val controller = StandInController.install()
        d.quickConnect()
        d.clickIcon(d.s("systemSettings"))
        d.click(d.s("systemInfo"))
        d.click(d.s("factoryResetAction"))
        d.click(d.s("confirm"))
        d.run(1500)
        // The reset command is sent only after confirming. The app then disconnects and shows the
        // reconnect tip.
        assertTrue(controller.received.contains("\$CFG,FACTORY_RESET"))
        rule.onNodeWithText(d.s("factoryResetReconnectTip")).assertExists()
        assertEquals(ConnectionState.DISCONNECTED, d.btVm.connectionState.value)
    }
}
