/*
 * Flips the given anime's watchlist membership through the repository.
 */
package com.example.ui.player

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

internal suspend fun toggleAnimeWatchlist(repository: AnimeRepository, anime: Anime) {
    repository.toggleWatchlist(anime.id, !anime.isInWatchlist, anime)
}
