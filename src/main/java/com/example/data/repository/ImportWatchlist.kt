/*
 * Imports a list of anime into the watchlist. It can first clear the list, then matches each entry
 * to a stored anime or takes it as new. All entries are saved in one insert, and episodes are then
 * generated for each saved entry.
 */
package com.example.data.repository

import com.example.data.model.Anime
import com.example.data.model.WatchStatus

internal suspend fun AnimeRepository.importWatchlistBody(
    eraseExisting: Boolean,
    animeList: List<Anime>
): Int {
    if (eraseExisting) {
        animeDao.clearWatchlist()
    }
    // An empty list returns 0 only after any clearing, so eraseExisting still empties the
    // watchlist.
    if (animeList.isEmpty()) return 0

    val normalizedList = animeList.map { anime ->
        val status = WatchStatus.fromRaw(anime.watchStatus)
        // Fallback matching: try exact ID first, then any anime with same malId
        val existing = animeDao.getAnimeByIdOnce(anime.id)
            ?: (anime.malId.takeIf { it.isNotEmpty() && it != "0" }?.let { malId ->
                animeDao.getAnimeByMalIdOnce(malId)
            })

        if (existing != null) {
            // Keep the stored entry and only update its list state; a blank imported malId keeps the stored one.
            existing.copy(
                isInWatchlist = true,
                watchStatus = status.name,
                isCompleted = status == WatchStatus.COMPLETED || existing.isCompleted,
                lastUpdated = System.currentTimeMillis(),
                malId = if (anime.malId.isNotBlank()) anime.malId else existing.malId
            )
        } else {
            // For new entries, isCompleted comes only from the status, so an imported true is
            // overwritten when the status isn't COMPLETED.
            anime.copy(
                isInWatchlist = true,
                watchStatus = status.name,
                isCompleted = status == WatchStatus.COMPLETED,
                lastUpdated = System.currentTimeMillis()
            )
        }
    }
    animeDao.insertAll(normalizedList)
    normalizedList.forEach { anime ->
        ensureEpisodesGenerated(anime)
    }
    // Returns the input size, not the count saved, so duplicate entries each count.
    return animeList.size
}
