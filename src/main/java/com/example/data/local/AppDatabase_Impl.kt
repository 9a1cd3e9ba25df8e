package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _animeDao: Lazy<AnimeDao> = lazy {
    AnimeDao_Impl(this)
  }

  private val _watchProgressDao: Lazy<WatchProgressDao> = lazy {
    WatchProgressDao_Impl(this)
  }

  private val _downloadDao: Lazy<DownloadDao> = lazy {
    DownloadDao_Impl(this)
  }

  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }

  private val _usageStatsDao: Lazy<UsageStatsDao> = lazy {
    UsageStatsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "b4cd1fbd6332ec2a6f929c74123d3d4c", "8f41e92d36b58c819586c95c3592ce8d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `anime` (`id` TEXT NOT NULL, `malId` TEXT NOT NULL, `title` TEXT NOT NULL, `englishTitle` TEXT NOT NULL, `romajiTitle` TEXT NOT NULL, `nativeTitle` TEXT NOT NULL, `coverImage` TEXT NOT NULL, `bannerImage` TEXT NOT NULL, `synopsis` TEXT NOT NULL, `rating` REAL NOT NULL, `ageRating` TEXT NOT NULL, `quality` TEXT NOT NULL, `year` INTEGER NOT NULL, `season` TEXT NOT NULL, `status` TEXT NOT NULL, `type` TEXT NOT NULL, `totalEpisodes` INTEGER NOT NULL, `genres` TEXT NOT NULL, `studio` TEXT NOT NULL, `scheduleDay` TEXT NOT NULL, `scheduleTime` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `isInWatchlist` INTEGER NOT NULL, `isCompleted` INTEGER NOT NULL, `nextAiringEpisode` INTEGER, `nextAiringTimeUntilSec` INTEGER, `nextAiringAtTimestamp` INTEGER, `watchStatus` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`id` TEXT NOT NULL, `animeId` TEXT NOT NULL, `number` INTEGER NOT NULL, `title` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `durationSec` INTEGER NOT NULL, `hasSub` INTEGER NOT NULL, `hasDub` INTEGER NOT NULL, `isOffline` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_progress` (`id` TEXT NOT NULL, `animeId` TEXT NOT NULL, `episodeNumber` INTEGER NOT NULL, `episodeTitle` TEXT NOT NULL, `animeTitle` TEXT NOT NULL, `coverImage` TEXT NOT NULL, `currentTimeSec` INTEGER NOT NULL, `durationSec` INTEGER NOT NULL, `language` TEXT NOT NULL, `completed` INTEGER NOT NULL, `lastWatchedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` TEXT NOT NULL, `animeId` TEXT NOT NULL, `animeTitle` TEXT NOT NULL, `episodeNumber` INTEGER NOT NULL, `episodeTitle` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `quality` TEXT NOT NULL, `fileSize` TEXT NOT NULL, `downloadedAt` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `streamUrl` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `animeThumbnail` TEXT NOT NULL, `tag` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `isUnread` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_usage_stats` (`dateKey` TEXT NOT NULL, `appTimeSec` INTEGER NOT NULL, `watchTimeSec` INTEGER NOT NULL, `episodesCompleted` INTEGER NOT NULL, `sessionsCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`dateKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `anime_watch_stats` (`animeId` TEXT NOT NULL, `animeTitle` TEXT NOT NULL, `coverImage` TEXT NOT NULL, `genres` TEXT NOT NULL, `watchTimeSec` INTEGER NOT NULL, `episodesWatchedCount` INTEGER NOT NULL, `lastWatchedAt` INTEGER NOT NULL, PRIMARY KEY(`animeId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4cd1fbd6332ec2a6f929c74123d3d4c')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `anime`")
        connection.execSQL("DROP TABLE IF EXISTS `episodes`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `downloads`")
        connection.execSQL("DROP TABLE IF EXISTS `notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_usage_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `anime_watch_stats`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAnime: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnime.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("malId", TableInfo.Column("malId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("englishTitle", TableInfo.Column("englishTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("romajiTitle", TableInfo.Column("romajiTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("nativeTitle", TableInfo.Column("nativeTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("coverImage", TableInfo.Column("coverImage", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("bannerImage", TableInfo.Column("bannerImage", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("synopsis", TableInfo.Column("synopsis", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("rating", TableInfo.Column("rating", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("ageRating", TableInfo.Column("ageRating", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("quality", TableInfo.Column("quality", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("year", TableInfo.Column("year", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("season", TableInfo.Column("season", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("totalEpisodes", TableInfo.Column("totalEpisodes", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("studio", TableInfo.Column("studio", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("scheduleDay", TableInfo.Column("scheduleDay", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("scheduleTime", TableInfo.Column("scheduleTime", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("isInWatchlist", TableInfo.Column("isInWatchlist", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("isCompleted", TableInfo.Column("isCompleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("nextAiringEpisode", TableInfo.Column("nextAiringEpisode", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("nextAiringTimeUntilSec", TableInfo.Column("nextAiringTimeUntilSec",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("nextAiringAtTimestamp", TableInfo.Column("nextAiringAtTimestamp",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("watchStatus", TableInfo.Column("watchStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnime.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnime: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnime: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnime: TableInfo = TableInfo("anime", _columnsAnime, _foreignKeysAnime,
            _indicesAnime)
        val _existingAnime: TableInfo = read(connection, "anime")
        if (!_infoAnime.equals(_existingAnime)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |anime(com.example.data.model.Anime).
              | Expected:
              |""".trimMargin() + _infoAnime + """
              |
              | Found:
              |""".trimMargin() + _existingAnime)
        }
        val _columnsEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpisodes.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("animeId", TableInfo.Column("animeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("number", TableInfo.Column("number", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("hasSub", TableInfo.Column("hasSub", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("hasDub", TableInfo.Column("hasDub", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("isOffline", TableInfo.Column("isOffline", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpisodes: TableInfo = TableInfo("episodes", _columnsEpisodes, _foreignKeysEpisodes,
            _indicesEpisodes)
        val _existingEpisodes: TableInfo = read(connection, "episodes")
        if (!_infoEpisodes.equals(_existingEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |episodes(com.example.data.model.Episode).
              | Expected:
              |""".trimMargin() + _infoEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingEpisodes)
        }
        val _columnsWatchProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchProgress.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("animeId", TableInfo.Column("animeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("episodeNumber", TableInfo.Column("episodeNumber", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("episodeTitle", TableInfo.Column("episodeTitle", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("animeTitle", TableInfo.Column("animeTitle", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("coverImage", TableInfo.Column("coverImage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("currentTimeSec", TableInfo.Column("currentTimeSec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("completed", TableInfo.Column("completed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("lastWatchedAt", TableInfo.Column("lastWatchedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWatchProgress: TableInfo = TableInfo("watch_progress", _columnsWatchProgress,
            _foreignKeysWatchProgress, _indicesWatchProgress)
        val _existingWatchProgress: TableInfo = read(connection, "watch_progress")
        if (!_infoWatchProgress.equals(_existingWatchProgress)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |watch_progress(com.example.data.model.WatchProgress).
              | Expected:
              |""".trimMargin() + _infoWatchProgress + """
              |
              | Found:
              |""".trimMargin() + _existingWatchProgress)
        }
        val _columnsDownloads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloads.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("animeId", TableInfo.Column("animeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("animeTitle", TableInfo.Column("animeTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("episodeNumber", TableInfo.Column("episodeNumber", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("episodeTitle", TableInfo.Column("episodeTitle", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("quality", TableInfo.Column("quality", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("fileSize", TableInfo.Column("fileSize", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("downloadedAt", TableInfo.Column("downloadedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloads: TableInfo = TableInfo("downloads", _columnsDownloads,
            _foreignKeysDownloads, _indicesDownloads)
        val _existingDownloads: TableInfo = read(connection, "downloads")
        if (!_infoDownloads.equals(_existingDownloads)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |downloads(com.example.data.model.DownloadItem).
              | Expected:
              |""".trimMargin() + _infoDownloads + """
              |
              | Found:
              |""".trimMargin() + _existingDownloads)
        }
        val _columnsNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotifications.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("animeThumbnail", TableInfo.Column("animeThumbnail", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("isUnread", TableInfo.Column("isUnread", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotifications: TableInfo = TableInfo("notifications", _columnsNotifications,
            _foreignKeysNotifications, _indicesNotifications)
        val _existingNotifications: TableInfo = read(connection, "notifications")
        if (!_infoNotifications.equals(_existingNotifications)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |notifications(com.example.data.model.AppNotification).
              | Expected:
              |""".trimMargin() + _infoNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingNotifications)
        }
        val _columnsDailyUsageStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyUsageStats.put("dateKey", TableInfo.Column("dateKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyUsageStats.put("appTimeSec", TableInfo.Column("appTimeSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyUsageStats.put("watchTimeSec", TableInfo.Column("watchTimeSec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyUsageStats.put("episodesCompleted", TableInfo.Column("episodesCompleted",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyUsageStats.put("sessionsCount", TableInfo.Column("sessionsCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyUsageStats.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailyUsageStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyUsageStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailyUsageStats: TableInfo = TableInfo("daily_usage_stats",
            _columnsDailyUsageStats, _foreignKeysDailyUsageStats, _indicesDailyUsageStats)
        val _existingDailyUsageStats: TableInfo = read(connection, "daily_usage_stats")
        if (!_infoDailyUsageStats.equals(_existingDailyUsageStats)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |daily_usage_stats(com.example.data.model.DailyUsageStats).
              | Expected:
              |""".trimMargin() + _infoDailyUsageStats + """
              |
              | Found:
              |""".trimMargin() + _existingDailyUsageStats)
        }
        val _columnsAnimeWatchStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnimeWatchStats.put("animeId", TableInfo.Column("animeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnimeWatchStats.put("animeTitle", TableInfo.Column("animeTitle", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnimeWatchStats.put("coverImage", TableInfo.Column("coverImage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnimeWatchStats.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnimeWatchStats.put("watchTimeSec", TableInfo.Column("watchTimeSec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnimeWatchStats.put("episodesWatchedCount", TableInfo.Column("episodesWatchedCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnimeWatchStats.put("lastWatchedAt", TableInfo.Column("lastWatchedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnimeWatchStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnimeWatchStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnimeWatchStats: TableInfo = TableInfo("anime_watch_stats",
            _columnsAnimeWatchStats, _foreignKeysAnimeWatchStats, _indicesAnimeWatchStats)
        val _existingAnimeWatchStats: TableInfo = read(connection, "anime_watch_stats")
        if (!_infoAnimeWatchStats.equals(_existingAnimeWatchStats)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |anime_watch_stats(com.example.data.model.AnimeWatchStats).
              | Expected:
              |""".trimMargin() + _infoAnimeWatchStats + """
              |
              | Found:
              |""".trimMargin() + _existingAnimeWatchStats)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "anime", "episodes",
        "watch_progress", "downloads", "notifications", "daily_usage_stats", "anime_watch_stats")
  }

  public override fun clearAllTables() {
    super.performClear(false, "anime", "episodes", "watch_progress", "downloads", "notifications",
        "daily_usage_stats", "anime_watch_stats")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AnimeDao::class, AnimeDao_Impl.requiredConverters)
    _typeConvertersMap.put(WatchProgressDao::class, WatchProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DownloadDao::class, DownloadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UsageStatsDao::class, UsageStatsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun animeDao(): AnimeDao = _animeDao.value

  public override fun watchProgressDao(): WatchProgressDao = _watchProgressDao.value

  public override fun downloadDao(): DownloadDao = _downloadDao.value

  public override fun notificationDao(): NotificationDao = _notificationDao.value

  public override fun usageStatsDao(): UsageStatsDao = _usageStatsDao.value
}
