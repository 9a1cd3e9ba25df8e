/*
 * Drives the real AnimeRepository on Robolectric's SQLite through library flags, the fresh-start
 * wipe, watch progress, usage statistics, notifications, backups, watchlist import, settings JSON,
 * clearing and resetting, and downloads. Each test creates its rows through the repository and
 * reads results back from the repository's flows with first(). The anime() helper gives three
 * episodes and the genres "Action, Drama" unless told otherwise. The download tests serve files
 * from a local HttpServer or from StreamHostsStub, and they poll the download table with await
 * while idling the main looper.
 */
package com.example.data.repository

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.model.DownloadItem
import com.example.data.model.Episode
import com.example.data.model.UsageStatsRange
import com.example.stubs.StreamHostsStub
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data layer's jobs through the real AnimeRepository on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class AnimeRepositoryTest {
    /**
     * Built from the application context that Robolectric supplies. The HLS download test builds a
     * second instance of its own after its hosts start.
     */
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())

    private fun anime(id: String, eps: Int = 3) = Anime(
        id = id, malId = "m$id", title = "Title $id", coverImage = "cover$id", bannerImage = "",
        synopsis = "", status = "FINISHED", totalEpisodes = eps, genres = "Action, Drama"
    )

    /**
     * Episode ids take the form animeId_number, for example "a_1". The download tests look up rows
     * by ids of this same form.
     */
    private fun ep(animeId: String, n: Int) = Episode("${animeId}_$n", animeId, n, "Episode $n", "")

    private suspend fun ids(flow: kotlinx.coroutines.flow.Flow<List<Anime>>) = flow.first().map { it.id }

    @Test
    fun libraryFlags() = runTest {
        // Not stored yet: My List inserts the row and its placeholder episodes.
        repo.toggleWatchlist("a", true, anime("a", eps = 4))
        // For an anime not yet stored, toggleWatchlist must create one placeholder episode per
        // totalEpisodes (here 4), numbered from 1.
        assertEquals(listOf(1, 2, 3, 4), repo.getEpisodes("a").first().map { it.number })
        repo.toggleFavorite("a", true)
        // The status is given as "on hold" but read back as "ON_HOLD", so updateWatchStatus must
        // normalise case and spaces.
        repo.updateWatchStatus("a", "on hold")
        assertEquals(listOf("a"), ids(repo.favorites))
        assertEquals("ON_HOLD", repo.getAnimeById("a").first()!!.watchStatus)
        repo.updateWatchStatus("a", "COMPLETED")
        assertEquals(listOf("a"), ids(repo.completed))
        // markCompleted(false) must undo the COMPLETED status just set, and removing from the
        // watchlist must leave the row in neither flow.
        repo.markCompleted("a", false)
        repo.toggleWatchlist("a", false, anime("a"))
        assertEquals(emptyList<String>(), ids(repo.completed) + ids(repo.watchlist))
    }

    @Test
    fun freshStartWipeKeepsListedAndReferencedRows() = runTest {
        // Both rows go straight into the dao with no library flags. Only "watched" is given
        // progress afterwards.
        repo.animeDao.insertAll(listOf(anime("cached"), anime("watched")))
        repo.ensureEpisodesGenerated(anime("cached"))
        repo.toggleWatchlist("listed", true, anime("listed"))
        repo.saveWatchProgress(anime("watched"), ep("watched", 1), 60L, 1440L, "sub", isCompleted = false)
        repo.freshStartWipe()
        // The wipe keeps rows that are on My List or have watch progress and drops the rest. So
        // "cached" disappears along with its generated episodes, while "listed" keeps its three.
        assertEquals(listOf("listed", "watched"), repo.allAnime.first().map { it.id }.sorted())
        assertTrue(repo.getEpisodes("cached").first().isEmpty())
        assertEquals(3, repo.getEpisodes("listed").first().size)
    }

    @Test
    fun watchProgressPerEpisodeAndIncognito() = runTest {
        val a = anime("a")
        repo.saveWatchProgress(a, ep("a", 1), 300L, 1440L, "sub", isCompleted = false)
        repo.saveWatchProgress(a, ep("a", 2), 1400L, 1440L, "dub", isCompleted = true)
        assertEquals(300L, repo.getProgressForEpisode("a", 1)!!.currentTimeSec)
        assertTrue(repo.getProgressForEpisode("a", 2)!!.completed)
        // Saving with a null episode must not throw. The test reads nothing back for it.
        repo.saveWatchProgress(a, null, 10L, 1440L, "sub", isCompleted = false)
        repo.settingsManager.updateIncognitoMode(true)
        // With incognito on, saving progress stores nothing, so episode 3 has no row.
        repo.saveWatchProgress(a, ep("a", 3), 10L, 1440L, "sub", isCompleted = false)
        assertNull(repo.getProgressForEpisode("a", 3))
        // Deleting by anime removes progress for all of its episodes, as the check on episode 1
        // shows.
        repo.deleteProgressByAnime("a")
        assertNull(repo.getProgressForEpisode("a", 1))
    }

    @Test
    fun usageRecordingAndSummary() = runTest {
        val a = anime("a")
        repo.recordAppUsage(0L, isNewSession = true)
        repo.recordAppUsage(45L, isNewSession = false)
        repo.recordWatchTime(a, 120L)
        repo.saveWatchProgress(a, ep("a", 1), 1400L, 1440L, "sub", isCompleted = true)
        // Saving a completed episode again does not count it twice.
        repo.saveWatchProgress(a, ep("a", 1), 1440L, 1440L, "sub", isCompleted = true)
        val s = repo.usageSummary(UsageStatsRange.TODAY).first()
        // Traced: app time is the 0 plus 45 seconds recorded, and watch time is the 120 given to
        // recordWatchTime, since saving progress adds none. One episode counts as completed
        // despite two saves, and there is one session because only the first usage call opened a
        // new one.
        assertEquals(listOf(45L, 120L, 1L, 1L), listOf(s.totalAppTimeSec, s.totalWatchTimeSec, s.episodesCompleted.toLong(), s.sessionsCount.toLong()))
        assertEquals(1, s.currentStreakDays)
        assertEquals(listOf("a" to 1), s.topAnime.map { it.animeId to it.episodesWatchedCount })
        // Genres come from the anime's "Action, Drama" string, split at the comma and kept in that
        // order.
        assertEquals(listOf("Action", "Drama"), s.topGenres.map { it.genre })
        assertEquals("Today", s.chartDays.last().shortLabel)
        // Incognito records no watch time.
        repo.settingsManager.updateIncognitoMode(true)
        repo.recordWatchTime(a, 500L)
        // The ALL_TIME total stays at 120, so the 500 seconds recorded under incognito were not
        // counted.
        assertEquals(120L, repo.usageSummary(UsageStatsRange.ALL_TIME).first().totalWatchTimeSec)
    }

    @Test
    fun notificationRecords() = runTest {
        repo.addNotification(title = "Reminder", message = "Episode 2 airs", animeId = "42", coverImage = "c")
        repo.addNotification(title = "Other", message = "m")
        val all = repo.notifications.first()
        val reminder = all.single { it.title == "Reminder" }
        assertTrue(reminder.isUnread)
        // A notification tied to an anime gets an id that starts with "notif_aid_" and the anime
        // id. The rest of the id is not checked.
        assertTrue(reminder.id.startsWith("notif_aid_42_"))
        assertEquals("c", reminder.animeThumbnail)
        repo.markNotificationRead(reminder.id)
        assertFalse(repo.notifications.first().single { it.id == reminder.id }.isUnread)
        repo.deleteNotification(reminder.id)
        assertEquals(listOf("Other"), repo.notifications.first().map { it.title })
        repo.clearNotifications()
        assertTrue(repo.notifications.first().isEmpty())
    }

    @Test
    fun backupExportThenImportMergeAndReplace() = runTest {
        repo.toggleWatchlist("a", true, anime("a"))
        repo.toggleFavorite("a", true)
        repo.saveWatchProgress(anime("a"), ep("a", 1), 600L, 1440L, "sub", isCompleted = false)
        repo.recordAppUsage(30L, isNewSession = true)
        // The export captures "a" as listed and favourite, with 600 seconds of progress and 30
        // seconds of app usage. Later changes to the live data do not alter this JSON string.
        val json = repo.exportBackupJson()

        repo.toggleFavorite("a", false)
        repo.toggleWatchlist("b", true, anime("b"))
        // Merge processes the one stored record, turns its favourite flag back on from the backup,
        // and keeps "b" on the watchlist even though the backup lacks it.
        assertEquals("Successfully processed 1 records (Merged: 1)", repo.importBackupJson(json, "MERGE"))
        assertEquals(listOf("a"), ids(repo.favorites))
        assertEquals(listOf("a", "b"), ids(repo.watchlist))

        // Replace drops "b", leaving exactly the backup's watchlist.
        repo.importBackupJson(json, "REPLACE")
        assertEquals(listOf("a"), ids(repo.watchlist))

        // Into an empty database: rows, episodes, progress and usage come back.
        repo.resetAllData()
        // After the reset, the replace import alone must rebuild the favourite flag, the three
        // episodes, the progress and today's app time.
        repo.importBackupJson(json, "REPLACE")
        assertEquals(listOf("a"), ids(repo.favorites))
        assertEquals(3, repo.getEpisodes("a").first().size)
        assertEquals(600L, repo.getProgressForEpisode("a", 1)!!.currentTimeSec)
        assertEquals(30L, repo.usageSummary(UsageStatsRange.TODAY).first().totalAppTimeSec)

        // Malformed JSON yields a message starting "Import failed: " instead of an exception.
        assertTrue(repo.importBackupJson("{not json", "MERGE").startsWith("Import failed: "))
    }

    @Test
    fun watchlistImportWithAndWithoutErase() = runTest {
        repo.toggleWatchlist("old", true, anime("old"))
        // A stored row is matched by malId when the id differs.
        val imported = listOf(anime("x").copy(id = "mal_old", malId = "mold", watchStatus = "completed"), anime("n"))
        assertEquals(2, repo.importWatchlist(imported))
        assertEquals(listOf("n", "old"), ids(repo.watchlist).sorted())
        assertEquals(listOf("old"), ids(repo.completed))
        // With eraseExisting, the previous watchlist is cleared before "z" goes in, and the
        // returned count covers only the one imported entry.
        assertEquals(1, repo.importWatchlist(listOf(anime("z")), eraseExisting = true))
        assertEquals(listOf("z"), ids(repo.watchlist))
    }

    @Test
    fun settingsExportImportJson() {
        val sm = repo.settingsManager
        sm.updateThemeAccent("Crimson")
        val json = sm.exportJson()
        sm.resetSettings()
        assertEquals("Emerald", sm.settings.themeAccent)
        // importJson returns true on success. The imported accent then shows both in the settings
        // manager and in the repository's settings state.
        assertTrue(sm.importJson(json))
        assertEquals("Crimson", repo.settings.value.themeAccent)
        // Input that cannot be parsed returns false and leaves the current settings untouched.
        assertFalse(sm.importJson("garbage"))
        assertEquals("Crimson", sm.getSettings().themeAccent)
    }

    @Test
    fun clearHistoryUsageAndResetAll() = runTest {
        repo.toggleWatchlist("a", true, anime("a"))
        repo.saveWatchProgress(anime("a"), ep("a", 1), 600L, 1440L, "sub", isCompleted = false)
        repo.recordAppUsage(30L, isNewSession = true)
        repo.settingsManager.updateAmoledMode(true)

        // clearHistory removes watch progress but leaves library rows, as the later watchlist
        // check confirms.
        repo.clearHistory()
        assertNull(repo.getProgressForEpisode("a", 1))
        repo.clearUsageStats()
        assertEquals(0, repo.usageSummary(UsageStatsRange.ALL_TIME).first().activeDays)
        assertEquals(listOf("a"), ids(repo.watchlist))

        repo.addNotification(title = "t", message = "m")
        // resetAllData empties anime rows and notifications and restores default settings, so
        // AMOLED mode is off again.
        repo.resetAllData()
        assertTrue(repo.allAnime.first().isEmpty() && repo.notifications.first().isEmpty())
        assertFalse(repo.settings.value.amoledMode)
    }

    /** Polls [read] while running the main looper, where the download manager shows its toasts. */
    private suspend fun <T : Any> await(read: suspend () -> T?): T {
        // Allows at most 400 rounds with a 25 ms sleep each, so roughly ten seconds plus the work
        // done in each round, before failing.
        repeat(400) {
            // Idling runs whatever has been posted to the main looper. Without this step, that
            // posted work would stay pending.
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    private suspend fun awaitStatus(id: String, status: String): DownloadItem =
        await { repo.downloadDao.getDownloadById(id)?.takeIf { it.status == status } }

    @Test
    fun downloadQueuedCompletedDeleted() = runBlocking<Unit> {
        // 300,000 bytes in a repeating pattern, so a truncated or reordered file would not compare
        // equal.
        val video = ByteArray(300_000) { (it % 251).toByte() }
        // Every request waits on this latch until the test counts it down, which holds the first
        // download in DOWNLOADING.
        val release = CountDownLatch(1)
        val brokenPath = AtomicBoolean(true)
        // Port 0 lets the system choose a free loopback port, which is read back later from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            release.await()
            if (brokenPath.get() && ex.requestURI.path == "/ep3.mp4") {
                ex.sendResponseHeaders(404, -1)
            } else if (ex.requestURI.path == "/ep4.mp4") {
                // The transfer is cut off halfway through.
                ex.sendResponseHeaders(200, video.size.toLong())
                // The headers promise the full length but only half is written before the exchange
                // closes, so the client receives a short body.
                ex.responseBody.write(video, 0, video.size / 2)
            } else {
                ex.sendResponseHeaders(200, video.size.toLong())
                ex.responseBody.use { it.write(video) }
            }
            ex.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val a = anime("a")
            // One download slot and no automatic retries make the QUEUED and FAILED states
            // observable one at a time.
            repo.settingsManager.update { it.copy(downloadConcurrency = 1, downloadRetryCount = 0) }
            repo.downloadManager.enqueueDownload(a, ep("a", 1), "720p", "$base/ep1.mp4")
            awaitStatus("a_1", "DOWNLOADING")
            // One slot: the second episode waits in the queue while the first is held.
            repo.downloadManager.enqueueDownload(a, ep("a", 2), "720p", "$base/ep2.mp4")
            // With one slot and the first request still blocked, the second download must stay
            // QUEUED.
            awaitStatus("a_2", "QUEUED")
            release.countDown()
            val done = awaitStatus("a_1", "COMPLETED")
            assertTrue(File(done.filePath).readBytes().contentEquals(video))
            // localFileFor must return the same path that the completed row holds.
            assertEquals(done.filePath, repo.downloadManager.localFileFor("a", 1))
            awaitStatus("a_2", "COMPLETED")
            assertTrue(repo.notifications.first().any { it.title == "Download complete" })

            repo.deleteDownload("a_1")
            assertNull(repo.downloadDao.getDownloadById("a_1"))
            assertFalse(File(done.filePath).exists())

            // Watching episode 2 to the end deletes its download when auto-delete is on.
            repo.settingsManager.update { it.copy(downloadAutoDeleteWatched = true) }
            // Completing the episode with auto-delete on removes the download row and posts a
            // notification naming the title and episode.
            repo.saveWatchProgress(a, ep("a", 2), 1440L, 1440L, "sub", isCompleted = true)
            assertNull(repo.downloadDao.getDownloadById("a_2"))
            assertTrue(repo.notifications.first().any { it.message == "Title a episode 2 was watched, so its download was removed" })

            // A failed download keeps its reason and is retried from the stream address it kept.
            repo.downloadManager.enqueueDownload(a, ep("a", 3), "720p", "$base/ep3.mp4")
            // The failure reason is stored in the fileSize column.
            assertEquals("HTTP 404 fetching stream", awaitStatus("a_3", "FAILED").fileSize)
            brokenPath.set(false)
            // No URL is passed to retryDownload, so the stored row must still hold the original
            // stream address.
            repo.retryDownload(repo.downloadDao.getDownloadById("a_3")!!, a)
            awaitStatus("a_3", "COMPLETED")

            // A transfer that breaks off leaves no partial file behind.
            repo.downloadManager.enqueueDownload(a, ep("a", 4), "720p", "$base/ep4.mp4")
            awaitStatus("a_4", "FAILED")
            // Files for episode 4 are searched for by the "Ep4" marker in the download folder, and
            // none may remain.
            assertEquals(listOf<String>(), File(done.filePath).parentFile!!.list()!!.filter { "Ep4" in it })
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun addDownloadResolvesHlsStreamWithSubtitle() = runBlocking<Unit> {
        val hosts = StreamHostsStub().start()
        try {
            // Built after start(): the resolvers read the host settings when they are made.
            val repo = AnimeRepository(ApplicationProvider.getApplicationContext())
            val wanderer = anime("1001").copy(malId = "5001", title = "Stardust Wanderer", englishTitle = "Stardust Wanderer",
                romajiTitle = "Hoshikuzu no Tabibito", year = 2023)
            // addDownload resolves the stream on its own, and started is true once a source is
            // found.
            assertTrue(repo.addDownload(wanderer, ep("1001", 3)).started)
            val done = awaitStatus("1001_3", "COMPLETED")
            // The HLS source is saved as a single .ts file named with the episode number.
            assertTrue(done.filePath.endsWith("_Ep3.ts") && File(done.filePath).length() > 0)
            // The subtitle sidecar is written after the row is marked completed.
            assertTrue(File(await { repo.downloadManager.localSubtitleFor("1001", 3) }).readText().startsWith("WEBVTT"))
            // No host serves episode 13, so addDownload reports that it did not start, with an
            // error naming the episode.
            val missing = repo.addDownload(wanderer, ep("1001", 13))
            assertFalse(missing.started)
            assertTrue(missing.error!!.contains("episode 13"))
            // The episode no host has still shows on the Download tab, as failed with its reason.
            val failed = await { repo.downloadDao.getDownloadById("1001_13")?.takeIf { it.fileSize != "0 MB" } }
            assertEquals("FAILED" to "No stream URL available for this episode", failed.status to failed.fileSize)
        } finally {
            hosts.stop()
        }
    }
}
