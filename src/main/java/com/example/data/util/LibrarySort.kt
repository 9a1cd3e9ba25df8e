/*
 * Reorders anime lists by one of six named orders, whose display strings are also gathered in ALL.
 * sort forwards to apply, which matches the order string to a comparator. Any string it does not
 * match sorts by lastUpdated, newest first. sortedWith returns a new list and leaves the input
 * unchanged.
 */
package com.example.data.util

import com.example.data.model.Anime

object LibrarySort {
    const val RECENTLY_ADDED = "Recently Added"
    const val TITLE_ASC = "Title A-Z"
    const val TITLE_DESC = "Title Z-A"
    const val RATING = "Highest Rated"
    const val YEAR = "Newest Year"
    const val EPISODES = "Most Episodes"

    val ALL = listOf(
        RECENTLY_ADDED,
        TITLE_ASC,
        TITLE_DESC,
        RATING,
        YEAR,
        EPISODES
    )

    fun sort(list: List<Anime>, sortOrder: String, titlePreference: String = "English"): List<Anime> =
        apply(list, sortOrder, titlePreference)

    /**
     * Non-title orders sort their key descending and break ties by lowercased display title
     * ascending, so two 8.0-rated entries list "Akira" before "Bleach".
     */
    fun apply(anime: List<Anime>, order: String, titlePreference: String = "English"): List<Anime> {
        return when (order) {
            TITLE_ASC -> anime.sortedWith(byTitle(titlePreference))
            // Reversing the whole comparator gives Z-A on the same lowercased key.
            TITLE_DESC -> anime.sortedWith(byTitle(titlePreference).reversed())
            RATING -> anime.sortedWith(
                compareByDescending<Anime> { it.rating }
                    .thenBy { it.displayTitle(titlePreference).lowercase() }
            )
            YEAR -> anime.sortedWith(
                compareByDescending<Anime> { it.year }
                    .thenBy { it.displayTitle(titlePreference).lowercase() }
            )
            EPISODES -> anime.sortedWith(
                compareByDescending<Anime> { it.availableEpisodes }
                    .thenBy { it.displayTitle(titlePreference).lowercase() }
            )
            else -> anime.sortedWith(compareByDescending<Anime> { it.lastUpdated }.thenBy { it.displayTitle(titlePreference).lowercase() })
        }
    }

    /**
     * Lowercasing keeps "banana" ahead of "Cherry"; a raw comparison would put every
     * uppercase-initial title first.
     */
    private fun byTitle(titlePreference: String): Comparator<Anime> =
        compareBy { anime -> anime.displayTitle(titlePreference).lowercase() }
}
