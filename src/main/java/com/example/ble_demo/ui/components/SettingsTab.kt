/*
 * Builds a two-tab settings screen for the controller, with battery parameters on tab 0 and load
 * parameters on tab 1, and a pinned bottom bar that reads or writes the active tab's parameters as
 * text commands through onSendCommand. Writing battery parameters compares the current battery
 * type and 24 V lithium series with the last written values kept in composition state. When either
 * changed, it also builds recommended load parameters from LoadParamPresets and opens a
 * confirmation dialog shortly afterwards. Confirming sends those load parameters and re-reads them
 * later. SettingsCard and SettingsIcon are shared layout helpers, and log writes debug messages
 * under one tag.
 */
package com.example.ble_demo.ui.components

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.UsbData
import com.example.ble_demo.ui.theme.appPageBackgroundBrush
import com.example.ble_demo.ui.theme.blinkBlue
import com.example.ble_demo.ui.theme.blinkGreen
import com.example.ble_demo.ui.theme.blinkTextPrimary
import com.example.ble_demo.ui.theme.blinkTextSecondary
import com.example.ble_demo.utils.BatteryConfigPresets
import com.example.ble_demo.utils.LoadParamPresets

/**
 * Hosts the tab row, the active section and the read/write bar. Data changes go up through the
 * on…Change callbacks, and device commands go out as strings through onSendCommand, so this
 * composable only keeps UI and sync bookkeeping state.
 */
