/*
 * Renders one lazy-list row as a TimerSegmentEditor, reading the segment at the given index from
 * shared state and writing each edit back into that same list in place.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ble_demo.model.TimerSegment

internal class LoadTimingSegmentItem(
    private val language: String,
    private val timerSegments: MutableState<MutableList<TimerSegment>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val list = timerSegments.value
        // An index past the end shows a default TimerSegment instead of throwing; the first edit
        // then grows the list up to that index.
        val segment = if (index in list.indices) list[index] else TimerSegment()
        // Keyed on the state and index so recompositions of this row reuse one callback.
        val onChange = remember(timerSegments, index) {
            { updatedSegment: TimerSegment ->
                // Pad with default segments so the index exists before replacing it
                while (timerSegments.value.size <= index) {
                    timerSegments.value.add(TimerSegment())
                }
                timerSegments.value[index] = updatedSegment
            }
        }
        TimerSegmentEditor(
            index,
            segment,
            language,
            onChange
        )
    }
}
