/*
 * Declares Room access to watch_progress rows, where several rows can share one animeId. Reads
 * order by lastUpdated so the newest comes first. Writes replace a row on a key clash, and deletes
 * work by id, by anime or across the whole table.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.WatchProgress
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchProgressDao {
    @Query("SELECT * FROM watch_progress ORDER BY lastUpdated DESC")
    fun getAllProgress(): Flow<List<WatchProgress>>

    /**
     * Emits null while the anime has no rows, and emits again when the table changes.
     */
    @Query("SELECT * FROM watch_progress WHERE animeId = :animeId ORDER BY lastUpdated DESC LIMIT 1")
    fun observeLatestProgressForAnime(animeId: String): Flow<WatchProgress?>

    @Query("SELECT * FROM watch_progress WHERE animeId = :animeId ORDER BY lastUpdated DESC LIMIT 1")
    suspend fun getLatestProgressForAnime(animeId: String): WatchProgress?

    @Query("SELECT * FROM watch_progress WHERE id = :id")
    suspend fun getProgressById(id: String): WatchProgress?

    @Query("SELECT * FROM watch_progress WHERE lastPositionMs > 0 AND isCompleted = 0 ORDER BY lastUpdated DESC")
    fun getContinueWatching(): Flow<List<WatchProgress>>

    /**
     * Keeps only started, unfinished rows, then returns one row per animeId, with the most
     * recently updated anime first.
     */
    @Query("SELECT * FROM watch_progress WHERE lastPositionMs > 0 AND isCompleted = 0 GROUP BY animeId ORDER BY MAX(lastUpdated) DESC")
    fun getLatestProgressPerAnime(): Flow<List<WatchProgress>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: WatchProgress)
    
    /**
     * Removes one row; deleteProgressByAnimeId removes every row of an anime.
     */
    @Query("DELETE FROM watch_progress WHERE id = :id")
    suspend fun deleteProgress(id: String)

    @Query("DELETE FROM watch_progress WHERE animeId = :animeId")
    suspend fun deleteProgressByAnimeId(animeId: String)

    @Query("DELETE FROM watch_progress")
    suspend fun clearAllHistory()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(progressList: List<WatchProgress>)
}
