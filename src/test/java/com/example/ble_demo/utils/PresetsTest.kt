/*
 * Plain JUnit tests of the preset and capability lookups, with no Android runtime involved.
 * ProductCapabilitiesManager maps a model string to its capabilities and to the voltages the UI
 * offers. BatteryConfigPresets gives charge settings per battery type, system voltage and 24 V
 * lithium series. LoadParamPresets derives load defaults from those battery presets.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SystemVoltage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PresetsTest {

    @Test
    fun capabilitiesFollowTheModel() {
        val pwm = ProductCapabilitiesManager.getCapabilities("BSC201P")
        assertFalse(pwm.isMppt)
        // A delta of 0 makes these float checks exact.
        assertEquals(20f, pwm.maxCurrentA, 0f)
        assertTrue(ProductCapabilitiesManager.getCapabilities("BSC301M").isMppt)
        // an unlisted model is read from its suffix and series
        val synthesized = ProductCapabilitiesManager.getCapabilities("BSC501M")
        assertTrue(synthesized.isMppt)
        assertEquals(50f, synthesized.maxCurrentA, 0f)
        // An unrecognised name and null both give the UNKNOWN model rather than throwing.
        assertEquals("UNKNOWN", ProductCapabilitiesManager.getCapabilities("XYZ").model)
        assertEquals("UNKNOWN", ProductCapabilitiesManager.getCapabilities(null).model)
        // This model's UI voltages are exactly AUTO, 12 V and 24 V, in this order.
        assertEquals(
            listOf(SystemVoltage.AUTO, SystemVoltage.V12, SystemVoltage.V24),
            ProductCapabilitiesManager.getSupportedVoltagesForUi(pwm)
        )
    }

    @Test
    fun batteryPresetsFollowTypeAndVoltage() {
        val lfp12 = BatteryConfigPresets.getPresetConfig(BatteryType.LIFEPO4, SystemVoltage.V12)
        assertEquals(14.6f, lfp12.fastChargeVoltage, 0.001f)
        val lfp48 = BatteryConfigPresets.getPresetConfig(BatteryType.LIFEPO4, SystemVoltage.V48)
        // 48 V is four times the 12 V value: 14.6 × 4 = 58.4 V.
        assertEquals(14.6f * 4, lfp48.fastChargeVoltage, 0.001f)
        // 24 V lithium presets are built per cell from the chosen series; lead-acid doubles 12 V
        val lfp24 = BatteryConfigPresets.getPresetConfig(BatteryType.LIFEPO4, SystemVoltage.V24, Lithium24VSeries.S7)
        assertEquals(Lithium24VSeries.S7, lfp24.lithium24VSeries)
        val gel24 = BatteryConfigPresets.getPresetConfig(BatteryType.GEL, SystemVoltage.V24, Lithium24VSeries.S7)
        // For GEL the requested S7 is not kept. S8 is reported instead.
        assertEquals(Lithium24VSeries.S8, gel24.lithium24VSeries)
        assertEquals(
            BatteryConfigPresets.getPresetConfig(BatteryType.GEL, SystemVoltage.V12).fastChargeVoltage * 2,
            gel24.fastChargeVoltage, 0.001f
        )
        // For LITHIUM, a requested S8 resolves to S6.
        assertEquals(Lithium24VSeries.S6, BatteryConfigPresets.resolve24VSeries(BatteryType.LITHIUM, Lithium24VSeries.S8))
    }

    @Test
    fun loadDefaultsComeFromTheBatteryPreset() {
        // A series is passed even though the system voltage is 12 V. The comparison preset below
        // is fetched without one.
        val defaults = LoadParamPresets.getAutoDefaults(BatteryType.LIFEPO4, SystemVoltage.V12, Lithium24VSeries.S8)
        val preset = BatteryConfigPresets.getPresetConfig(BatteryType.LIFEPO4, SystemVoltage.V12)
        // The 0.05 tolerance allows the load default to differ slightly from the preset's
        // disconnect voltage.
        assertEquals(preset.lowVoltageDisconnect, defaults.protectionLowVoltage, 0.05f)
        // The auto-on voltage must equal the protection low return.
        assertEquals(defaults.protectionLowReturn, defaults.autoOnVoltage, 0.001f)
    }
}
