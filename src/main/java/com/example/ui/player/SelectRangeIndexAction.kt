/*
 * When invoked, writes its captured index into the shared Compose int state, selecting that range.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableIntState

internal class SelectRangeIndexAction(
    private val idx: Int,
    private val selectedRangeIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedRangeIndex.intValue = idx
    }
}
