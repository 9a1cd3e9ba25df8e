/*
 * Drives AnimeDetailsScreen over a real AnimeRepository, with CatalogStub started before and
 * stopped after each test, and checks both what the screen shows and what it writes back. Most
 * tests open an id, wait for text proving the load finished, then click and assert either the
 * callback arguments or the stored row. Stored rows are polled with waitForRow because the writes
 * finish asynchronously. The 3000dp-tall qualifier lets the tests reach lower rows without
 * scrolling.
 */
package com.example.ui.details

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The details screen with the real repository, the catalogue coming from its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class AnimeDetailsScreenTest {
    // Effects run on a queued test dispatcher that the rule drains on the main thread, as the app's
    // main dispatcher would; by default they resume on Room's and OkHttp's threads, where the
    // actions' toasts and the recompositions they start fail.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private lateinit var stub: CatalogStub
    /**
     * Built from the application context that ApplicationProvider returns. JUnit makes a new test
     * object for each method, so no repository instance is shared between tests.
     */
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())

    @Before
    fun start() {
        stub = CatalogStub.start()
    }

    @After
    fun stop() = stub.stop()

    /**
     * The third screen argument is a no-op. onWatch receives the id, episode number and audio
     * language, and onRelated receives the tapped relation's id.
     */
    private fun open(id: String, onWatch: (String, Int, String) -> Unit = { _, _, _ -> }, onRelated: (String) -> Unit = {}) {
        compose.setContent { MyApplicationTheme { AnimeDetailsScreen(id, repo, {}, onWatch, onRelated) } }
    }

    /**
     * Matches by substring and fails the test after ten seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the repository flow's first value on each poll; a missing row counts as not yet
     * matching.
     */
    private fun waitForRow(id: String, check: (Anime) -> Boolean) = compose.waitUntil(10_000) {
        runBlocking { repo.getAnimeById(id).first() }?.let(check) == true
    }

    @Test
    fun opensWithInfoAndEpisodesAndResumesInTheChosenLanguage() {
        val stored = Anime(id = "1001", title = "Stardust Wanderer", coverImage = "", bannerImage = "", synopsis = "")
        // Stores episode 3 progress with language sub before opening, so the screen offers Resume
        // Episode 3. Choosing Dub first must override the stored language in the callback.
        runBlocking { repo.saveWatchProgress(stored, Episode("1001_3", "1001", 3, "Episode 3", ""), 300L, 1440L, "sub", false) }
        var watched: Triple<String, Int, String>? = null
        open("1001", onWatch = { id, ep, lang -> watched = Triple(id, ep, lang) })
        waitFor("Studio Kumo")
        compose.onNodeWithText("Stardust Wanderer").assertExists()
        compose.onNodeWithText("Episode 12").assertExists()
        compose.onNodeWithText("Dub").performClick()
        compose.onNodeWithText("Resume Episode 3").performClick()
        assertEquals(Triple("1001", 3, "dub"), watched)
    }

    @Test
    fun audioAndTabChoicesSurviveTheScreenLeavingComposition() {
        var watched: Triple<String, Int, String>? = null
        // StateRestorationTester must own setContent so that it can rebuild the composition from
        // saved state.
        val restore = StateRestorationTester(compose)
        restore.setContent { MyApplicationTheme { AnimeDetailsScreen("1001", repo, {}, { id, ep, lang -> watched = Triple(id, ep, lang) }, {}) } }
        waitFor("Studio Kumo")
        compose.onNodeWithText("Dub").performClick()
        compose.onNodeWithText("Characters").performClick()
        waitFor("Mira Hoshino")
        // As on going to the player and back: the screen is composed again from its saved state.
        restore.emulateSavedInstanceStateRestore()
        // After the rebuild, the Characters tab is still showing and the watch button still
        // reports dub.
        waitFor("Mira Hoshino")
        compose.onNodeWithText("Watch Episode 1").performClick()
        assertEquals(Triple("1001", 1, "dub"), watched)
    }

    @Test
    fun libraryButtonsChangeTheStoredRow() {
        open("1006")
        waitFor("Night Detective")
        compose.onNodeWithText("My List").performClick()
        // Each change waits for the stored row before the next click, so later actions work on the
        // updated row instead of racing it.
        waitForRow("1006") { it.isInWatchlist }
        compose.onNodeWithContentDescription("Change status").performClick()
        compose.onNodeWithText("On Hold").performClick()
        waitForRow("1006") { it.watchStatus == "ON_HOLD" }
        compose.onNodeWithContentDescription("Add to favourites").performClick()
        waitForRow("1006") { it.isFavorite }
        compose.onNodeWithContentDescription("Mark completed").performClick()
        waitForRow("1006") { it.isCompleted }
        // Once the title is added the button reads In My List, and tapping it takes the title off
        // the watchlist.
        compose.onNodeWithText("In My List").performClick()
        waitForRow("1006") { !it.isInWatchlist }
    }

    @Test
    fun markingAnEpisodeWatchedSavesItsProgress() {
        open("1010")
        waitFor("Episode 2")
        // onFirst is used because the episode text can match more than one node; the long press
        // opens the episode's menu.
        compose.onAllNodesWithText("Episode 2").onFirst().performTouchInput { longClick() }
        compose.onNodeWithText("Mark as Watched").performClick()
        // The watched mark is saved with sub, since the language is never changed in this test.
        compose.waitUntil(10_000) { runBlocking { repo.getProgressForEpisode("1010", 2) } != null }
        val progress = runBlocking { repo.getProgressForEpisode("1010", 2) }!!
        assertEquals(true to "sub", progress.completed to progress.language)
    }

    @Test
    fun downloadsAreQueuedForTheAiredEpisodesAndAutoDeleteIsSaved() {
        open("1004")
        // Airing with episode 5 next: four episodes are out.
        waitFor("Download 4 episodes")
        compose.onNodeWithText("Download 4 episodes").performClick()
        // ShadowToast records toasts, so the queued count can be checked without a window.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Queued 4 episode(s) for background download" }
        // onNode fails unless exactly one toggleable node exists; here that node is the
        // auto-delete switch.
        compose.onNode(isToggleable()).performClick()
        // Reads settings synchronously on each poll until the switch's change is stored.
        compose.waitUntil(10_000) { repo.settingsManager.getSettings().downloadAutoDeleteWatched }
    }

    @Test
    fun relationTapReportsItsId() {
        var opened: String? = null
        open("1005", onRelated = { opened = it })
        waitFor("Dragon of Steel")
        compose.onNodeWithText("Relations").performClick()
        // Waits for the relation's label, made of the season label and the format, before tapping
        // the relation's title.
        waitFor("Specials • OVA")
        compose.onNodeWithText("Dragon of Steel: Side Story").performClick()
        assertEquals("1007", opened)
    }

    @Test
    fun charactersThemesAndReviewsShow() {
        open("1001")
        waitFor("Stardust Wanderer")
        compose.onNodeWithText("Characters").performClick()
        waitFor("Mira Hoshino")
        compose.onNodeWithText("Aoi Kanade").assertExists()
        compose.onNodeWithText("Themes").performClick()
        waitFor("OP1 • Star Road")
        compose.onNodeWithText("Reviews").performClick()
        waitFor("comet_tail")
        // The reviews API's [b] markup is drawn, not shown.
        compose.onNodeWithText("A gentle trip.\nEvery episode visits a new star town.").assertExists()
    }

    @Test
    fun unknownIdShowsNotFound() {
        // An id the catalogue does not hold shows the not-found text.
        open("9999")
        waitFor("Title not found")
    }
}
