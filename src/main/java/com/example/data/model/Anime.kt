/*
 * Holds one anime entry with its titles, airing data and user flags. displayTitle picks a title by
 * preference, getGenreList splits genres, and availableEpisodes combines isUpcoming, isAiring and
 * next-airing data to count released episodes.
 */
package com.example.data.model

data class Anime(
    val id: String,
    val malId: String = "",
    val title: String,
    val englishTitle: String = "",
    val romajiTitle: String = "",
    val nativeTitle: String = "",
    val coverImage: String,
    val bannerImage: String,
    val synopsis: String,
    val rating: Double = 8.5,
    val ageRating: String = "PG-13",
    val quality: String = "HD",
    val year: Int = 2024,
    val season: String = "Fall 2024",
    val status: String = "Releasing",
    val type: String = "TV",
    val totalEpisodes: Int = 24,
    val genres: String = "Action, Fantasy",
    val studio: String = "MAPPA",
    val scheduleDay: String = "Sun",
    val scheduleTime: String = "19:30",
    val isFavorite: Boolean = false,
    val isInWatchlist: Boolean = false,
    val isCompleted: Boolean = false,
    val nextAiringEpisode: Int? = null,
    val nextAiringTimeUntilSec: Long? = null,
    val nextAiringAtTimestamp: Long? = null,
    val watchStatus: String = "WATCHING",
    val lastUpdated: Long = System.currentTimeMillis()
) {
    fun displayTitle(preference: String = "English"): String {
        return when {
            // Each preference falls back through the other non-blank titles to title, so the
            // result is blank only if all are blank.
            preference.equals("Native", ignoreCase = true) -> nativeTitle.ifBlank { romajiTitle }.ifBlank { englishTitle }.ifBlank { title }
            preference.equals("Romaji", ignoreCase = true) || preference.equals("Japanese", ignoreCase = true) -> romajiTitle.ifBlank { englishTitle }.ifBlank { nativeTitle }.ifBlank { title }
            else -> englishTitle.ifBlank { title }.ifBlank { romajiTitle }.ifBlank { nativeTitle }
        }
    }

    fun getGenreList(): List<String> {
        // For example " Action, ,Fantasy" gives [Action, Fantasy], and an empty string gives an
        // empty list.
        return genres.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
    
    val isAiring: Boolean get() = status.equals("RELEASING", ignoreCase = true) || 
                                 status.equals("Currently Airing", ignoreCase = true) || 
                                 status.equals("Airing", ignoreCase = true)
    /**
     * Episode 1 still in the future counts as upcoming even when status says airing, and a null
     * time until airing counts as zero.
     */
    val isUpcoming: Boolean get() = status.equals("NOT_YET_RELEASED", ignoreCase = true) || 
                                   status.equals("Upcoming", ignoreCase = true) || 
                                   status.equals("Not Yet Aired", ignoreCase = true) ||
                                   (nextAiringEpisode == 1 && (nextAiringTimeUntilSec ?: 0L) > 0L)
    
    val availableEpisodes: Int get() {
        return when {
            // Checked before isAiring, so that episode-1 case yields 0.
            isUpcoming -> 0
            isAiring -> {
                // With next episode 5, episodes 1 to 4 are out, giving 4; next episode 0 clamps to
                // 0.
                if (nextAiringEpisode != null) {
                    (nextAiringEpisode - 1).coerceAtLeast(0)
                } else {
                    totalEpisodes.coerceAtLeast(0)
                }
            }
            // A movie that is neither airing nor upcoming counts as one episode whatever
            // totalEpisodes holds.
            type.equals("Movie", ignoreCase = true) -> 1
            else -> totalEpisodes.coerceAtLeast(0)
        }
    }
}
