/*
 * Stores and reads two SQLite tables, daily_usage_stats and anime_watch_stats, through Room's
 * connection helpers on a shared RoomDatabase. Writes go through two insert adapters built once in
 * init. Each adapter pairs an INSERT OR REPLACE statement with a bind function that copies entity
 * fields into positional parameters, so a row that clashes with a uniqueness constraint replaces
 * the stored one. Reads come in three forms per table: a Flow that re-queries when its table
 * changes, a one-shot suspend list, and a single-row lookup that returns null when nothing
 * matches. Every read prepares a statement, resolves column indexes by name, steps rows into
 * entities and closes the statement in finally.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.AnimeWatchStats
import com.example.data.model.DailyUsageStats

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(
    "ArrayInDataClass",
    "CAST_NEVER_SUCCEEDS",
    "RedundantVisibilityModifier",
    "UNCHECKED_CAST",
    "UNNECESSARY_NOT_NULL_ASSERTION",
    "UNREACHABLE_CODE",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL",
)
/**
 * Implements UsageStatsDao over the given database. Every method goes through the same __db, so
 * all of them share its connection pool and its table-invalidation tracking.
 */
public class UsageStatsDao_Impl(
  __db: RoomDatabase,
) : UsageStatsDao {
  /**
   * Passed to performSuspending and createFlow, which obtain connections. Because writes and flows
   * share this one database object, a committed write can wake up the flows that watch its table.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by both daily upsert methods. It holds no per-call state beyond the SQL
   * text and its bind mapping.
   */
  private val __insertAdapterOfDailyUsageStats: EntityInsertAdapter<DailyUsageStats>

  private val __insertAdapterOfAnimeWatchStats: EntityInsertAdapter<AnimeWatchStats>
  init {
    this.__db = __db
    // Parameter positions in bind are 1-based and must follow the column list in createQuery. If a
    // column is added or reordered, both must change together, or values land in the wrong
    // columns.
    this.__insertAdapterOfDailyUsageStats = object : EntityInsertAdapter<DailyUsageStats>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `daily_usage_stats` (`dateKey`,`appTimeSec`,`watchTimeSec`,`episodesCompleted`,`sessionsCount`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyUsageStats) {
        statement.bindText(1, entity.dateKey)
        statement.bindLong(2, entity.appTimeSec)
        statement.bindLong(3, entity.watchTimeSec)
        // Int fields are widened to Long because SQLite integers are bound as 64-bit values. The
        // read side narrows them back with toInt.
        statement.bindLong(4, entity.episodesCompleted.toLong())
        statement.bindLong(5, entity.sessionsCount.toLong())
        statement.bindLong(6, entity.updatedAt)
      }
    }
    this.__insertAdapterOfAnimeWatchStats = object : EntityInsertAdapter<AnimeWatchStats>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `anime_watch_stats` (`animeId`,`animeTitle`,`coverImage`,`genres`,`watchTimeSec`,`episodesWatchedCount`,`lastWatchedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnimeWatchStats) {
        // All four text columns are bound with bindText, which takes a non-null String, so these
        // fields can never be written as SQL NULL.
        statement.bindText(1, entity.animeId)
        statement.bindText(2, entity.animeTitle)
        statement.bindText(3, entity.coverImage)
        statement.bindText(4, entity.genres)
        statement.bindLong(5, entity.watchTimeSec)
        statement.bindLong(6, entity.episodesWatchedCount.toLong())
        statement.bindLong(7, entity.lastWatchedAt)
      }
    }
  }

  /**
   * The flags are isReadOnly = false and inTransaction = true, so the write runs on a writer
   * connection inside a transaction, and flows on daily_usage_stats are notified once it commits.
   */
  public override suspend fun upsertDailyUsage(item: DailyUsageStats): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailyUsageStats.insert(_connection, item)
  }

  /**
   * The whole list is inserted in one transaction, so an exception part-way rolls back every row
   * of the batch. An empty list writes nothing. If two items clash on the same unique key, the
   * later one in the list wins.
   */
  public override suspend fun upsertAllDailyUsage(items: List<DailyUsageStats>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailyUsageStats.insert(_connection, items)
  }

  public override suspend fun upsertAnimeWatchStats(item: AnimeWatchStats): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnimeWatchStats.insert(_connection, item)
  }

  /**
   * Batch counterpart of upsertAnimeWatchStats, with the same single-transaction all-or-nothing
   * behaviour.
   */
  public override suspend fun upsertAllAnimeWatchStats(items: List<AnimeWatchStats>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnimeWatchStats.insert(_connection, items)
  }

  /**
   * createFlow runs the block once when collection starts, and again each time daily_usage_stats
   * is invalidated by a committed write or clear. Each run emits a fresh list. The false flag
   * means the query does not run inside a transaction.
   */
  public override fun observeAllDailyUsage(): Flow<List<DailyUsageStats>> {
    // dateKey is text, so DESC sorts by text comparison rather than by number. For example, "9"
    // comes before "10", because "9" is greater than "1".
    val _sql: String = "SELECT * FROM daily_usage_stats ORDER BY dateKey DESC"
    return createFlow(__db, false, arrayOf("daily_usage_stats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because SELECT * returns columns in the table's own order.
        // If a column is missing, this throws before any row is read.
        val _columnIndexOfDateKey: Int = getColumnIndexOrThrow(_stmt, "dateKey")
        val _columnIndexOfAppTimeSec: Int = getColumnIndexOrThrow(_stmt, "appTimeSec")
        val _columnIndexOfWatchTimeSec: Int = getColumnIndexOrThrow(_stmt, "watchTimeSec")
        val _columnIndexOfEpisodesCompleted: Int = getColumnIndexOrThrow(_stmt, "episodesCompleted")
        val _columnIndexOfSessionsCount: Int = getColumnIndexOrThrow(_stmt, "sessionsCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DailyUsageStats> = mutableListOf()
        // step() moves to the next row and returns false when none are left, so an empty table
        // gives an empty list rather than null.
        while (_stmt.step()) {
          val _item: DailyUsageStats
          val _tmpDateKey: String
          _tmpDateKey = _stmt.getText(_columnIndexOfDateKey)
          val _tmpAppTimeSec: Long
          _tmpAppTimeSec = _stmt.getLong(_columnIndexOfAppTimeSec)
          val _tmpWatchTimeSec: Long
          _tmpWatchTimeSec = _stmt.getLong(_columnIndexOfWatchTimeSec)
          val _tmpEpisodesCompleted: Int
          // Long.toInt keeps only the low 32 bits, so a stored value of 4294967297 comes back as
          // 1.
          _tmpEpisodesCompleted = _stmt.getLong(_columnIndexOfEpisodesCompleted).toInt()
          val _tmpSessionsCount: Int
          _tmpSessionsCount = _stmt.getLong(_columnIndexOfSessionsCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The arguments are positional and must follow the DailyUsageStats constructor's
          // parameter order.
          _item = DailyUsageStats(_tmpDateKey,_tmpAppTimeSec,_tmpWatchTimeSec,_tmpEpisodesCompleted,_tmpSessionsCount,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when column lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observeAllDailyUsage, but run once. The flags are isReadOnly = true
   * and inTransaction = false, so it may use a reader connection and returns a snapshot that is
   * not updated later.
   */
  public override suspend fun getAllDailyUsageOnce(): List<DailyUsageStats> {
    val _sql: String = "SELECT * FROM daily_usage_stats ORDER BY dateKey DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDateKey: Int = getColumnIndexOrThrow(_stmt, "dateKey")
        val _columnIndexOfAppTimeSec: Int = getColumnIndexOrThrow(_stmt, "appTimeSec")
        val _columnIndexOfWatchTimeSec: Int = getColumnIndexOrThrow(_stmt, "watchTimeSec")
        val _columnIndexOfEpisodesCompleted: Int = getColumnIndexOrThrow(_stmt, "episodesCompleted")
        val _columnIndexOfSessionsCount: Int = getColumnIndexOrThrow(_stmt, "sessionsCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DailyUsageStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyUsageStats
          val _tmpDateKey: String
          _tmpDateKey = _stmt.getText(_columnIndexOfDateKey)
          val _tmpAppTimeSec: Long
          _tmpAppTimeSec = _stmt.getLong(_columnIndexOfAppTimeSec)
          val _tmpWatchTimeSec: Long
          _tmpWatchTimeSec = _stmt.getLong(_columnIndexOfWatchTimeSec)
          val _tmpEpisodesCompleted: Int
          _tmpEpisodesCompleted = _stmt.getLong(_columnIndexOfEpisodesCompleted).toInt()
          val _tmpSessionsCount: Int
          _tmpSessionsCount = _stmt.getLong(_columnIndexOfSessionsCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = DailyUsageStats(_tmpDateKey,_tmpAppTimeSec,_tmpWatchTimeSec,_tmpEpisodesCompleted,_tmpSessionsCount,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up rows with a matching dateKey. Only the first row the step returns is mapped, so if
   * several rows share the key, the rest are ignored.
   */
  public override suspend fun getDailyUsageByDate(dateKey: String): DailyUsageStats? {
    val _sql: String = "SELECT * FROM daily_usage_stats WHERE dateKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is bound as a parameter rather than joined into the SQL, so any dateKey text is
        // compared literally.
        _stmt.bindText(_argIndex, dateKey)
        val _columnIndexOfDateKey: Int = getColumnIndexOrThrow(_stmt, "dateKey")
        val _columnIndexOfAppTimeSec: Int = getColumnIndexOrThrow(_stmt, "appTimeSec")
        val _columnIndexOfWatchTimeSec: Int = getColumnIndexOrThrow(_stmt, "watchTimeSec")
        val _columnIndexOfEpisodesCompleted: Int = getColumnIndexOrThrow(_stmt, "episodesCompleted")
        val _columnIndexOfSessionsCount: Int = getColumnIndexOrThrow(_stmt, "sessionsCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DailyUsageStats?
        if (_stmt.step()) {
          val _tmpDateKey: String
          _tmpDateKey = _stmt.getText(_columnIndexOfDateKey)
          val _tmpAppTimeSec: Long
          _tmpAppTimeSec = _stmt.getLong(_columnIndexOfAppTimeSec)
          val _tmpWatchTimeSec: Long
          _tmpWatchTimeSec = _stmt.getLong(_columnIndexOfWatchTimeSec)
          val _tmpEpisodesCompleted: Int
          _tmpEpisodesCompleted = _stmt.getLong(_columnIndexOfEpisodesCompleted).toInt()
          val _tmpSessionsCount: Int
          _tmpSessionsCount = _stmt.getLong(_columnIndexOfSessionsCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DailyUsageStats(_tmpDateKey,_tmpAppTimeSec,_tmpWatchTimeSec,_tmpEpisodesCompleted,_tmpSessionsCount,_tmpUpdatedAt)
        } else {
          // No matching row gives null rather than a zero-filled entity, so callers can tell
          // "never recorded" apart from "recorded as zero".
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllAnimeWatchStats(): Flow<List<AnimeWatchStats>> {
    // Ranks by total watch time, then by most recent watch to break ties. For example, A (600 s,
    // last 100), B (600 s, last 200) and C (900 s, last 50) come out as C, B, A.
    val _sql: String = "SELECT * FROM anime_watch_stats ORDER BY watchTimeSec DESC, lastWatchedAt DESC"
    // Watches only anime_watch_stats, so writes to daily_usage_stats never re-run this query.
    return createFlow(__db, false, arrayOf("anime_watch_stats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfWatchTimeSec: Int = getColumnIndexOrThrow(_stmt, "watchTimeSec")
        val _columnIndexOfEpisodesWatchedCount: Int = getColumnIndexOrThrow(_stmt, "episodesWatchedCount")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: MutableList<AnimeWatchStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnimeWatchStats
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpWatchTimeSec: Long
          _tmpWatchTimeSec = _stmt.getLong(_columnIndexOfWatchTimeSec)
          val _tmpEpisodesWatchedCount: Int
          // Narrowed from Long with toInt, like the daily counters, so values outside the Int
          // range wrap.
          _tmpEpisodesWatchedCount = _stmt.getLong(_columnIndexOfEpisodesWatchedCount).toInt()
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _item = AnimeWatchStats(_tmpAnimeId,_tmpAnimeTitle,_tmpCoverImage,_tmpGenres,_tmpWatchTimeSec,_tmpEpisodesWatchedCount,_tmpLastWatchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot with the same ordering and mapping as observeAllAnimeWatchStats, read
   * without a transaction.
   */
  public override suspend fun getAllAnimeWatchStatsOnce(): List<AnimeWatchStats> {
    val _sql: String = "SELECT * FROM anime_watch_stats ORDER BY watchTimeSec DESC, lastWatchedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfWatchTimeSec: Int = getColumnIndexOrThrow(_stmt, "watchTimeSec")
        val _columnIndexOfEpisodesWatchedCount: Int = getColumnIndexOrThrow(_stmt, "episodesWatchedCount")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: MutableList<AnimeWatchStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnimeWatchStats
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpWatchTimeSec: Long
          _tmpWatchTimeSec = _stmt.getLong(_columnIndexOfWatchTimeSec)
          val _tmpEpisodesWatchedCount: Int
          _tmpEpisodesWatchedCount = _stmt.getLong(_columnIndexOfEpisodesWatchedCount).toInt()
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _item = AnimeWatchStats(_tmpAnimeId,_tmpAnimeTitle,_tmpCoverImage,_tmpGenres,_tmpWatchTimeSec,_tmpEpisodesWatchedCount,_tmpLastWatchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-row lookup by animeId. It returns the first matching row, or null when there is none.
   */
  public override suspend fun getAnimeWatchStatsById(animeId: String): AnimeWatchStats? {
    val _sql: String = "SELECT * FROM anime_watch_stats WHERE animeId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, animeId)
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfWatchTimeSec: Int = getColumnIndexOrThrow(_stmt, "watchTimeSec")
        val _columnIndexOfEpisodesWatchedCount: Int = getColumnIndexOrThrow(_stmt, "episodesWatchedCount")
        val _columnIndexOfLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: AnimeWatchStats?
        if (_stmt.step()) {
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpWatchTimeSec: Long
          _tmpWatchTimeSec = _stmt.getLong(_columnIndexOfWatchTimeSec)
          val _tmpEpisodesWatchedCount: Int
          _tmpEpisodesWatchedCount = _stmt.getLong(_columnIndexOfEpisodesWatchedCount).toInt()
          val _tmpLastWatchedAt: Long
          _tmpLastWatchedAt = _stmt.getLong(_columnIndexOfLastWatchedAt)
          _result = AnimeWatchStats(_tmpAnimeId,_tmpAnimeTitle,_tmpCoverImage,_tmpGenres,_tmpWatchTimeSec,_tmpEpisodesWatchedCount,_tmpLastWatchedAt)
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
   * A DELETE without WHERE removes every row. It runs in a write transaction, so any active
   * observeAllDailyUsage flow re-queries afterwards and emits an empty list.
   */
  public override suspend fun clearDailyUsage(): Unit {
    val _sql: String = "DELETE FROM daily_usage_stats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step() runs the DELETE. It returns no rows, so the result is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears anime_watch_stats only. Daily totals are left untouched, and only flows on this table
   * re-query.
   */
  public override suspend fun clearAnimeWatchStats(): Unit {
    val _sql: String = "DELETE FROM anime_watch_stats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to String, Long or Int without a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
