/*
 * Long-press handler for an anime that plays long-press haptic feedback, then writes the anime
 * into the given Compose state so any reader of that state recomposes.
 */
package com.example.ui.details

import com.example.data.model.Anime

class LongPressAction(private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback, private val rel: Anime, private val longPressedAnimeForActions: androidx.compose.runtime.MutableState<Anime?>) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
        longPressedAnimeForActions.value = rel
    }
}
