/*
 * Keeps an anime's stored episode rows in line with its availableEpisodes count, calling the anime
 * DAO to delete, then read, then insert, in that order.
 */
package com.example.data.repository

import com.example.data.model.Anime
import com.example.data.model.Episode

/**
 * Ensures every episode row in `1..availableEpisodes` exists in Room. Rows
 * already present are kept as they are; missing slots get placeholder
 * episodes. When `availableEpisodes` shrinks, rows whose `number` exceeds the
 * new ceiling are pruned. If the stored row count already matches, nothing is
 * written.
 */
internal suspend fun ensureEpisodesGenerated(
    anime: Anime,
    repository: com.example.data.repository.AnimeRepository,
) {
    val targetCount = anime.availableEpisodes
    // A count of zero or below takes this path.
    if (targetCount <= 0) {
        // Nothing available — clear all episode rows of this anime.
        repository.animeDao.deleteEpisodesForAnime(anime.id)
        return
    }
    // Prune episodes above the new ceiling before generating.
    repository.animeDao.deleteEpisodesAboveNumber(anime.id, targetCount)
    val existing = repository.animeDao.getEpisodesForAnimeSync(anime.id)
    // For example, a target of 3 with rows 1, 2 and 3 stored returns here without writing.
    if (existing.size == targetCount) return
    // If two rows share a number, associateBy keeps the last one.
    val existingByNumber = existing.associateBy { it.number }
    val thumbnail = anime.bannerImage.ifEmpty { anime.coverImage }
    // For example, a target of 5 with rows 1 and 3 stored gives five episodes: the stored 1 and 3,
    // plus placeholders 2, 4 and 5 with ids such as "<animeId>_2".
    val episodes =
        (1..targetCount)
            .map { number ->
                existingByNumber[number] ?: Episode(
                    id = "${anime.id}_$number",
                    animeId = anime.id,
                    number = number,
                    title = "Episode $number",
                    thumbnail = thumbnail,
                    durationSec = 24L * 60,
                    isOffline = false,
                )
            }
    // Passes all targetCount episodes, including the rows already stored.
    repository.animeDao.insertEpisodes(episodes)
}
