/*
 * Forwards the given totalFlush amount for one anime unchanged to the repository's
 * recordWatchTime.
 */
package com.example.ui.player

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

suspend fun recordWatchTime(
    repository: AnimeRepository,
    anime: Anime,
    totalFlush: Long
) {
    repository.recordWatchTime(anime, totalFlush)
}
