/*
 * Exercises SearchScreen with the real repository against CatalogStub, which is started before
 * each test and stopped after it. Result cards are found by their anime_card_<id> tags, and
 * typed() replaces the whole input text so each query starts fresh. Recent queries are read
 * straight from the zenith_search_prefs preferences, joined by newlines with the newest first. The
 * tests cover the minimum query length, genre and season filtering, the recent-search list and
 * incognito mode, and the roulette button.
 */
package com.example.ui.search

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search screen over the real repository, searching the catalogue stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = AnimeRepository(context)
    /**
     * The same preference file the screen writes recent queries to, read directly to see what was
     * saved.
     */
    private val prefs = context.getSharedPreferences("zenith_search_prefs", Context.MODE_PRIVATE)
    private lateinit var stub: CatalogStub
    /**
     * Set by onAnimeClick; it stays null until the screen opens a title.
     */
    private var opened: String? = null

    @Before
    fun start() {
        stub = CatalogStub.start()
        // Content is set once per test here, so every test begins with an empty query.
        compose.setContent { MyApplicationTheme { SearchScreen(repo, onAnimeClick = { opened = it }, onBack = {}) } }
    }

    @After
    fun stop() = stub.stop()

    private fun card(id: String) = compose.onNodeWithTag("anime_card_$id")
    /**
     * The probe form of card(): it returns false instead of failing, for use inside waitUntil.
     */
    private fun shown(id: String) = compose.onAllNodes(androidx.compose.ui.test.hasTestTag("anime_card_$id")).fetchSemanticsNodes().isNotEmpty()
    private fun typed(text: String) = compose.onNodeWithTag("search_input_field").performTextReplacement(text)

    @Test
    fun typingAQueryShowsMatchingTitlesAndOneLetterSearchesNothing() {
        compose.onNodeWithTag("search_input_field").performTextInput("k")
        // Advancing the test clock two seconds gives any delayed search time to run, so an empty
        // query record afterwards means something.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        // A search records its query first, so nothing recorded means nothing was sent.
        assertNull(prefs.getString("recent_queries", null))
        compose.onNodeWithText("No results for \"k\"").assertExists()

        typed("kur")
        compose.waitUntil(5_000) { shown("1002") }
        // kur matches 1002 but not 1009, which the later kage query finds.
        assertTrue(!shown("1009"))
    }

    @Test
    fun genreChipAndFilterSheetNarrowTheResults() {
        typed("ing")
        // The three hits for ing are narrowed in two steps. Comedy drops 1010, and the Spring
        // season then drops 1004, leaving only 1012.
        compose.waitUntil(5_000) { shown("1004") && shown("1010") && shown("1012") }

        compose.onNodeWithText("Comedy").performClick()
        compose.waitUntil(5_000) { !shown("1010") }
        card("1004").assertExists()
        card("1012").assertExists()

        compose.onNodeWithContentDescription("Filters").performClick()
        compose.onNodeWithText("Spring").performClick()
        compose.onNodeWithText("Apply Options").performClick()
        compose.waitUntil(5_000) { !shown("1004") }
        card("1012").assertExists()
    }

    @Test
    fun recentSearchesAreKeptRerunAndRemovedButNotInIncognito() {
        typed("kur")
        compose.waitUntil(5_000) { shown("1002") }
        typed("kage")
        compose.waitUntil(5_000) { shown("1009") && !shown("1002") }
        compose.onNodeWithTag("search_input_field").performTextClearance()
        // Clearing the field brings up the history. The newest query comes first, so kage precedes
        // kur.
        assertEquals("kage\nkur", prefs.getString("recent_queries", null))

        // Tapped at its history icon: the remove button's touch area covers the chip's right half.
        compose.onNodeWithText("kur").performTouchInput { click(Offset(12f, centerY)) }
        compose.waitUntil(5_000) { shown("1002") && !shown("1009") }
        // Rerunning kur moves it to the front instead of adding a second copy.
        assertEquals("kur\nkage", prefs.getString("recent_queries", null))

        compose.onNodeWithTag("search_input_field").performTextClearance()
        // The first Remove button belongs to the first chip, kur, so only kage remains.
        compose.onAllNodesWithContentDescription("Remove").onFirst().performClick()
        compose.onNodeWithText("kur").assertDoesNotExist()
        assertEquals("kage", prefs.getString("recent_queries", null))

        // With incognito on, the search still returns results, but the stored list stays unchanged
        // and the Recent Searches header is hidden.
        repo.settingsManager.update { it.copy(incognitoMode = true) }
        typed("iron")
        compose.waitUntil(5_000) { shown("1002") }
        assertEquals("kage", prefs.getString("recent_queries", null))
        compose.onNodeWithTag("search_input_field").performTextClearance()
        compose.onNodeWithText("Recent Searches").assertDoesNotExist()
    }

    @Test
    fun rouletteOpensAStoredTitle() {
        // Fills local storage from the catalogue so the roulette has stored titles to pick from.
        // The test then checks that the opened id is one of them.
        runBlocking { repo.ensureCatalogPopulated() }
        compose.onNodeWithContentDescription("Roulette").performClick()
        compose.waitUntil(5_000) { opened != null }
        assertTrue(opened in runBlocking { repo.allAnime.first() }.map { it.id })
    }
}
