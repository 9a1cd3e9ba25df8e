/*
 * Callback that writes the bound item's anime into shared Compose state, making it the current
 * value for anything observing the quick-action selection.
 */
package com.example.ui.schedule

import androidx.compose.runtime.MutableState

import com.example.data.model.AiringScheduleItem
import com.example.data.model.Anime

class SelectQuickActionAnime(
    private val item: AiringScheduleItem,
    private val selectedQuickActionAnimeState: MutableState<Anime?>
) : Function0<Unit> {
    override fun invoke() {
        selectedQuickActionAnimeState.value = item.anime
    }
}
