/*
 * Click callback that stores its fixed day index in shared Compose state so observers recompose.
 */
package com.example.ui.schedule

import androidx.compose.runtime.MutableIntState

class SelectDayAction(
    private val index: Int,
    private val selectedDayIndexState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        selectedDayIndexState.intValue = index
    }
}
