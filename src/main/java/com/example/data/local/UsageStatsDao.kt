/*
 * Declares the Room queries for two separate stats tables: daily usage, looked up by dateKey, and
 * per-anime watch stats, looked up by animeId. Each table has a Flow for observers, a one-shot
 * list with the same ordering, a single-row lookup, replace-on-conflict upserts and a clear-all.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.AnimeWatchStats
import com.example.data.model.DailyUsageStats
import kotlinx.coroutines.flow.Flow

@Dao
interface UsageStatsDao {

    // ---- Daily Usage ----

    @Query("SELECT * FROM daily_usage_stats ORDER BY dateKey DESC")
    fun observeAllDailyUsage(): Flow<List<DailyUsageStats>>

    /**
     * LIMIT 1 with a nullable return gives null when no row has that dateKey.
     */
    @Query("SELECT * FROM daily_usage_stats WHERE dateKey = :dateKey LIMIT 1")
    suspend fun getDailyUsageByDate(dateKey: String): DailyUsageStats?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDailyUsage(item: DailyUsageStats)

    /**
     * REPLACE makes these write-or-overwrite: a row that clashes on its key is swapped for the new
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllDailyUsage(items: List<DailyUsageStats>)

    /**
     * Same query as observeAllDailyUsage but read once; dateKey is a String, so ordering follows
     * text comparison.
     */
    @Query("SELECT * FROM daily_usage_stats ORDER BY dateKey DESC")
    suspend fun getAllDailyUsageOnce(): List<DailyUsageStats>

    @Query("DELETE FROM daily_usage_stats")
    suspend fun clearDailyUsage()

    // ---- Anime Watch Stats ----

    @Query("SELECT * FROM anime_watch_stats ORDER BY totalWatchTimeMs DESC")
    fun observeAllAnimeWatchStats(): Flow<List<AnimeWatchStats>>

    @Query("SELECT * FROM anime_watch_stats WHERE animeId = :animeId LIMIT 1")
    suspend fun getAnimeWatchStatsById(animeId: String): AnimeWatchStats?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAnimeWatchStats(item: AnimeWatchStats)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllAnimeWatchStats(items: List<AnimeWatchStats>)

    /**
     * Highest total watch time comes first, matching observeAllAnimeWatchStats.
     */
    @Query("SELECT * FROM anime_watch_stats ORDER BY totalWatchTimeMs DESC")
    suspend fun getAllAnimeWatchStatsOnce(): List<AnimeWatchStats>

    @Query("DELETE FROM anime_watch_stats")
    suspend fun clearAnimeWatchStats()
}
