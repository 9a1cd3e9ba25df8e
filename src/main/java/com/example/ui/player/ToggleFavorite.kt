/*
 * Asks the repository to store the opposite of the anime's current favorite flag.
 */
package com.example.ui.player

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

internal suspend fun toggleFavorite(repository: AnimeRepository, anime: Anime) {
    repository.toggleFavorite(anime.id, !anime.isFavorite)
}
