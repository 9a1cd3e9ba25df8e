/*
 * Passes the held anime's id to the anime click callback, nothing more.
 */
package com.example.ui.home

import com.example.data.model.Anime

class OpenAnimeFromSection3(
    private val anime: Anime,
    private val onAnimeClick: (String) -> Unit
) {
    operator fun invoke() {
        onAnimeClick(anime.id)
    }
}
