/*
 * Runs AnimeRepository's network members against a catalogue server that CatalogStub starts before
 * each test and stops after it, with results stored in Robolectric's SQLite. One test refreshes
 * the catalogue twice around local edits. The other checks how the adult-content option filters
 * searches and what refreshAnimeDetails stores.
 */
package com.example.data.repository

import androidx.test.core.app.ApplicationProvider
import com.example.stubs.CatalogStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's network members against the catalogue stand-in, stored in Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private lateinit var stub: CatalogStub
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())

    @Before
    fun start() {
        stub = CatalogStub.start()
    }

    @After
    fun stop() = stub.stop()

    @Test
    fun catalogueRefreshStoresAllTitlesAndKeepsLibraryFlags() = runBlocking {
        repo.ensureCatalogPopulated()
        repo.toggleFavorite("1001", true)
        repo.updateWatchStatus("1001", "DROPPED")
        // The second refresh must not overwrite flags set after the first, so the favourite and
        // DROPPED status survive on 1001.
        repo.ensureCatalogPopulated()
        val stored = repo.allAnime.first()
        // Twelve titles are stored, and title 1001 gets twelve episodes.
        assertEquals(12, stored.size)
        val kept = stored.single { it.id == "1001" }
        assertTrue(kept.isFavorite)
        assertEquals("DROPPED", kept.watchStatus)
        assertEquals(12, repo.getEpisodes("1001").first().size)
    }

    @Test
    fun searchMapsAdultModeAndDetailsStoreTheTitle() = runBlocking {
        // With "SFW Only", the search for "dream" returns nothing. "Include 18+" returns 1011, and
        // "18+ Only" returns 1011 even with an empty query.
        assertEquals(emptyList<String>(), repo.searchAnimeOnline("dream", "All", "All", "All", "All", "Popularity", "SFW Only").map { it.id })
        assertEquals(listOf("1011"), repo.searchAnimeOnline("dream", "All", "All", "All", "All", "Popularity", "Include 18+").map { it.id })
        assertEquals(listOf("1011"), repo.searchAnimeOnline("", "All", "All", "All", "All", "Popularity", "18+ Only").map { it.id })

        // Returns the related titles. The same call stores the anime and its 26 episodes, which
        // the later reads depend on.
        val relations = repo.refreshAnimeDetails("1005")
        assertEquals(listOf("1007"), relations.map { it.id })
        val anime = repo.getAnimeById("1005").first()!!
        assertEquals(26, repo.getEpisodes("1005").first().size)
        assertEquals(2, repo.getAnimeCharacters("1005").size)
        assertEquals(1, repo.getReviews(anime).size)
        assertEquals(1, repo.getAnimeThemes(anime).size)
    }
}
