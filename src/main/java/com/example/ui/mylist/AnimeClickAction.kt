/*
 * A reusable click callback that passes the bound anime's id to onAnimeClick when invoked.
 */
package com.example.ui.mylist

import com.example.data.model.Anime

internal class AnimeClickAction(
    private val onAnimeClick: (String) -> Unit,
    private val anime: Anime,
) : () -> Unit {
    override fun invoke() {
        onAnimeClick(anime.id)
    }
}
