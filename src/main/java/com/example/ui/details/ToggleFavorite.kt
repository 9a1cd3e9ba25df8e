/*
 * Flips the item's favourite flag by passing the negation of its current value to the repository.
 */
package com.example.ui.details

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

suspend fun toggleFavorite(repository: AnimeRepository, item: Anime) = repository.toggleFavorite(item.id, !item.isFavorite)
