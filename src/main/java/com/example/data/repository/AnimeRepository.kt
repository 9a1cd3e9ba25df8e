/*
 * The one class every screen talks to. It owns the Room DAOs, the settings manager and the
 * download manager, exposes the library, downloads, notifications, progress and usage tables as
 * Flows, and runs every write the screens make: library flags and watch status, watch progress,
 * usage counters, in-app notifications, backup export/import, watchlist import and the resets.
 * The longer bodies live beside it (importBackupJsonBody, importWatchlistBody,
 * updateWatchStatusBody, addNotificationRecord, ensureEpisodesGenerated). Episode, progress and
 * download rows share one id scheme: "<animeId>_<episodeNumber>".
 */
package com.example.data.repository

import android.content.Context
import androidx.room.execSQL
import androidx.room.useWriterConnection
import com.example.data.download.AnimeDownloadManager
import com.example.data.local.AppDatabase
import com.example.data.local.SettingsManager
import com.example.data.network.AniListService
import com.example.data.network.AnimeThemesService
import com.example.data.network.MalSyncService
import com.example.data.model.AiringScheduleItem
import com.example.data.model.Anime
import com.example.data.model.AnimeRelation
import com.example.data.model.AnimeTheme
import com.example.data.model.CharacterVa
import com.example.data.model.MalReview
import com.example.data.model.AnimeWatchStats
import com.example.data.model.AppNotification
import com.example.data.model.AppSettings
import com.example.data.model.BackupData
import com.example.data.model.DailyUsageStats
import com.example.data.model.DownloadItem
import com.example.data.model.Episode
import com.example.data.model.UsageStatsCalculator
import com.example.data.model.UsageStatsRange
import com.example.data.model.UsageStatsSummary
import com.example.data.model.WatchProgress
import com.example.data.resolver.StreamResolverRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AnimeRepository(context: Context) {
    private val appContext = context.applicationContext
    internal val database = AppDatabase.getInstance(appContext)

    val animeDao = database.animeDao()
    val watchProgressDao = database.watchProgressDao()
    val downloadDao = database.downloadDao()
    val notificationDao = database.notificationDao()
    val usageStatsDao = database.usageStatsDao()
    val settingsManager = SettingsManager(appContext)
    val aniListService = AniListService()
    val malSyncService = MalSyncService()
    private val animeThemesService = AnimeThemesService()
    val downloadManager = AnimeDownloadManager(appContext, database, settingsManager)
    private val streamResolvers = StreamResolverRegistry()

    /** Guards every read-modify-write of the two usage tables. */
    internal val usageStatsMutex = Mutex()

    // ---------------- Observable state ----------------

    val settings: StateFlow<AppSettings> = settingsManager.settingsFlow
    val allAnime: Flow<List<Anime>> = animeDao.getAllAnime()
    val allDownloads: Flow<List<DownloadItem>> = downloadDao.getAllDownloads()
    val favorites: Flow<List<Anime>> = animeDao.getFavorites()
    val watchlist: Flow<List<Anime>> = animeDao.getWatchlist()
    val completed: Flow<List<Anime>> = animeDao.getCompleted()
    /** In-app notifications, newest first. */
    val notifications: Flow<List<AppNotification>> = notificationDao.getAllNotifications()
    /** One unfinished progress row per anime, the most recently watched anime first. */
    val continueWatching: Flow<List<WatchProgress>> = watchProgressDao.getLatestProgressPerAnime()

    @JvmName("allAnimeFlow")
    fun getAllAnime(): Flow<List<Anime>> = allAnime
    fun getAnimeByScheduleDay(day: String): Flow<List<Anime>> = animeDao.getAnimeByScheduleDay(day)
    fun getAnimeById(id: String): Flow<Anime?> = animeDao.getAnimeById(id)
    fun getEpisodes(animeId: String): Flow<List<Episode>> = animeDao.getEpisodesForAnime(animeId)

    /** Usage totals, streaks, chart and top lists for [range], recomputed on every table change. */
    fun usageSummary(range: UsageStatsRange): Flow<UsageStatsSummary> =
        combine(usageStatsDao.observeAllDailyUsage(), usageStatsDao.observeAllAnimeWatchStats()) { daily, anime ->
            UsageStatsCalculator.computeSummary(daily, anime, range)
        }

    // ---------------- Catalogue (network) ----------------

    /**
     * Fetches the trending, popular and top rated lists and stores them, keeping the library flags
     * and watch status of rows already stored, then fills in their episode rows.
     */
    suspend fun ensureCatalogPopulated() {
        val fetched = (aniListService.getTrendingAnime() + aniListService.getPopularAnime() + aniListService.getTopRatedAnime())
            .distinctBy { it.id }
        storeKeepingLibraryFlags(fetched).forEach { ensureEpisodesGenerated(it) }
    }

    /** Online search; [adultMode] is one of "SFW Only", "Include 18+" and "18+ Only". */
    suspend fun searchAnimeOnline(
        query: String, genre: String, format: String, status: String, season: String, sort: String, adultMode: String,
    ): List<Anime> {
        val isAdult = when (adultMode) {
            "18+ Only" -> true
            "Include 18+" -> null
            else -> false
        }
        return aniListService.searchAnimeFiltered(query, format, status, season, null, sort, genre, isAdult)
    }

    suspend fun getAiringSchedule(startSec: Long, endSec: Long): List<AiringScheduleItem> =
        aniListService.getAiringSchedule(startSec, endSec)

    /**
     * Fetches one title with its relations, stores it (library flags kept) with its episode rows, and
     * returns the relations; an unknown title leaves the database as it was.
     */
    suspend fun refreshAnimeDetails(animeId: String): List<AnimeRelation> {
        val (anime, relations) = aniListService.getAnimeDetailsWithRelations(animeId)
        if (anime != null) storeKeepingLibraryFlags(listOf(anime)).forEach { ensureEpisodesGenerated(it) }
        return relations
    }

    suspend fun getAnimeCharacters(animeId: String): List<CharacterVa> = aniListService.getAnimeCharacters(animeId)

    suspend fun getAnimeThemes(anime: Anime): List<AnimeTheme> = animeThemesService.getAnimeThemes(anime.id, anime.title)

    /** Reviews from the reviews API, with the catalogue's own reviews as the fallback. */
    suspend fun getReviews(anime: Anime): List<MalReview> = fetchMalReviews(anime.malId, this, anime.id)

    private suspend fun storeKeepingLibraryFlags(fetched: List<Anime>): List<Anime> {
        val rows = fetched.map { anime ->
            val stored = animeDao.getAnimeByIdOnce(anime.id) ?: return@map anime
            anime.copy(
                isFavorite = stored.isFavorite,
                isInWatchlist = stored.isInWatchlist,
                isCompleted = stored.isCompleted,
                watchStatus = stored.watchStatus,
            )
        }
        animeDao.insertAll(rows)
        return rows
    }

    // ---------------- Library ----------------

    suspend fun toggleFavorite(id: String, isFavorite: Boolean) = animeDao.updateFavorite(id, isFavorite)

    /**
     * An anime not stored yet (an online search or schedule result) is inserted with the flag and
     * gets its episode rows; a stored one only has the flag changed.
     */
    suspend fun toggleWatchlist(id: String, inWatchlist: Boolean, anime: Anime) {
        if (animeDao.getAnimeByIdOnce(id) == null) {
            val row = anime.copy(isInWatchlist = inWatchlist, lastUpdated = System.currentTimeMillis())
            animeDao.insert(row)
            ensureEpisodesGenerated(row)
        } else {
            animeDao.updateWatchlist(id, inWatchlist)
        }
    }

    suspend fun updateWatchStatus(id: String, status: String) = updateWatchStatusBody(status, id)

    suspend fun markCompleted(id: String, completed: Boolean) = animeDao.updateCompleted(id, completed)

    internal suspend fun ensureEpisodesGenerated(anime: Anime) = ensureEpisodesGenerated(anime, this)

    suspend fun importWatchlist(animeList: List<Anime>, eraseExisting: Boolean = false): Int =
        importWatchlistBody(eraseExisting, animeList)

    /**
     * Launch-time wipe of the cached catalogue: anime rows that are in no list and that no
     * progress or download refers to, and the episodes left without an anime.
     */
    suspend fun freshStartWipe() {
        database.useWriterConnection { connection ->
            connection.execSQL(
                "DELETE FROM anime WHERE isFavorite = 0 AND isInWatchlist = 0 AND isCompleted = 0 " +
                    "AND id NOT IN (SELECT animeId FROM watch_progress) AND id NOT IN (SELECT animeId FROM downloads)"
            )
            connection.execSQL("DELETE FROM episodes WHERE animeId NOT IN (SELECT id FROM anime)")
        }
    }

    // ---------------- Watch progress ----------------

    /**
     * Saves where [episode] stopped; nothing is written in incognito mode or without an episode.
     * The first time an episode is completed it counts towards today's and the anime's usage
     * stats, adds the anime to My List and deletes its download when the settings ask for it.
     */
    suspend fun saveWatchProgress(
        anime: Anime,
        episode: Episode?,
        currentTimeSec: Long,
        durationSec: Long,
        language: String,
        isCompleted: Boolean
    ) {
        val settings = settingsManager.settings
        if (settings.incognitoMode || episode == null) return
        val id = "${anime.id}_${episode.number}"
        val wasCompleted = watchProgressDao.getProgressById(id)?.completed == true
        watchProgressDao.saveProgress(
            WatchProgress(
                id = id,
                animeId = anime.id,
                episodeNumber = episode.number,
                episodeTitle = episode.title,
                animeTitle = anime.title,
                coverImage = anime.coverImage,
                currentTimeSec = currentTimeSec,
                durationSec = durationSec,
                language = language,
                completed = isCompleted
            )
        )
        if (!isCompleted || wasCompleted) return
        usageStatsMutex.withLock {
            updateToday { it.copy(episodesCompleted = it.episodesCompleted + 1) }
            updateAnimeStats(anime) { it.copy(episodesWatchedCount = it.episodesWatchedCount + 1) }
        }
        if (settings.autoAddToMyListOnWatch) toggleWatchlist(anime.id, true, anime)
        if (settings.downloadAutoDeleteWatched && downloadManager.deleteByEpisode(anime.id, episode.number) &&
            settings.warnBeforeAutoDeletingWatched
        ) {
            addNotification(
                "Download removed",
                "${anime.title} episode ${episode.number} was watched, so its download was removed",
                anime.id, anime.title, anime.coverImage, episode.number, tag = "DOWNLOAD"
            )
        }
    }

    suspend fun getProgressForEpisode(animeId: String, episodeNumber: Int): WatchProgress? =
        watchProgressDao.getProgressById("${animeId}_$episodeNumber")

    suspend fun deleteProgressByAnime(animeId: String) = watchProgressDao.deleteProgressByAnimeId(animeId)

    suspend fun clearHistory() = watchProgressDao.clearAllHistory()

    // ---------------- Usage stats ----------------

    /** Adds foreground seconds to today's row, and one session when [isNewSession]. */
    suspend fun recordAppUsage(seconds: Long, isNewSession: Boolean) = usageStatsMutex.withLock {
        updateToday {
            it.copy(appTimeSec = it.appTimeSec + seconds, sessionsCount = it.sessionsCount + if (isNewSession) 1 else 0)
        }
    }

    /** Adds played seconds to today's row and to the anime's totals; skipped in incognito mode. */
    suspend fun recordWatchTime(anime: Anime, seconds: Long) {
        if (settingsManager.settings.incognitoMode) return
        usageStatsMutex.withLock {
            updateToday { it.copy(watchTimeSec = it.watchTimeSec + seconds) }
            updateAnimeStats(anime) { it.copy(watchTimeSec = it.watchTimeSec + seconds) }
        }
    }

    suspend fun clearUsageStats() = usageStatsMutex.withLock {
        usageStatsDao.clearDailyUsage()
        usageStatsDao.clearAnimeWatchStats()
    }

    /** Call with [usageStatsMutex] held. */
    private suspend fun updateToday(transform: (DailyUsageStats) -> DailyUsageStats) {
        val today = UsageStatsCalculator.localDateKey()
        val row = usageStatsDao.getDailyUsageByDate(today) ?: DailyUsageStats(dateKey = today)
        usageStatsDao.upsertDailyUsage(transform(row).copy(updatedAt = System.currentTimeMillis()))
    }

    /** Call with [usageStatsMutex] held. Title, cover and genres follow the latest [anime]. */
    private suspend fun updateAnimeStats(anime: Anime, transform: (AnimeWatchStats) -> AnimeWatchStats) {
        val row = usageStatsDao.getAnimeWatchStatsById(anime.id) ?: AnimeWatchStats(animeId = anime.id)
        usageStatsDao.upsertAnimeWatchStats(
            transform(row).copy(
                animeTitle = anime.title,
                coverImage = anime.coverImage,
                genres = anime.genres,
                lastWatchedAt = System.currentTimeMillis()
            )
        )
    }

    // ---------------- Notifications ----------------

    suspend fun addNotification(
        title: String,
        message: String,
        animeId: String = "",
        animeTitle: String = "",
        coverImage: String = "",
        episodeNumber: Int? = null,
        tag: String = "AIRING"
    ) = addNotificationRecord(animeId, title, message, coverImage, tag, this, coverImage)

    suspend fun markNotificationRead(id: String) = notificationDao.markRead(id)

    suspend fun deleteNotification(id: String) = notificationDao.deleteNotification(id)

    suspend fun clearNotifications() = notificationDao.clearAll()

    // ---------------- Downloads ----------------

    /**
     * Resolves a stream for [episode] with the playback server and language settings, picks the
     * source for the download quality and queues it; without a source the result carries why.
     */
    suspend fun addDownload(anime: Anime, episode: Episode): DownloadStart {
        val s = settingsManager.settings
        val result = streamResolvers.resolve(anime, episode, s.defaultLanguage, s.defaultServer, s.autoFailover, s.failoverServerCount)
        val source = StreamResolverRegistry.pickForDownload(result.sources, s.downloadQuality)
        // Queued with no address, the manager keeps the episode as a failed row with its reason.
        downloadManager.enqueueDownload(anime, episode, s.downloadQuality, source?.url, source?.headers.orEmpty(), source?.subtitles.orEmpty())
        return if (source != null) DownloadStart(true) else DownloadStart(false, result.failureSummary())
    }

    /** Cancels the download if it runs and removes its file, subtitle sidecar and row. */
    suspend fun deleteDownload(id: String) = downloadManager.deleteDownload(id)

    /** Queues a failed download again from the stream address its row kept. */
    fun retryDownload(item: DownloadItem, anime: Anime) {
        val episode = Episode(
            id = item.id,
            animeId = item.animeId,
            number = item.episodeNumber,
            title = item.episodeTitle,
            thumbnail = item.thumbnail
        )
        downloadManager.enqueueDownload(anime, episode, item.quality, item.streamUrl)
    }

    // ---------------- Settings, backup and reset ----------------

    fun saveSettings(settings: AppSettings) = settingsManager.setAll(settings)

    /**
     * Writes what importBackupJson reads: the settings JSON, the listed anime, every progress
     * row and both usage tables.
     */
    suspend fun exportBackupJson(): String {
        val meta = BackupData()
        val animeState = JSONArray()
        animeDao.getAllAnime().first()
            .filter { it.isFavorite || it.isInWatchlist || it.isCompleted }
            .forEach { a ->
                animeState.put(
                    JSONObject()
                        .put("id", a.id).put("malId", a.malId).put("title", a.title)
                        .put("englishTitle", a.englishTitle).put("romajiTitle", a.romajiTitle)
                        .put("nativeTitle", a.nativeTitle).put("coverImage", a.coverImage)
                        .put("bannerImage", a.bannerImage).put("synopsis", a.synopsis)
                        .put("rating", a.rating).put("year", a.year).put("status", a.status)
                        .put("type", a.type).put("totalEpisodes", a.totalEpisodes)
                        .put("genres", a.genres).put("studio", a.studio)
                        .put("isFavorite", a.isFavorite).put("isInWatchlist", a.isInWatchlist)
                        .put("isCompleted", a.isCompleted).put("watchStatus", a.watchStatus)
                        .put("lastUpdated", a.lastUpdated)
                )
            }
        val progress = JSONArray()
        watchProgressDao.getAllProgress().first().forEach { p ->
            progress.put(
                JSONObject()
                    .put("id", p.id).put("animeId", p.animeId).put("episodeNumber", p.episodeNumber)
                    .put("episodeTitle", p.episodeTitle).put("animeTitle", p.animeTitle)
                    .put("coverImage", p.coverImage).put("currentTimeSec", p.currentTimeSec)
                    .put("durationSec", p.durationSec).put("language", p.language)
                    .put("completed", p.completed).put("lastWatchedAt", p.lastWatchedAt)
            )
        }
        val daily = JSONArray()
        val animeStats = JSONArray()
        usageStatsMutex.withLock {
            usageStatsDao.getAllDailyUsageOnce().forEach { d ->
                daily.put(
                    JSONObject()
                        .put("dateKey", d.dateKey).put("appTimeSec", d.appTimeSec)
                        .put("watchTimeSec", d.watchTimeSec).put("episodesCompleted", d.episodesCompleted)
                        .put("sessionsCount", d.sessionsCount).put("updatedAt", d.updatedAt)
                )
            }
            usageStatsDao.getAllAnimeWatchStatsOnce().forEach { s ->
                animeStats.put(
                    JSONObject()
                        .put("animeId", s.animeId).put("animeTitle", s.animeTitle)
                        .put("coverImage", s.coverImage).put("genres", s.genres)
                        .put("watchTimeSec", s.watchTimeSec).put("episodesWatchedCount", s.episodesWatchedCount)
                        .put("lastWatchedAt", s.lastWatchedAt)
                )
            }
        }
        return JSONObject()
            .put("version", meta.version)
            .put("app", meta.app)
            .put("exportedAt", meta.exportedAt)
            .put("settingsJson", settingsManager.exportJson())
            .put("animeState", animeState)
            .put("watchProgress", progress)
            .put("usageStats", JSONObject().put("dailyUsage", daily).put("animeStats", animeStats))
            .toString(2)
    }

    /** [mode] is "MERGE" or "REPLACE"; returns a message and never throws. */
    suspend fun importBackupJson(json: String, mode: String): String = importBackupJsonBody(json, mode)

    /** Empties every table, deletes the downloaded files and restores the default settings. */
    suspend fun resetAllData() {
        downloadManager.clearAllDownloadFiles()
        usageStatsMutex.withLock {
            withContext(Dispatchers.IO) { database.clearAllTables() }
        }
        settingsManager.resetSettings()
    }

}
