/*
 * Fetches MAL reviews for an anime through the AniList service, first resolving a blank MAL id
 * from the stored anime row.
 */
package com.example.data.repository

import com.example.data.model.MalReview

internal suspend fun fetchMalReviews(malId: String, repository: com.example.data.repository.AnimeRepository, animeId: String): List<MalReview> {
    val resolved =
        if (malId.isBlank()) {
            // No MAL id given: fall back to the one stored for this anime.
            repository.animeDao.getAnimeByIdOnce(animeId)?.malId.orEmpty()
        } else {
            malId
        }
    return repository.aniListService.getMalReviews(animeId, resolved)
}
