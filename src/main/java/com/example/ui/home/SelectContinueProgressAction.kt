/*
 * Marks one continue-watching entry as the current selection by writing it into shared state,
 * replacing any earlier one.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.model.WatchProgress

class SelectContinueProgressAction(
    private val item: WatchProgress,
    private val selectedContinueProgress: MutableState<WatchProgress?>
) {
    operator fun invoke() {
        selectedContinueProgress.value = item
    }
}
