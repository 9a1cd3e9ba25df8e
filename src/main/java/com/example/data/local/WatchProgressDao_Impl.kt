/*
 * Stores and reads watch-progress rows in the watch_progress table of a Room database, mapping
 * each row to and from WatchProgress. All writes go through one shared insert adapter or a plain
 * DELETE statement, and each write runs in a write transaction. Reads come in two kinds:
 * suspending calls that run their query once, and Flows whose query runs again whenever
 * watch_progress changes. Every read maps a row the same way: it finds columns by name, narrows
 * the episode number to Int and treats any nonzero completed value as true. Every prepared
 * statement is closed in a finally block, so a mapping exception still releases it.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.WatchProgress

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WatchProgressDao_Impl(
  __db: RoomDatabase,
) : WatchProgressDao {
  /**
   * The database that every method gets its connections from; it is assigned once in init and
   * never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by saveProgress and insertAll, so single and batch saves use the
   * same SQL text and the same binding order.
   */
  private val __insertAdapterOfWatchProgress: EntityInsertAdapter<WatchProgress>
  init {
    this.__db = __db
    // The anonymous adapter pairs the SQL from createQuery with bind; the adapter runs that SQL
    // once for each entity it is given.
    this.__insertAdapterOfWatchProgress = object : EntityInsertAdapter<WatchProgress>() {
      // OR REPLACE makes a uniqueness conflict delete the old row and insert the new one instead
      // of failing. Saving the same key again therefore overwrites the earlier progress. The
      // eleven placeholders match bind positions 1 to 11 in column-list order.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `watch_progress` (`id`,`animeId`,`episodeNumber`,`episodeTitle`,`animeTitle`,`coverImage`,`currentTimeSec`,`durationSec`,`language`,`completed`,`lastWatchedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Positions are 1-based and must follow the column list in createQuery exactly. Reordering
      // or adding a column means changing both places, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: WatchProgress) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.animeId)
        // The Int is widened to Long because SQLite integers are bound as 64-bit values; the read
        // side narrows it back with toInt.
        statement.bindLong(3, entity.episodeNumber.toLong())
        statement.bindText(4, entity.episodeTitle)
        statement.bindText(5, entity.animeTitle)
        statement.bindText(6, entity.coverImage)
        statement.bindLong(7, entity.currentTimeSec)
        statement.bindLong(8, entity.durationSec)
        statement.bindText(9, entity.language)
        // Booleans are stored as 1 or 0. The completed = 0 filters in getContinueWatching and
        // getLatestProgressPerAnime rely on false being written as exactly 0.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.lastWatchedAt)
      }
    }
  }

  /**
   * Runs as a write (isReadOnly false) inside a transaction (inTransaction true). Invalidation
   * then tells the watch_progress Flows below to query again.
   */
  public override suspend fun saveProgress(progress: WatchProgress): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatchProgress.insert(_connection, progress)
  }

  /**
   * The whole list is inserted in one transaction, so a failure partway rolls back the rows
   * already written in this call. An empty list writes nothing. Duplicate keys within the list
   * resolve by OR REPLACE, so the later element wins.
   */
  public override suspend fun insertAll(progressList: List<WatchProgress>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatchProgress.insert(_connection, progressList)
  }

  /**
   * Emits every row, newest lastWatchedAt first, and emits again after any write to
   * watch_progress. An empty table gives an empty list, never null.
   */
  public override fun getAllProgress(): Flow<List<WatchProgress>> {
    val _sql: String = "SELECT * FROM watch_progress ORDER BY lastWatchedAt DESC"
    // The false argument means the query runs outside a transaction. The table array decides which
    // writes re-run the query, so a new table read here must also be added to the array.
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name on each run, so the column order produced by SELECT * does
        // not matter. A renamed or missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfCurrentTimeSec: Int = getColumnIndexOrThrow(_stmt, "currentTimeSec")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: MutableList<WatchProgress> = mutableListOf()
        // step moves to the next row and returns false once the rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item: WatchProgress
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpEpisodeNumber: Int
          // toInt keeps only the low 32 bits, so values outside Int range would wrap; values
          // written through bind always fit because they started as Int.
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpCurrentTimeSec: Long
          _tmpCurrentTimeSec = _stmt.getLong(_columnIndexOfCurrentTimeSec)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          // Any nonzero value counts as completed; for example, a stored 2 reads as true, while
          // only 0 reads as false.
          _tmpCompleted = _tmp != 0
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          // Arguments are passed by position, so their order must match the WatchProgress
          // constructor's parameter order.
          _item = WatchProgress(_tmpId,_tmpAnimeId,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpAnimeTitle,_tmpCoverImage,_tmpCurrentTimeSec,_tmpDurationSec,_tmpLanguage,_tmpCompleted,_tmpLastWatchedAt)
          _result.add(_item)
        }
        // The list built on this run is the value the Flow emits; each run builds a fresh list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every unfinished row regardless of anime, newest first. An anime with two unfinished
   * episodes therefore appears twice, unlike getLatestProgressPerAnime.
   */
  public override fun getContinueWatching(): Flow<List<WatchProgress>> {
    // The filter compares against the 0 that bind writes for false.
    val _sql: String = "SELECT * FROM watch_progress WHERE completed = 0 ORDER BY lastWatchedAt DESC"
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfCurrentTimeSec: Int = getColumnIndexOrThrow(_stmt, "currentTimeSec")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: MutableList<WatchProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchProgress
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpCurrentTimeSec: Long
          _tmpCurrentTimeSec = _stmt.getLong(_columnIndexOfCurrentTimeSec)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _item = WatchProgress(_tmpId,_tmpAnimeId,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpAnimeTitle,_tmpCoverImage,_tmpCurrentTimeSec,_tmpDurationSec,_tmpLanguage,_tmpCompleted,_tmpLastWatchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Example: anime A has episode 1 unfinished at lastWatchedAt 100 and episode 2 completed at 200.
   * The subquery picks episode 2's id, which fails completed = 0, so A is left out even though
   * episode 1 is unfinished. getContinueWatching would still list episode 1. If two rows of one
   * anime share the newest lastWatchedAt, the query does not fix which one the subquery returns.
   */
  public override fun getLatestProgressPerAnime(): Flow<List<WatchProgress>> {
    // Newest entry of each anime, kept only while that entry is unfinished
    val _sql: String =
        "SELECT * FROM watch_progress WHERE completed = 0 AND id = (SELECT w2.id FROM watch_progress w2 WHERE w2.animeId = watch_progress.animeId ORDER BY w2.lastWatchedAt DESC LIMIT 1) ORDER BY lastWatchedAt DESC"
    // The correlated subquery is evaluated for each outer row on every run, and each write to
    // watch_progress triggers a new run.
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfCurrentTimeSec: Int = getColumnIndexOrThrow(_stmt, "currentTimeSec")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: MutableList<WatchProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchProgress
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpCurrentTimeSec: Long
          _tmpCurrentTimeSec = _stmt.getLong(_columnIndexOfCurrentTimeSec)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _item = WatchProgress(_tmpId,_tmpAnimeId,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpAnimeTitle,_tmpCoverImage,_tmpCurrentTimeSec,_tmpDurationSec,_tmpLanguage,_tmpCompleted,_tmpLastWatchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads run with isReadOnly true and no transaction. The result is the first matching row, or
   * null when none exists.
   */
  public override suspend fun getProgressById(id: String): WatchProgress? {
    val _sql: String = "SELECT * FROM watch_progress WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The single placeholder is at index 1.
      var _argIndex: Int = 1
      try {
        // Binding happens inside try, so the statement is still closed if binding throws.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfCurrentTimeSec: Int = getColumnIndexOrThrow(_stmt, "currentTimeSec")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: WatchProgress?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpCurrentTimeSec: Long
          _tmpCurrentTimeSec = _stmt.getLong(_columnIndexOfCurrentTimeSec)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _result = WatchProgress(_tmpId,_tmpAnimeId,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpAnimeTitle,_tmpCoverImage,_tmpCurrentTimeSec,_tmpDurationSec,_tmpLanguage,_tmpCompleted,_tmpLastWatchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-time lookup of the row with the greatest lastWatchedAt for the anime, or null
   * when the anime has no rows. Unlike getLatestProgressPerAnime, it also returns a completed row.
   */
  public override suspend fun getLatestProgressForAnime(animeId: String): WatchProgress? {
    // On a tie in lastWatchedAt, LIMIT 1 returns one of the tied rows, and the query does not fix
    // which one.
    val _sql: String = "SELECT * FROM watch_progress WHERE animeId = ? ORDER BY lastWatchedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, animeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfCurrentTimeSec: Int = getColumnIndexOrThrow(_stmt, "currentTimeSec")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: WatchProgress?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpCurrentTimeSec: Long
          _tmpCurrentTimeSec = _stmt.getLong(_columnIndexOfCurrentTimeSec)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _result = WatchProgress(_tmpId,_tmpAnimeId,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpAnimeTitle,_tmpCoverImage,_tmpCurrentTimeSec,_tmpDurationSec,_tmpLanguage,_tmpCompleted,_tmpLastWatchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is the Flow form of getLatestProgressForAnime. It runs the same query again after every
   * write to watch_progress, including writes for other anime. It emits null while no row exists
   * for animeId, for example after deleteProgressByAnimeId.
   */
  public override fun observeLatestProgressForAnime(animeId: String): Flow<WatchProgress?> {
    val _sql: String = "SELECT * FROM watch_progress WHERE animeId = ? ORDER BY lastWatchedAt DESC LIMIT 1"
    // The animeId is captured by the lambda and bound again on every run, so each emission uses
    // the same anime.
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Each run prepares a new statement and binds animeId again, because the statement from
        // the previous run has been closed.
        _stmt.bindText(_argIndex, animeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfCurrentTimeSec: Int = getColumnIndexOrThrow(_stmt, "currentTimeSec")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: WatchProgress?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpCurrentTimeSec: Long
          _tmpCurrentTimeSec = _stmt.getLong(_columnIndexOfCurrentTimeSec)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _result = WatchProgress(_tmpId,_tmpAnimeId,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpAnimeTitle,_tmpCoverImage,_tmpCurrentTimeSec,_tmpDurationSec,_tmpLanguage,_tmpCompleted,_tmpLastWatchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction. An id that matches no row is not an error, and the call simply
   * returns. Afterwards the watch_progress Flows run their queries again.
   */
  public override suspend fun deleteProgress(id: String) {
    val _sql: String = "DELETE FROM watch_progress WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE; it produces no rows, so the return value is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every episode row of the anime, completed or not. Afterwards
   * observeLatestProgressForAnime emits null for that anime.
   */
  public override suspend fun deleteProgressByAnimeId(animeId: String) {
    val _sql: String = "DELETE FROM watch_progress WHERE animeId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, animeId)
        // One step executes the whole DELETE, however many rows match.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table in one write transaction. After the query runs again, the list Flows emit
   * empty lists and the single-row Flow emits null.
   */
  public override suspend fun clearAllHistory() {
    val _sql: String = "DELETE FROM watch_progress"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the unfiltered DELETE for every row.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is mapped inline as text or integer, with
     * booleans handled by the 1/0 encoding, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
