/*
 * Wraps a ready-made composable lambda that passes sample Bluetooth readings, sample MPPT data and
 * a fixed product profile into MpptDataDisplay.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.utils.ProductCapabilities

internal class MpptDataDisplaySample {
  companion object {
    @JvmField
    val content: @Composable () -> Unit = {
      val bluetoothData: BluetoothSolarData = createSampleBluetoothData()
      val mpptData: MpptData = createSampleMpptData()
      // 示例数据：BSC301P (30A)
      // PWM 型充电控制器
      val capabilities: ProductCapabilities =
        ProductCapabilities(
          "BSC301P",
          "BSC301P (PWM 30A)",
          emptySet(),
          false,
          30.0f,
        )
      MpptDataDisplay(
        bluetoothData,
        mpptData,
        capabilities,
        "zh",
        Modifier.fillMaxWidth().padding(16.dp),
      )
    }
  }
}
