/*
 * Sets an anime's watch status by id after normalizing it. The entry is marked completed only for
 * COMPLETED and is always put in the list.
 */
package com.example.data.repository

import com.example.data.model.WatchStatus

internal suspend fun AnimeRepository.updateWatchStatusBody(
    status: String,
    id: String
) {
    val normalized = WatchStatus.fromRaw(status)
    animeDao.updateWatchStatusFull(
        id = id,
        status = normalized.name,
        isCompleted = normalized == WatchStatus.COMPLETED,
        inWatchlist = true,
        updatedAt = System.currentTimeMillis()
    )
}
