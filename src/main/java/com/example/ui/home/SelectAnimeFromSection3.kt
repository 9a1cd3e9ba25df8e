/*
 * Writes the held anime into the shared selectedQuickActionAnime state, replacing any anime
 * selected before.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.model.Anime

class SelectAnimeFromSection3(
    private val anime: Anime,
    private val selectedQuickActionAnime: MutableState<Anime?>
) {
    operator fun invoke() {
        selectedQuickActionAnime.value = anime
    }
}
