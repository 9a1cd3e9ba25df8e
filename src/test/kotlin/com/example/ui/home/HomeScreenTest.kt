/*
 * Drives HomeScreen over a real AnimeRepository whose catalogue is filled by
 * ensureCatalogPopulated while CatalogStub runs. It checks section order, continue-watching
 * removal, library quick actions, pull-to-refresh and the View all grid. Card ids are read back
 * from the anime_card_ test tags of a section's children, so order assertions compare plain ids.
 * Settings changed through settingsManager while the screen is shown are expected to take effect
 * on the live screen.
 */
package com.example.ui.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HomeScreen over the real repository, its catalogue filled from the catalogue stand-in. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class HomeScreenTest {
    // Effects run on a standard test dispatcher, so a coroutine resumed by Room continues on the
    // test's main thread (where the screen's toasts need a looper) rather than on Room's.
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private lateinit var stub: CatalogStub
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())
    private val opened = mutableListOf<String>()
    private val resumed = mutableListOf<Pair<String, Int>>()

    /**
     * The catalogue is populated before any screen is drawn, and history is cleared so
     * continue-watching starts empty in every test.
     */
    @Before
    fun start() = runBlocking {
        stub = CatalogStub.start()
        repo.ensureCatalogPopulated()
        repo.clearHistory()
    }

    @After
    fun stop() = stub.stop()

    private fun render() {
        compose.setContent {
            MyApplicationTheme {
                HomeScreen(repo, { opened += it }, { id, ep -> resumed += id to ep }, {}, {})
            }
        }
        // Waits up to five seconds for the Top Rated heading, so the sections hold data before any
        // assertion.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Top Rated Masterpieces").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads each child's test tag and strips the card prefix. A child without a tag makes the
     * property lookup throw.
     */
    private fun SemanticsNodeInteraction.cardIds() = onChildren().fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.TestTag].removePrefix("anime_card_") }

    /**
     * A title can appear in several sections, so the first matching card is used.
     */
    private fun card(id: String) = compose.onAllNodesWithTag("anime_card_$id").onFirst()

    private fun waitFor(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sectionsShowStoredTitlesAndTapReportsId() {
        render()
        // Only the first four Trending cards are checked, while Top Rated is checked as a full
        // five-card list.
        assertEquals(listOf("1009", "1002", "1004", "1003"), compose.onNodeWithTag("home_section_TRENDING").cardIds().take(4))
        assertEquals(listOf("1003", "1001", "1009", "1005", "1008"), compose.onNodeWithTag("home_section_TOP_RATED").cardIds())
        // Popular must start with the first row of the repository's allAnime flow, whatever that
        // order is.
        assertEquals(runBlocking { repo.allAnime.first() }.first().id, compose.onNodeWithTag("home_section_POPULAR").cardIds().first())
        compose.onNodeWithText("#1").assertExists()
        // The first Top Rated card is 1003, and tapping it reports that id.
        compose.onNodeWithTag("home_section_TOP_RATED").onChildren().onFirst().performClick()
        assertEquals(listOf("1003"), opened)
    }

    @Test
    fun continueWatchingResumesAndRemovesWithAndWithoutConfirm() {
        runBlocking {
            // Saves progress for two titles, each with position 600 of 1440 and language sub; the
            // card shows the 600 as 10:00.
            for ((id, ep) in listOf("1005" to 3, "1006" to 2)) {
                val anime = repo.getAnimeById(id).first()!!
                repo.saveWatchProgress(anime, Episode("${id}_$ep", id, ep, "Episode $ep", ""), 600L, 1440L, "sub", false)
            }
        }
        // With confirmation off, the first removal runs at once.
        repo.settingsManager.update { it.copy(confirmDestructiveActions = false) }
        render()
        compose.onNodeWithText("Episode 3 • 10:00").performClick()
        assertEquals(listOf("1005" to 3), resumed)

        compose.onNodeWithText("Episode 3 • 10:00").performTouchInput { longClick() }
        compose.onNodeWithText("Remove from Continue Watching").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Episode 3 • 10:00").fetchSemanticsNodes().isEmpty() }

        // With confirmation on, the long-press removal opens a dialog, and the row stays until
        // Remove is pressed.
        repo.settingsManager.update { it.copy(confirmDestructiveActions = true) }
        compose.onNodeWithText("Episode 2 • 10:00").performTouchInput { longClick() }
        compose.onNodeWithText("Remove from Continue Watching").performClick()
        compose.onNodeWithText("Episode 2 • 10:00").assertExists()
        compose.onNodeWithText("Remove").performClick()
        // Once both rows are removed the section heading disappears, and the repository's list is
        // empty.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Continue Watching").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), runBlocking { repo.continueWatching.first() })
    }

    @Test
    fun heroAndQuickActionsSaveToTheLibrary() {
        render()
        // The hero button switches to its checked label once the hero title, 1009, is in the
        // watchlist.
        compose.onNodeWithText("+ My List").performClick()
        waitFor("✓ My List")

        // The long-press menu closes after each choice, so it is opened again before each one.
        card("1001").performTouchInput { longClick() }
        compose.onNodeWithText("Save to Watchlist").performClick()
        card("1001").performTouchInput { longClick() }
        compose.onNodeWithText("Add to Favorites").performClick()
        card("1001").performTouchInput { longClick() }
        compose.onNodeWithText("On Hold").performClick()
        // Lets the pending writes settle before the rows are read.
        compose.waitForIdle()

        val hero = runBlocking { repo.getAnimeById("1009").first()!! }
        val picked = runBlocking { repo.getAnimeById("1001").first()!! }
        assertTrue(hero.isInWatchlist)
        assertTrue(picked.isInWatchlist && picked.isFavorite)
        assertEquals("ON_HOLD", picked.watchStatus)
    }

    @Test
    fun pullToRefreshRefetchesTheCatalogue() {
        runBlocking {
            val stored = repo.getAnimeById("1001").first()!!
            // Overwrites 1001's titles in the database so that the screen first shows a stale
            // value.
            repo.animeDao.insertAll(listOf(stored.copy(title = "Stale Title", englishTitle = "Stale Title")))
        }
        render()
        compose.onAllNodesWithText("Stale Title").onFirst().assertExists()
        // Swiping down the feed refetches the catalogue, which replaces the stale title with the
        // catalogue's own.
        compose.onNodeWithTag("home_feed").performTouchInput { swipeDown() }
        compose.waitUntil(5000) { compose.onAllNodesWithText("Stale Title").fetchSemanticsNodes().isEmpty() }
        assertEquals("Stardust Wanderer", runBlocking { repo.getAnimeById("1001").first()!!.englishTitle })
    }

    @Test
    fun viewAllSortsAndFiltersTheGrid() {
        repo.settingsManager.update { it.copy(gridColumnsCount = 3) }
        render()
        // The first View all opens the full grid: ten cards in ranked order, with #1 shown.
        compose.onAllNodesWithText("View all").onFirst().performClick()
        val grid = compose.onNodeWithTag("home_collection_grid")
        assertEquals(10, grid.cardIds().size)
        compose.onNodeWithText("#1").assertExists()

        // Switching to the Title sort puts 1010, 1005 and 1012 first and drops the rank badges.
        compose.onNodeWithText("Title").performClick()
        compose.waitForIdle()
        assertEquals(listOf("1010", "1005", "1012"), grid.cardIds().take(3))
        assertTrue(compose.onAllNodesWithText("#1").fetchSemanticsNodes().isEmpty())

        // The lowercase filter "dragon" leaves only 1005.
        compose.onNodeWithText("Filter titles").performTextInput("dragon")
        compose.waitForIdle()
        assertEquals(listOf("1005"), grid.cardIds())
    }
}
