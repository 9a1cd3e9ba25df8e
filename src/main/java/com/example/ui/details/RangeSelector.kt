package com.example.ui.details

import androidx.compose.runtime.MutableIntState

/**
 * Click callback that stores its fixed idx into the shared range-selection state when invoked.
 */
class RangeSelector(
    private val idx: Int,
    private val selectedRangeIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedRangeIndex.intValue = idx
    }
}
