/*
 * Drives DownloadScreen over a real AnimeRepository and its download manager, seeding DownloadItem
 * rows through the DAO and reading them back to check status, files and callbacks. StreamHostsStub
 * serves the stream that a retried download fetches. Each test resets the data first, so no row
 * carries over, then composes the screen and waits for its first row.
 */
package com.example.ui.download

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.model.DownloadItem
import com.example.data.repository.AnimeRepository
import com.example.stubs.StreamHostsStub
import com.example.ui.theme.MyApplicationTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Downloads over the real repository and download manager, rows seeded through the DownloadDao. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // room for the storage card and three rows
class DownloadScreenTest {
    // Effects run on the main looper, as in the app, so the screen's toasts are made on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())
    private lateinit var hosts: StreamHostsStub
    /**
     * Records each play callback as an id and episode pair; browsed counts browse callbacks.
     */
    private val played = mutableListOf<Pair<String, Int>>()
    private var browsed = 0

    /** Episode [ep] of title 1001 of stubs/titles.json. */
    private fun row(ep: Int, status: String, progress: Int = 0, filePath: String = "", streamUrl: String = "") =
        DownloadItem("1001_$ep", "1001", "Stardust Wanderer", ep, "Episode $ep", "", "720p", "12.0 MB",
            filePath = filePath, status = status, progress = progress, streamUrl = streamUrl)

    /**
     * Reads the stored row directly; the result is null once the row is deleted.
     */
    private fun stored(ep: Int) = runBlocking { repo.downloadDao.getDownloadById("1001_$ep") }

    @Before
    fun setUp() = runBlocking {
        // Title row 1001 is inserted after the reset, so every seeded download has its title row.
        hosts = StreamHostsStub().start()
        repo.resetAllData()
        repo.animeDao.insert(Anime(id = "1001", title = "Stardust Wanderer", coverImage = "", bannerImage = "", synopsis = ""))
    }

    @After
    fun tearDown() = hosts.stop()

    private fun show(vararg rows: DownloadItem) {
        runBlocking { repo.downloadDao.insertAll(rows.toList()) }
        compose.setContent { MyApplicationTheme { DownloadScreen(repo, { id, ep -> played += id to ep }, { browsed++ }) } }
        // Rows are inserted before setContent. Waiting on the first row's tag means the list has
        // loaded before any assertion runs.
        if (rows.isNotEmpty()) until { compose.onAllNodes(hasTestTag("download_item_${rows.first().id}")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Clicks through the node's OnClick semantics action instead of an injected touch.
     */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Lets the main looper run what the screen and the download manager posted, until [done]. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * True when any node's text equals this string exactly.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsStatusAndProgressPlaysCompletedAndRetriesFailed() {
        show(
            row(1, "COMPLETED", 100),
            row(2, "DOWNLOADING", 40),
            row(3, "FAILED", streamUrl = "${hosts.url("cdn")}/hls/1001/3/sub/master.m3u8")
        )
        // A completed row shows its size, a downloading row its percentage, and a failed row the
        // retry hint.
        listOf("12.0 MB", "Downloading 40%", "Download Failed • Tap to Retry").forEach { assertTrue(it, shown(it)) }
        // Tapping a completed row reports it as played.
        compose.onNodeWithTag("download_item_1001_1").tap()
        assertEquals(listOf("1001" to 1), played)
        // A failed row is enqueued again with its own stream URL and now finishes.
        compose.onNodeWithTag("download_item_1001_3").tap()
        // until idles the main looper on every poll, so the retry's posted work can reach
        // COMPLETED and write a non-empty file.
        until { stored(3)?.status == "COMPLETED" }
        assertTrue(File(stored(3)!!.filePath).length() > 0)
    }

    @Test
    fun deleteWarnsThenRemovesRecordAndFile() {
        // A real file in filesDir lets the test check that deleting the row removes the file as
        // well.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "ep1.mp4")
            .apply { writeText("video") }
        show(row(1, "COMPLETED", 100, filePath = file.path), row(2, "DOWNLOADING", 40))
        compose.onNodeWithTag("delete_download_1001_1").tap()
        // The completed but unwatched episode gets the unfinished-watching warning, not the
        // in-progress one.
        until { shown("You have not finished watching this episode yet.") }
        assertTrue(!shown("This download is still in progress, so it will be cancelled."))
        compose.onNodeWithText("Delete").tap()
        // Confirming Delete removes both the stored row and the file.
        until { stored(1) == null }
        assertTrue(!file.exists())
        // The long-press dialog's delete goes through the same confirmation, warning of a running download.
        compose.onNodeWithTag("download_item_1001_2").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Delete File").tap()
        // For the running download, the same dialog warns that the download will be cancelled.
        until { shown("This download is still in progress, so it will be cancelled.") }
        compose.onNodeWithText("Cancel").tap()
        // Cancel leaves the running download's row unchanged.
        assertEquals("DOWNLOADING", stored(2)?.status)
    }

    @Test
    fun emptyListOffersBrowse() {
        // With no rows the screen shows its empty message, and the button calls the browse
        // callback exactly once.
        show()
        until { shown("No offline downloads yet") }
        compose.onNodeWithText("Browse Series").tap()
        assertEquals(1, browsed)
    }
}
