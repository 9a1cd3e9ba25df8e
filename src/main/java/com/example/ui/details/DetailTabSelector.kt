/*
 * Click callback that selects a detail tab by writing its fixed index into shared Compose state.
 */
package com.example.ui.details

import androidx.compose.runtime.MutableIntState

class DetailTabSelector(
    private val index: Int,
    private val selectedDetailTabIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedDetailTabIndex.intValue = index
    }
}
