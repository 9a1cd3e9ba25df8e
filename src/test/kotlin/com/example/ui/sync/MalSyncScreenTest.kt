/*
 * Runs MalSyncScreen against CatalogStub's users, starting from emptied data. It checks three
 * things: an import with a blank username is refused with a message, the status chips filter the
 * import, and an AniList import with erase replaces the watchlist. watchlist() reduces stored
 * entries to a title-to-status map for the asserts, and both typed usernames must end up in
 * settings.
 */
package com.example.ui.sync

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** List import from MyAnimeList and AniList against the catalogue stand-in's users. */
@RunWith(RobolectricTestRunner::class)
class MalSyncScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())
    private lateinit var stub: CatalogStub

    @Before
    fun start() {
        stub = CatalogStub.start()
    }

    @After
    fun stop() = stub.stop()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun watchlist() = runBlocking { repo.watchlist.first().associate { it.title to it.watchStatus } }

    @Test
    fun importsFilteredListsAndRefusesBlankNames() {
        // Resetting first means the watchlist holds only what the imports add.
        runBlocking { repo.resetAllData() }
        compose.setContent { MyApplicationTheme { MalSyncScreen(repo, onBack = {}) } }

        compose.onNodeWithText("Import from MyAnimeList").performClick()
        waitFor("Enter your MyAnimeList username first.")

        compose.onNodeWithText("MyAnimeList username").performTextInput("stargazer_mal")
        // Tapping Dropped toggles that status filter, and the expected map of four imported titles
        // has no DROPPED entry.
        compose.onNodeWithText("Dropped").performClick()
        compose.onNodeWithText("Import from MyAnimeList").performClick()
        waitFor("Successfully imported 4 anime from MyAnimeList!")
        assertEquals(
            mapOf("Stardust Wanderer" to "COMPLETED", "Iron Academy" to "WATCHING", "Night Detective" to "ON_HOLD", "Sakura Rhythm" to "PLAN_TO_WATCH"),
            watchlist()
        )

        // Erasing first leaves only the AniList user's titles listed.
        compose.onNodeWithText("AniList").performClick()
        compose.onNodeWithText("AniList username").performTextInput("nightowl_al")
        compose.onNodeWithText("Erase existing watchlist").performClick()
        compose.onNodeWithText("Import from AniList").performClick()
        waitFor("Successfully imported 4 anime from AniList!")
        assertEquals(
            mapOf("Voice of the Sea" to "COMPLETED", "Shadow Blade" to "WATCHING", "Galaxy Shopping Street" to "PLAN_TO_WATCH", "Dragon of Steel" to "ON_HOLD"),
            watchlist()
        )
        // Both usernames are kept in settings, and the MyAnimeList one survives the switch to
        // AniList.
        assertEquals("stargazer_mal" to "nightowl_al", repo.settingsManager.settings.let { it.malUsername to it.anilistUsername })
    }
}
