/*
 * Sorts a fixed three-title list by each order constant of LibrarySort and compares the resulting
 * ids, so every expectation can be traced from the rows' fields. The ids helper sorts with the
 * English title preference unless told otherwise.
 */
package com.example.data.util

import com.example.data.model.Anime
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each named order, its tie-break by display title, and the fallback for an unknown order. */
class LibrarySortTest {
    private fun anime(id: String, title: String, rating: Double, year: Int, eps: Int, updated: Long) = Anime(
        id = id, title = title, englishTitle = title, romajiTitle = "R$id", coverImage = "", bannerImage = "",
        synopsis = "", rating = rating, year = year, totalEpisodes = eps, status = "FINISHED", lastUpdated = updated,
    )

    /**
     * Two rows share rating 8.0, so the rating order needs its title tie-break; "bleach" is
     * lowercase, so title order is case-insensitive: Akira, bleach, Cowboy gives 2, 1, 3.
     */
    private val list = listOf(
        anime("1", "bleach", 8.0, 2004, 366, 10),
        anime("2", "Akira", 8.0, 1988, 1, 30),
        anime("3", "Cowboy", 9.0, 1998, 26, 20),
    )

    private fun ids(order: String, pref: String = "English") = LibrarySort.sort(list, order, pref).map { it.id }

    @Test
    fun ordersByEachKey() {
        assertEquals(listOf("2", "1", "3"), ids(LibrarySort.TITLE_ASC))
        assertEquals(listOf("3", "1", "2"), ids(LibrarySort.TITLE_DESC))
        // Rating descends: 9.0 first, then the 8.0 pair in title order, Akira before bleach.
        assertEquals(listOf("3", "2", "1"), ids(LibrarySort.RATING))
        // Year and episodes sort largest first: 2004, 1998, 1988 and 366, 26, 1 both give 1, 3, 2.
        assertEquals(listOf("1", "3", "2"), ids(LibrarySort.YEAR))
        assertEquals(listOf("1", "3", "2"), ids(LibrarySort.EPISODES))
        // Recently added follows lastUpdated, largest first: 30, 20, 10 gives 2, 3, 1.
        assertEquals(listOf("2", "3", "1"), ids(LibrarySort.RECENTLY_ADDED))
        // An unknown order gives the recently-added result. With the Romaji preference the keys
        // R1, R2 and R3 give 1, 2, 3.
        assertEquals(listOf("2", "3", "1"), ids("no such order"))
        // the title preference picks the key
        assertEquals(listOf("1", "2", "3"), ids(LibrarySort.TITLE_ASC, "Romaji"))
    }
}
