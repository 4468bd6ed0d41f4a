/*
 * Checks the load-state predicates in BleConstants and that two app resources still resolve
 * through R.
 */
package com.example.ble_demo.ble

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.example.ble_demo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleConstantsTest {

    @Test
    fun loadSwitchFollowsLoadState() {
        // OFF permits turning the load on, but neither the low-voltage protected state nor its
        // recovering state does.
        assertTrue(BleConstants.canTurnOnLoad("OFF"))
        assertFalse(BleConstants.canTurnOnLoad("PROTECTED_LV"))
        assertFalse(BleConstants.canTurnOnLoad("RECOVERING_LV"))
        assertTrue(BleConstants.canTurnOffLoad("ON"))
        // PROTECTION_DISABLED counts as on for turning the load off, yet isProtectionState is
        // false for it.
        assertTrue(BleConstants.canTurnOffLoad("PROTECTION_DISABLED"))
        assertFalse(BleConstants.canTurnOffLoad("OFF"))
        assertTrue(BleConstants.isProtectionState("PROTECTED_OC"))
        assertFalse(BleConstants.isProtectionState("PROTECTION_DISABLED"))
    }

    @Test
    fun appResourcesKeepTheirPinnedIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The app_name string must resolve to "ble_demo", and the battery_lifepo4 drawable must
        // load.
        assertEquals("ble_demo", context.getString(R.string.app_name))
        assertTrue(context.resources.getDrawable(R.drawable.battery_lifepo4, null) != null)
    }
}
