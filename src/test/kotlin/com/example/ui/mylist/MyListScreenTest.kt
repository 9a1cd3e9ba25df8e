/*
 * Drives MyListScreen over a real AnimeRepository, with anime rows inserted straight through the
 * DAO. It checks which tab shows which row, the sort order and its persistence, confirmed and
 * unconfirmed removal, and the long-press quick actions. Each test starts from resetAllData. Every
 * write is followed by a poll of the stored row that also idles the main looper, so the screen's
 * coroutines can finish.
 */
package com.example.ui.mylist

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.SettingsManager
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** My List over the real repository: tabs, sort, confirmed removal and quick actions. */
@RunWith(RobolectricTestRunner::class)
class MyListScreenTest {
    // Effects run on the main looper, as in the app, so the screen's toasts are made on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())
    /**
     * Ids passed to the details callback, in call order.
     */
    private val opened = mutableListOf<String>()

    /**
     * The defaults give a WATCHING row with no favourite, watchlist or completed flag, so each
     * test sets only what it needs.
     */
    private fun anime(id: String, title: String = "Title $id", fav: Boolean = false, list: Boolean = false,
                      done: Boolean = false, status: String = "WATCHING") = Anime(
        id = id, title = title, coverImage = "", bannerImage = "", synopsis = "",
        isFavorite = fav, isInWatchlist = list, isCompleted = done, watchStatus = status
    )

    /**
     * Reads the row once; !! makes a missing row fail the test immediately.
     */
    private fun stored(id: String) = runBlocking { repo.animeDao.getAnimeByIdOnce(id)!! }

    @Before
    fun setUp() = runBlocking { repo.resetAllData() }

    private fun show(vararg rows: Anime) {
        // Rows are inserted before setContent, so the first composition can already see them.
        runBlocking { repo.animeDao.insertAll(rows.toList()) }
        compose.setContent { MyApplicationTheme { MyListScreen(repo, { opened += it }, {}) } }
    }

    // Semantics actions rather than injected touches: Robolectric loses touches sent to a second dialog.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Long clicks also go through a semantics action, for the same reason as tap.
     */
    private fun SemanticsNodeInteraction.longClick() = performSemanticsAction(SemanticsActions.OnLongClick)

    /** Lets the main looper run what the screen's coroutines posted, until [done]. */
    private fun until(done: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Top edge of a text's node. A smaller value means the node is higher on screen, which is how
     * the sort test compares order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun eachTabShowsItsTitles() {
        show(
            anime("w", "Watching One", list = true), anime("h", "Held One", list = true, status = "ON_HOLD"),
            anime("c", "Done One", done = true), anime("f", "Fav One", fav = true)
        )
        waitFor("Fav One")
        // Before any tab is picked, the watchlist, held and completed rows all show alongside the
        // favourite.
        listOf("Watching One", "Held One", "Done One").forEach { compose.onNodeWithText(it).assertExists() }
        // Each tab keeps only its own row. Watching shows w but not f, although f's status is also
        // WATCHING; only w is on the watchlist.
        mapOf("Watching" to "Watching One", "On Hold" to "Held One", "Completed" to "Done One", "Favorites" to "Fav One")
            .forEach { (tab, only) ->
                compose.onNodeWithText(tab).performScrollTo().performClick()
                compose.waitForIdle()
                listOf("Watching One", "Held One", "Done One", "Fav One").forEach {
                    if (it == only) compose.onNodeWithText(it).assertExists() else compose.onNodeWithText(it).assertDoesNotExist()
                }
            }
        // Dropped holds none of the rows, so it shows its empty message.
        compose.onNodeWithText("Dropped").performScrollTo().performClick()
        compose.onNodeWithText("No saved anime in Dropped").assertExists()
        compose.onNodeWithText("Done One").assertDoesNotExist()
    }

    @Test
    fun sortReordersAndIsRemembered() {
        // The sort order is saved before composing, so the screen opens sorted A-Z.
        repo.settingsManager.update { it.copy(librarySortOrder = "Title A-Z") }
        show(anime("z", "Zeta", fav = true), anime("m", "Mid", fav = true), anime("a", "Alpha", fav = true))
        waitFor("Zeta")
        assert(top("Alpha") < top("Zeta"))
        compose.onNodeWithTag("mylist_sort_button").performClick()
        // The Z-A choice reverses the positions and is written to storage, which is checked
        // through a fresh SettingsManager.
        compose.onNodeWithTag("mylist_sort_title_z_a").performClick()
        compose.waitForIdle()
        assert(top("Zeta") < top("Alpha"))
        assertEquals("Title Z-A", SettingsManager(ApplicationProvider.getApplicationContext()).getSettings().librarySortOrder)
    }

    @Test
    fun removalAsksToConfirmWhenTheSettingIsOn() {
        // Confirmation is on by default.
        show(anime("f", "Fav One", fav = true, list = true))
        waitFor("Fav One")
        compose.onNodeWithText("Fav One").longClick()
        compose.onNodeWithText("Remove from Favorites").tap()
        compose.onNodeWithText("Remove from Favorites?").assertExists()
        // The row stays a favourite while the dialog is open.
        assert(stored("f").isFavorite)
        compose.onNodeWithText("Remove").tap()
        until { !stored("f").isFavorite }
        // With the setting off the watchlist removal runs at once.
        repo.settingsManager.update { it.copy(confirmDestructiveActions = false) }
        // With confirmation off, the watchlist removal writes straight away and no dialog appears.
        compose.onNodeWithText("Fav One").longClick()
        compose.onNodeWithText("Remove from Watchlist").tap()
        until { !stored("f").isInWatchlist }
        compose.onNodeWithText("Remove from Watchlist?").assertDoesNotExist()
    }

    @Test
    fun quickActionsChangeTheStoredRow() {
        show(anime("q", "Quick One", list = true))
        waitFor("Quick One")
        compose.onNodeWithText("Quick One").longClick()
        // Dropped also labels a tab behind the dialog, so the match is narrowed to the node inside
        // the dialog.
        compose.onNode(hasText("Dropped") and hasAnyAncestor(isDialog())).tap()
        until { stored("q").watchStatus == "DROPPED" }
        // The menu closes after each action, so the row is long-pressed again each time.
        compose.onNodeWithText("Quick One").longClick()
        compose.onNodeWithText("Mark as Completed").tap()
        until { stored("q").isCompleted }
        compose.onNodeWithText("Quick One").longClick()
        compose.onNodeWithText("Add to Favorites").tap()
        until { stored("q").isFavorite }
        compose.onNodeWithText("Quick One").longClick()
        // Viewing details only reports the id through the callback.
        compose.onNodeWithText("View Anime Details").tap()
        assertEquals(listOf("q"), opened)
    }
}
