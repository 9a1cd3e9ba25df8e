/*
 * Exercises NotificationsScreen in Robolectric over a real AnimeRepository that is wiped before
 * each test. Rows are inserted straight through the notification DAO, and the screen is found by
 * test tags. Each test seeds rows and composes the screen with show, which waits until the first
 * row is drawn. It then taps nodes and waits with until, which drains the main looper before
 * re-reading the repository. The screen's navigation callbacks record into opened and
 * downloadsOpened, which the assertions compare at the end.
 */
package com.example.ui.notifications

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.model.AppNotification
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications over the real repository: tap targets, read state, delete and clear all. */
@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest {
    // Effects run on the main looper, as in the app, so the screen's toasts are made on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())
    /**
     * Collects, in call order, each id the screen passes to its third callback, the one that opens
     * a target.
     */
    private val opened = mutableListOf<String>()
    /**
     * Counts calls to the screen's fourth callback, which a DOWNLOAD-tagged row triggers.
     */
    private var downloadsOpened = 0

    /**
     * Every row starts unread, with the tag defaulting to AIRING and the time text fixed, so a
     * test only picks ids, titles and tags.
     */
    private fun notif(id: String, title: String, tag: String = "AIRING") =
        AppNotification(id, title, "message of $id", "Just now", "", tag, isUnread = true)

    /**
     * Blocks for one emission of the repository's flow and keeps the unread ids in stored order.
     */
    private fun unread() = runBlocking { repo.notifications.first().filter { it.isUnread }.map { it.id } }

    /**
     * Wipes the stored data so rows and anime inserted by an earlier test don't appear in this
     * one.
     */
    @Before
    fun setUp() = runBlocking { repo.resetAllData() }

    private fun show(vararg rows: AppNotification) {
        // Rows go in before composition, so the screen's first collection of the flow already
        // holds them.
        runBlocking { repo.notificationDao.insertAll(rows.toList()) }
        compose.setContent {
            MyApplicationTheme { NotificationsScreen(repo, {}, { opened += it }, { downloadsOpened++ }) }
        }
        // Rows arrive asynchronously from the repository, so this waits up to 5 s until the first
        // row's tagged node exists.
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("notification_item_${rows.first().id}")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Invokes the node's OnClick semantics action directly instead of injecting a touch.
     */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Lets the main looper run what the screen's coroutines posted, until [done]. */
    private fun until(done: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    @Test
    fun tapMarksReadAndOpensItsTarget() {
        // The stored anime gives the second notification's title something to match, which yields
        // the id "fr".
        runBlocking { repo.animeDao.insert(Anime(id = "fr", title = "Frieren", coverImage = "", bannerImage = "", synopsis = "")) }
        show(
            notif("notif_aid_a1_1", "Episode 5 is out"),
            notif("notif_2", "Frieren episode 3 airs today"),
            notif("notif_3", "Download complete", tag = "DOWNLOAD")
        )
        // The assertion at the end expects this tap to open "a1", the id carried after the
        // notif_aid_ prefix.
        compose.onNodeWithTag("notification_item_notif_aid_a1_1").tap()
        // The read flag is written from a coroutine, so the test polls the repository instead of
        // asserting at once.
        until { "notif_aid_a1_1" !in unread() }
        // The id names no anime: the title is matched against the stored anime.
        compose.onNodeWithTag("notification_item_notif_2").tap()
        // The mark-read button clears notif_3's unread flag without opening anything, so the
        // downloads count stays 0 here.
        compose.onNodeWithTag("mark_read_notif_3").tap()
        // Both remaining unread rows, notif_2 by its tap and notif_3 by its button, must be
        // written before the list is empty.
        until { unread().isEmpty() }
        // A DOWNLOAD row calls the downloads callback and appends nothing to opened.
        compose.onNodeWithTag("notification_item_notif_3").tap()
        // The order follows the taps: "a1" from the id-bearing row, then "fr" from the title
        // match.
        assertEquals(listOf("a1", "fr"), opened)
        assertEquals(1, downloadsOpened)
    }

    @Test
    fun deleteAndClearAllEmptyTheList() {
        show(notif("n1", "First"), notif("n2", "Second"), notif("n3", "Third"))
        compose.onNodeWithTag("delete_notification_n1").tap()
        // The delete runs in a coroutine, so the test waits on the stored list; the two rows left
        // keep their inserted order.
        until { runBlocking { repo.notifications.first().map { it.id } } == listOf("n2", "n3") }
        compose.onNodeWithTag("notifications_clear_all").tap()
        // The confirmation counts the rows left: three inserted minus the one deleted gives 2.
        compose.onNodeWithText("All 2 notifications will be removed.").assertExists()
        compose.onNodeWithText("Clear all").tap()
        until { runBlocking { repo.notifications.first() }.isEmpty() }
        // The empty-state text appears only after the flow emits an empty list.
        compose.onNodeWithText("No notifications yet").assertExists()
    }
}
