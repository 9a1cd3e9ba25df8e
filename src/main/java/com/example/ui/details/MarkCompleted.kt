/*
 * Flips the completed flag by sending its negation to the repository by id.
 */
package com.example.ui.details

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

suspend fun markCompleted(repository: AnimeRepository, item: Anime) = repository.markCompleted(item.id, !item.isCompleted)