@Composable
fun SettingsTab(
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData,
    language: String,
    supportedVoltagesForUi: List<SystemVoltage> = listOf(SystemVoltage.AUTO, SystemVoltage.V12, SystemVoltage.V24),
    batteryTypeDropdownExpandRequestToken: Int = 0,
    onBatteryTypeDropdownExpandConsumed: () -> Unit = {},
    onBatteryDataChange: (BatteryData) -> Unit,
    onLoadDataChange: (LoadData) -> Unit,
    onUsbDataChange: (UsbData) -> Unit,
    onSendCommand: (String) -> Unit,
    onStartEqualization: () -> Unit = {}, // ✨ 均衡启动回调
    onStopEqualization: () -> Unit = {},  // ✨ 均衡停止回调
    modifier: Modifier = Modifier
) {
    // Index 0 is the battery tab and 1 is the load tab. The same index picks the list content,
    // both button labels and which command each button sends, so all four when blocks must use the
    // same numbering.
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    // The effect reruns only when the token value changes, and only positive values switch to the
    // battery tab. The default 0 does nothing, and sending the same number twice does not rerun
    // the effect. The token and its consumed callback are also passed unchanged to
    // BatteryParamsSection.
    LaunchedEffect(batteryTypeDropdownExpandRequestToken) {
        if (batteryTypeDropdownExpandRequestToken > 0) {
            selectedTabIndex = 0
        }
    }
    // The order of the titles must match the tab indices used by the when branches below.
    val tabs = listOf("电池参数", "负载参数")
    
    // ✨ 参数同步相关状态
    var lastWrittenBatteryType by remember { mutableStateOf(controllerData.battery.type) }
    // This value and the battery type above are taken from controllerData only on first
    // composition, because remember has no keys. Later data updates do not move this baseline.
    // Only a battery write that detects a type or series change updates it.
    var lastWrittenBatterySeries by remember { mutableStateOf(controllerData.battery.config.lithium24VSeries) }
    // The dialog appears only when this flag is true and both recommendedLoadParams and
    // oldBatteryTypeForDialog are non-null. Each dialog exit clears all three together.
    var showLoadSyncDialog by remember { mutableStateOf(false) }
    var recommendedLoadParams by remember { mutableStateOf<LoadData?>(null) }
    var oldBatteryTypeForDialog by remember { mutableStateOf<BatteryType?>(null) }
    
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(appPageBackgroundBrush)
    ) {
        // Each tab click only sets selectedTabIndex. The selected tab uses blue, semibold text and
        // the others use the secondary colour.
        TabRow(
            selectedTabIndex = selectedTabIndex,
            modifier = Modifier.padding(horizontal = 16.dp),
            containerColor = Color.White,
            contentColor = blinkBlue
        ) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTabIndex == index,
                    onClick = { selectedTabIndex = index },
                    text = {
                        Text(
                            text = title,
                            fontSize = 12.sp,
                            fontWeight = if (selectedTabIndex == index) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (selectedTabIndex == index) blinkBlue else blinkTextSecondary
                        )
                    }
                )
            }
        }
        // weight(1f) gives the list all the height left between the tab row and the bottom bar, so
        // the bar stays at the bottom while the list scrolls.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // Only the active tab's section is added as an item, so the other section is not
                // composed at all.
                when (selectedTabIndex) {
                    0 -> item {
                        BatteryParamsSection(
                            controllerData,
                            bluetoothData,
                            supportedVoltagesForUi,
                            batteryTypeDropdownExpandRequestToken,
                            onBatteryTypeDropdownExpandConsumed,
                            onBatteryDataChange,
                            onSendCommand,
                            language,
                            onStartEqualization, // ✨ 传递启动回调
                            onStopEqualization   // ✨ 传递停止回调
                        )
                    }
                    1 -> item {
                        LoadParamsSection(bluetoothData, controllerData, onLoadDataChange, onSendCommand, language)
                    }
                }
                // This zero-height item still gets the 20 dp spacedBy gap before it, which leaves
                // space after the last section.
                item { Spacer(modifier = Modifier.height(0.dp)) }
            }
        }
        // The white bar with a shadow holds a read button and a write button, each taking half the
        // width through weight(1f).
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 6.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Button(
                    onClick = {
                        when (selectedTabIndex) {
                            // The read buttons only request values. The replies are expected to
                            // come back into controllerData and bluetoothData through the callers.
                            0 -> onSendCommand("\$CFG,GET_BAT")
                            1 -> onSendCommand("\$CFG,GET_LOAD")
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = blinkBlue.copy(alpha = 0.8f))
                ) {
                    when (selectedTabIndex) {
                        0 -> Row(verticalAlignment = Alignment.CenterVertically) {
                            SettingsIcon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                defaultColor = Color.White
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "读取电池参数",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                            SettingsIcon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                defaultColor = Color.White
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "读取负载参数",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        else -> { }
                    }
                }
                Button(
                    onClick = {
                        when (selectedTabIndex) {
                            // The voltage comes from resolveEffectiveVoltage, using the configured
                            // system voltage, the active system voltage reported over Bluetooth
                            // and the measured battery voltage. It decides both whether series
                            // selection applies and which load presets are picked.
                            0 -> {
                                // ✨ 电池参数写入
                                val voltageForParams = resolveEffectiveVoltage(
                                    controllerData.battery.systemVoltage,
                                    bluetoothData.batteryActiveSystemVoltage,
                                    controllerData.battery.voltage
                                )
                                // A series change counts only at 24 V and for a battery type that
                                // BatteryConfigPresets marks as series-selectable. For example, at
                                // 12 V a different lithium24VSeries is ignored, while a type
                                // change counts at any voltage.
                                val is24V = voltageForParams == SystemVoltage.V24
                                val supportsSeriesSelection = is24V &&
                                    BatteryConfigPresets.isLithiumSeriesSelectableFor24V(controllerData.battery.type)
                                val seriesChanged = supportsSeriesSelection &&
                                    controllerData.battery.config.lithium24VSeries != lastWrittenBatterySeries
                                val batteryTypeChanged = controllerData.battery.type != lastWrittenBatteryType
                                
                                // ✨ 判断是否属于“切换电池类型”（用于决定是否触发负载参数推荐对话框）
                                val isBatteryTypeSwitch = batteryTypeChanged || seriesChanged
                                
                                // ✨ 发送电池参数命令
                                if (isBatteryTypeSwitch) {
                                    // ✨ 切换串数或电池类型时：只写电池参数，不自动写负载
                                    oldBatteryTypeForDialog = lastWrittenBatteryType
                                    // The old type is saved before the baseline is overwritten
                                    // further down. That lets the dialog show the previous type
                                    // next to the new one.
                                    log("📋 [参数同步] 检测到电池类型或串数改变，先写入电池参数")
                                    // Battery parameters are sent in both branches. The switch
                                    // branch only adds the load recommendation and the dialog, and
                                    // it never writes load parameters on its own.
                                    sendCustomBatteryParameters(controllerData.battery.config, onSendCommand)
                                    
                                    // ✨ 从参数预设获取推荐的负载参数
                                    val recommendedParams = LoadParamPresets.getAutoDefaults(
                                        controllerData.battery.type,
                                        voltageForParams,
                                        controllerData.battery.config.lithium24VSeries
                                    )
                                    // The recommendation keeps every field of the current load
                                    // data and overwrites only the auto on/off and protection
                                    // thresholds from the preset. The low-voltage protection delay
                                    // is fixed at 5000 and the overcurrent delay at 1000, whatever
                                    // the preset holds.
                                    recommendedLoadParams = controllerData.load.copy(
                                        autoOnVoltage = recommendedParams.autoOnVoltage,
                                        autoOffVoltage = recommendedParams.autoOffVoltage,
                                        autoVoltageDelay = recommendedParams.autoVoltageDelay,
                                        protectionLowVoltage = recommendedParams.protectionLowVoltage,
                                        protectionLowReturn = recommendedParams.protectionLowReturn,
                                        protectionLowDelay = 5000,
                                        protectionUltraLowStandby = recommendedParams.protectionUltraLowStandby,
                                        protectionOvercurrent = recommendedParams.protectionOvercurrent,
                                        protectionOvercurrentDelay = 1000,
                                        protectionOverheat = recommendedParams.protectionOverheat,
                                        protectionOverheatRecovery = recommendedParams.protectionOverheatRecovery
                                    )
                                    
                                    // ✨ 延迟弹出对话框
                                    val handler = Handler(Looper.getMainLooper())
                                    // The flag is set 1500 ms later on the main looper, so the
                                    // dialog opens after the battery write has gone out.
                                    // recommendedLoadParams is already set by then, and setting
                                    // the flag triggers recomposition.
                                    handler.postDelayed({
                                        showLoadSyncDialog = true
                                        log("📋 [参数同步] 弹出负载参数同步确认对话框")
                                    }, 1500)
                                    
                                    // 更新记录
                                    lastWrittenBatteryType = controllerData.battery.type
                                    // The baseline moves as soon as the command is sent, not when
                                    // the device confirms it. Pressing write again with no further
                                    // change takes the else branch and shows no dialog.
                                    lastWrittenBatterySeries = controllerData.battery.config.lithium24VSeries
                                } else {
                                    // 没有改变类型，不弹对话框
                                    sendCustomBatteryParameters(controllerData.battery.config, onSendCommand)
                                }
                            }
                            // Load writes skip any comparison. The current load data is turned
                            // into one command by generateLoadConfigCommand.
                            1 -> {
                                // ✨ 负载参数写入
                                val loadCommand = generateLoadConfigCommand(controllerData.load)
                                onSendCommand(loadCommand)
                                
                                // ✨ 自动重新读取参数
                                val handler = Handler(Looper.getMainLooper())
                                // After 1000 ms the load parameters are requested again, so the
                                // screen shows what the device actually stored rather than the
                                // values just sent.
                                handler.postDelayed({
                                    onSendCommand("\$CFG,GET_LOAD")
                                    log("📋 [自动同步] 负载参数写入完成，自动重新读取参数")
                                }, 1000) // 延迟1秒执行
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = blinkGreen)
                ) {
                    when (selectedTabIndex) {
                        0 -> Row(verticalAlignment = Alignment.CenterVertically) {
                            SettingsIcon(
                                imageVector = Icons.Default.BatteryChargingFull,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                defaultColor = Color.White
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "写入电池参数",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                            SettingsIcon(
                                imageVector = Icons.Default.Power,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                defaultColor = Color.White
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "写入负载参数",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        else -> { }
                    }
                }
            }
        }
    }
    
    // ✨ 负载参数同步确认对话框
    if (showLoadSyncDialog && recommendedLoadParams != null && oldBatteryTypeForDialog != null) {
        // The non-null checks in the enclosing if make the !! assertions hold in this composition.
        // The dialog gets the configured system voltage rather than the resolved one, and the live
        // battery voltage from bluetoothData. Choosing the recommendation updates the load state
        // through onLoadDataChange, sends it, schedules a re-read after 1000 ms and clears all
        // three dialog states. Dismissing only clears them, and the battery parameters already
        // written stay on the device.
        LoadParamSyncDialog(
            oldBatteryType = oldBatteryTypeForDialog!!,
            newBatteryType = controllerData.battery.type,
            systemVoltage = controllerData.battery.systemVoltage,
            batteryVoltage = bluetoothData.batteryVoltage,  // ✨ 实时采样电压
            language = language,
            currentLoadParams = controllerData.load,
            recommendedLoadParams = recommendedLoadParams!!,
            onUseRecommended = {
                // 用户选择"使用推荐参数"
                onLoadDataChange(recommendedLoadParams!!)
                val loadCommand = generateLoadConfigCommand(recommendedLoadParams!!)
                onSendCommand(loadCommand)
                log("📋 [参数同步] 使用推荐负载参数并写入设备")
                
                // ✨ 自动重新读取负载参数
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    // This is the same delayed re-read as the load write button, so both paths end
                    // with fresh values from the device.
                    onSendCommand("\$CFG,GET_LOAD")
                    log("📋 [自动同步] 负载参数写入完成，自动重新读取参数")
                }, 1000) // 延迟1秒执行
                
                showLoadSyncDialog = false
                recommendedLoadParams = null
                oldBatteryTypeForDialog = null
            },
            onDismiss = {
                showLoadSyncDialog = false
                recommendedLoadParams = null
                oldBatteryTypeForDialog = null
            }
        )
    }
}

/**
 * Wraps content in a white card with rounded 16 dp corners and a light elevation. A header row is
 * drawn only when the title is non-empty. With the defaults (empty title, no icon) the card shows
 * just the padded content.
 */
@Composable
fun SettingsCard(
    title: String = "",
    icon: ImageVector? = null,
    iconColor: Color = Color.Transparent,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The icon is drawn only inside the header, so an icon passed with an empty title is
            // never shown.
            if (title.isNotEmpty()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(bottom = 12.dp)
                ) {
                    // iconColor defaults to Transparent, so a caller that passes an icon without a
                    // colour gets an invisible icon that still takes 20 dp plus the 8 dp spacer.
                    if (icon != null) {
                        SettingsIcon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            defaultColor = iconColor
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(
                        text = title,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = blinkTextPrimary
                    )
                }
            }
            // The content is placed below the header, or directly under the 16 dp padding when
            // there is no title.
            content()
        }
    }
}

/** Icon tinted with the given colour. */
@Composable
fun SettingsIcon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, defaultColor: Color = Color.Unspecified) {
    // With the default Color.Unspecified, the Material3 Icon draws the vector with no tint
    // applied.
    Icon(imageVector = imageVector, contentDescription = contentDescription, modifier = modifier, tint = defaultColor)
}

/**
 * Being internal, this lets other files in the module log under the same SettingsTab debug tag.
 */
internal fun log(message: String) {
    Log.d("SettingsTab", message)
}
