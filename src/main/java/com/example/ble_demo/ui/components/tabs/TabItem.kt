package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Content of one debugger tab, drawn as an item of the tab's LazyColumn. */
internal interface TabItem {
    @Composable
    fun LazyItemScope.Content()
}
