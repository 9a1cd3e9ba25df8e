/*
 * Room DAO for the anime and episodes tables. List and single-row reads come as Flows that emit
 * again when the table changes, and each has a suspend "Once" or "Sync" twin for one-off reads
 * inside coroutines. Inserts use REPLACE, so writing an anime or episode with an existing id
 * overwrites that row. Targeted UPDATE queries change single flag columns without loading the
 * entity. Episode rows are tied to their anime only through animeId, so removing an anime does not
 * remove its episodes here.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.data.model.Anime
import com.example.data.model.Episode

import kotlinx.coroutines.flow.Flow

@Dao
interface AnimeDao {

    // Anime queries (database-backed)
    @Query("SELECT * FROM anime ORDER BY year DESC, title ASC")
    fun getAllAnime(): Flow<List<Anime>>

    /**
     * Gives a Flow that emits null while no row has this id and emits again whenever the anime
     * table changes.
     */
    @Query("SELECT * FROM anime WHERE id = :id LIMIT 1")
    fun getAnimeById(id: String): Flow<Anime?>

    /**
     * Same query as getAnimeById, but runs once and suspends, for callers that need a snapshot and
     * not a stream.
     */
    @Query("SELECT * FROM anime WHERE id = :id LIMIT 1")
    suspend fun getAnimeByIdOnce(id: String): Anime?

    @Query("SELECT * FROM anime WHERE scheduleDay = :day ORDER BY scheduleTime ASC")
    fun getAnimeByScheduleDay(day: String): Flow<List<Anime>>

    /**
     * Booleans are stored as 1/0 integers, so the filter compares against 1.
     */
    @Query("SELECT * FROM anime WHERE isFavorite = 1 ORDER BY title ASC")
    fun getFavorites(): Flow<List<Anime>>

    @Query("SELECT * FROM anime WHERE watchStatus = :status ORDER BY title ASC")
    fun getAnimeByWatchStatus(status: String): Flow<List<Anime>>

    /**
     * Newest first by lastUpdated, which updateWatchStatusFull stamps on every full status change.
     */
    @Query("SELECT * FROM anime WHERE isInWatchlist = 1 ORDER BY lastUpdated DESC")
    fun getWatchlist(): Flow<List<Anime>>

    @Query("SELECT * FROM anime WHERE isCompleted = 1 ORDER BY lastUpdated DESC")
    fun getCompleted(): Flow<List<Anime>>

    /**
     * malId is matched as text, so callers must pass it in the same string form it was stored in.
     */
    @Query("SELECT * FROM anime WHERE malId = :malId LIMIT 1")
    suspend fun getAnimeByMalIdOnce(malId: String): Anime?

    @Query("SELECT * FROM anime WHERE title LIKE '%' || :query || '%' OR englishTitle LIKE '%' || :query || '%' OR romajiTitle LIKE '%' || :query || '%'")
    fun searchAnime(query: String): Flow<List<Anime>>

    /**
     * Counts every anime row, flagged or not, so zero means the table is empty.
     */
    @Query("SELECT COUNT(*) FROM anime")
    suspend fun getAnimeCount(): Int

    /**
     * REPLACE means an anime already stored under the same id is overwritten with the whole new
     * row, flags included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(animeList: List<Anime>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(anime: Anime)

    /**
     * Matches on id and overwrites all columns, so the entity must carry current flag values or
     * they are reset; a missing id changes nothing.
     */
    @androidx.room.Update
    suspend fun update(anime: Anime)

    @Query("UPDATE anime SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun updateFavorite(id: String, isFavorite: Boolean)

    @Query("UPDATE anime SET watchStatus = :status WHERE id = :id")
    suspend fun updateWatchStatus(id: String, status: String)

    @Query("UPDATE anime SET isInWatchlist = :inWatchlist WHERE id = :id")
    suspend fun updateWatchlist(id: String, inWatchlist: Boolean)

    @Query("UPDATE anime SET isCompleted = :completed WHERE id = :id")
    suspend fun updateCompleted(id: String, completed: Boolean)

    /**
     * With the defaults, the anime also lands in the watchlist and lastUpdated becomes the call
     * time in epoch milliseconds.
     */
    @Query("UPDATE anime SET watchStatus = :status, isCompleted = :isCompleted, isInWatchlist = :inWatchlist, lastUpdated = :updatedAt WHERE id = :id")
    suspend fun updateWatchStatusFull(id: String, status: String, isCompleted: Boolean, inWatchlist: Boolean = true, updatedAt: Long = System.currentTimeMillis())

    /**
     * Deletes every anime row that is not a favourite, not in the watchlist and not completed;
     * flagged rows stay.
     */
    @Query("DELETE FROM anime WHERE isFavorite = 0 AND isInWatchlist = 0 AND isCompleted = 0")
    suspend fun clearWatchlist()

    // Episode queries
    @Query("SELECT * FROM episodes WHERE animeId = :animeId ORDER BY number ASC")
    fun getEpisodesForAnime(animeId: String): Flow<List<Episode>>

    /**
     * Suspend twin of getEpisodesForAnime that returns one ordered list instead of a stream.
     */
    @Query("SELECT * FROM episodes WHERE animeId = :animeId ORDER BY number ASC")
    suspend fun getEpisodesForAnimeSync(animeId: String): List<Episode>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpisodes(episodes: List<Episode>)

    /**
     * Removes all episodes for the anime, for example before a full re-insert of its list.
     */
    @Query("DELETE FROM episodes WHERE animeId = :animeId")
    suspend fun deleteEpisodesForAnime(animeId: String)

    /**
     * Trims the list to a new episode count: with maxEpisode = 12, episodes 13 and up are deleted
     * and 1–12 stay.
     */
    @Query("DELETE FROM episodes WHERE animeId = :animeId AND number > :maxEpisode")
    suspend fun deleteEpisodesAboveNumber(animeId: String, maxEpisode: Int)
}
