/*
 * Flips watchlist membership by sending the negated flag, plus the whole item, to the repository.
 */
package com.example.ui.details

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

suspend fun toggleWatchlist(repository: AnimeRepository, item: Anime) = repository.toggleWatchlist(item.id, !item.isInWatchlist, item)
