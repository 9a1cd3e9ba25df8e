/*
 * Adapts one anime into a no-argument click callback that reports its id.
 */
package com.example.ui.home

import com.example.data.model.Anime

class AnimeClickAction(
    private val onAnimeClick: (String) -> Unit,
    private val anime: Anime
) : Function0<Unit> {
    override fun invoke() {
        onAnimeClick(anime.id)
    }
}
