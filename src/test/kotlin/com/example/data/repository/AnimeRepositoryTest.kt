package com.example.data.repository

import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.model.UsageStatsRange
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's jobs through the real AnimeRepository on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class AnimeRepositoryTest {
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())

    private fun anime(id: String, eps: Int = 3) = Anime(
        id = id, malId = "m$id", title = "Title $id", coverImage = "cover$id", bannerImage = "",
        synopsis = "", status = "FINISHED", totalEpisodes = eps, genres = "Action, Drama"
    )

    private fun ep(animeId: String, n: Int) = Episode("${animeId}_$n", animeId, n, "Episode $n", "")

    private suspend fun ids(flow: kotlinx.coroutines.flow.Flow<List<Anime>>) = flow.first().map { it.id }

    @Test
    fun libraryFlags() = runTest {
        // Not stored yet: My List inserts the row and its placeholder episodes.
        repo.toggleWatchlist("a", true, anime("a", eps = 4))
        assertEquals(listOf(1, 2, 3, 4), repo.getEpisodes("a").first().map { it.number })
        repo.toggleFavorite("a", true)
        repo.updateWatchStatus("a", "on hold")
        assertEquals(listOf("a"), ids(repo.favorites))
        assertEquals("ON_HOLD", repo.getAnimeById("a").first()!!.watchStatus)
        repo.updateWatchStatus("a", "COMPLETED")
        assertEquals(listOf("a"), ids(repo.completed))
        repo.markCompleted("a", false)
        repo.toggleWatchlist("a", false, anime("a"))
        assertEquals(emptyList<String>(), ids(repo.completed) + ids(repo.watchlist))
    }

    @Test
    fun freshStartWipeKeepsListedAndReferencedRows() = runTest {
        repo.animeDao.insertAll(listOf(anime("cached"), anime("watched")))
        repo.ensureEpisodesGenerated(anime("cached"))
        repo.toggleWatchlist("listed", true, anime("listed"))
        repo.saveWatchProgress(anime("watched"), ep("watched", 1), 60L, 1440L, "sub", isCompleted = false)
        repo.freshStartWipe()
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
        repo.saveWatchProgress(a, null, 10L, 1440L, "sub", isCompleted = false)
        repo.settingsManager.updateIncognitoMode(true)
        repo.saveWatchProgress(a, ep("a", 3), 10L, 1440L, "sub", isCompleted = false)
        assertNull(repo.getProgressForEpisode("a", 3))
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
        assertEquals(listOf(45L, 120L, 1L, 1L), listOf(s.totalAppTimeSec, s.totalWatchTimeSec, s.episodesCompleted.toLong(), s.sessionsCount.toLong()))
        assertEquals(1, s.currentStreakDays)
        assertEquals(listOf("a" to 1), s.topAnime.map { it.animeId to it.episodesWatchedCount })
        assertEquals(listOf("Action", "Drama"), s.topGenres.map { it.genre })
        assertEquals("Today", s.chartDays.last().shortLabel)
        // Incognito records no watch time.
        repo.settingsManager.updateIncognitoMode(true)
        repo.recordWatchTime(a, 500L)
        assertEquals(120L, repo.usageSummary(UsageStatsRange.ALL_TIME).first().totalWatchTimeSec)
    }

    @Test
    fun notificationRecords() = runTest {
        repo.addNotification(title = "Reminder", message = "Episode 2 airs", animeId = "42", coverImage = "c")
        repo.addNotification(title = "Other", message = "m")
        val all = repo.notifications.first()
        val reminder = all.single { it.title == "Reminder" }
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
        val json = repo.exportBackupJson()

        repo.toggleFavorite("a", false)
        repo.toggleWatchlist("b", true, anime("b"))
        assertEquals("Successfully processed 1 records (Merged: 1)", repo.importBackupJson(json, "MERGE"))
        assertEquals(listOf("a"), ids(repo.favorites))
        assertEquals(listOf("a", "b"), ids(repo.watchlist))

        repo.importBackupJson(json, "REPLACE")
        assertEquals(listOf("a"), ids(repo.watchlist))

        // Into an empty database: rows, episodes, progress and usage come back.
        repo.resetAllData()
        repo.importBackupJson(json, "REPLACE")
        assertEquals(listOf("a"), ids(repo.favorites))
        assertEquals(3, repo.getEpisodes("a").first().size)
        assertEquals(600L, repo.getProgressForEpisode("a", 1)!!.currentTimeSec)
        assertEquals(30L, repo.usageSummary(UsageStatsRange.TODAY).first().totalAppTimeSec)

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
        assertTrue(sm.importJson(json))
        assertEquals("Crimson", repo.settings.value.themeAccent)
        assertFalse(sm.importJson("garbage"))
        assertEquals("Crimson", sm.getSettings().themeAccent)
    }

    @Test
    fun clearHistoryUsageAndResetAll() = runTest {
        repo.toggleWatchlist("a", true, anime("a"))
        repo.saveWatchProgress(anime("a"), ep("a", 1), 600L, 1440L, "sub", isCompleted = false)
        repo.recordAppUsage(30L, isNewSession = true)
        repo.settingsManager.updateAmoledMode(true)

        repo.clearHistory()
        assertNull(repo.getProgressForEpisode("a", 1))
        repo.clearUsageStats()
        assertEquals(0, repo.usageSummary(UsageStatsRange.ALL_TIME).first().activeDays)
        assertEquals(listOf("a"), ids(repo.watchlist))

        repo.addNotification(title = "t", message = "m")
        repo.resetAllData()
        assertTrue(repo.allAnime.first().isEmpty() && repo.notifications.first().isEmpty())
        assertFalse(repo.settings.value.amoledMode)
    }
}
