/*
 * Keeps download records in the SQLite table downloads through Room, turning each row of thirteen
 * columns into a DownloadItem and back. Writes run through performSuspending on a writable
 * connection inside a transaction. Single-row reads use a read-only connection without a
 * transaction. getAllDownloads returns a Flow that re-runs its query whenever the downloads table
 * is invalidated, so every insert, update or delete made here pushes a fresh list to its
 * collectors. Each method prepares a statement, binds arguments by 1-based index, steps it and
 * closes it in finally, while one insert adapter built in init serves both insert methods.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.DownloadItem

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName")
public class DownloadDao_Impl(
  __db: RoomDatabase,
) : DownloadDao {
  /**
   * Database every statement runs against; assigned once in init and read by every method
   * afterwards.
   */
  private val __db: RoomDatabase

  /**
   * Holds the prepared INSERT text and the row binding; shared by insertDownload and insertAll so
   * both write rows identically.
   */
  private val __insertAdapterOfDownloadItem: EntityInsertAdapter<DownloadItem>
  init {
    this.__db = __db
    this.__insertAdapterOfDownloadItem = object : EntityInsertAdapter<DownloadItem>() {
      // OR REPLACE makes SQLite delete any existing row that would break a uniqueness constraint
      // before inserting, so saving an item whose key already exists overwrites that row instead
      // of throwing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `downloads` (`id`,`animeId`,`animeTitle`,`episodeNumber`,`episodeTitle`,`thumbnail`,`quality`,`fileSize`,`downloadedAt`,`filePath`,`status`,`progress`,`streamUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers must follow the column list in createQuery exactly: index 4 is
      // episodeNumber and index 12 is progress, so reordering either side silently stores values
      // in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadItem) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.animeId)
        statement.bindText(3, entity.animeTitle)
        // Int fields are widened to Long for SQLite's integer binding and narrowed back with toInt
        // when rows are read.
        statement.bindLong(4, entity.episodeNumber.toLong())
        statement.bindText(5, entity.episodeTitle)
        statement.bindText(6, entity.thumbnail)
        statement.bindText(7, entity.quality)
        statement.bindText(8, entity.fileSize)
        statement.bindLong(9, entity.downloadedAt)
        statement.bindText(10, entity.filePath)
        statement.bindText(11, entity.status)
        statement.bindLong(12, entity.progress.toLong())
        statement.bindText(13, entity.streamUrl)
      }
    }
  }

  /**
   * Runs with read-only false and transaction true, so the insert commits as one write and a
   * failure rolls it back.
   */
  public override suspend fun insertDownload(download: DownloadItem): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadItem.insert(_connection, download)
  }

  /**
   * The whole list is inserted inside a single transaction, so an exception partway rolls back the
   * rows already written in this call; an empty list writes nothing.
   */
  public override suspend fun insertAll(downloads: List<DownloadItem>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadItem.insert(_connection, downloads)
  }

  public override fun getAllDownloads(): Flow<List<DownloadItem>> {
    val _sql: String = "SELECT * FROM downloads ORDER BY downloadedAt DESC"
    // The table-name array tells Room which table to watch; any committed change to downloads
    // makes the block run again and emit a new list.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query, before the row loop, and an
        // exception is thrown if the SELECT * result lacks any of them.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloadedAt")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _result: MutableList<DownloadItem> = mutableListOf()
        // step moves to the next row and returns false after the last one, so the loop reads every
        // row in downloadedAt-descending order, newest first.
        while (_stmt.step()) {
          val _item: DownloadItem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpEpisodeNumber: Int
          // toInt keeps only the low 32 bits, so a stored value beyond the Int range would come
          // back changed.
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSize: String
          _tmpFileSize = _stmt.getText(_columnIndexOfFileSize)
          val _tmpDownloadedAt: Long
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          _item = DownloadItem(_tmpId,_tmpAnimeId,_tmpAnimeTitle,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpThumbnail,_tmpQuality,_tmpFileSize,_tmpDownloadedAt,_tmpFilePath,_tmpStatus,_tmpProgress,_tmpStreamUrl)
          _result.add(_item)
        }
        // An empty table yields an empty list, never null.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getDownloadById(id: String): DownloadItem? {
    val _sql: String = "SELECT * FROM downloads WHERE id = ? LIMIT 1"
    // Read-only true and transaction false: a plain lookup that changes nothing.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholders are numbered from 1, so the single id argument goes to index 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloadedAt")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _result: DownloadItem?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSize: String
          _tmpFileSize = _stmt.getText(_columnIndexOfFileSize)
          val _tmpDownloadedAt: Long
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          _result = DownloadItem(_tmpId,_tmpAnimeId,_tmpAnimeTitle,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpThumbnail,_tmpQuality,_tmpFileSize,_tmpDownloadedAt,_tmpFilePath,_tmpStatus,_tmpProgress,_tmpStreamUrl)
        } else {
          // No row with that id gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * If several rows share the same animeId and episodeNumber, LIMIT 1 without ORDER BY returns
   * whichever one SQLite reaches first.
   */
  public override suspend fun getDownloadForEpisode(animeId: String, epNumber: Int): DownloadItem? {
    val _sql: String = "SELECT * FROM downloads WHERE animeId = ? AND episodeNumber = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, animeId)
        _argIndex = 2
        // The episode number is bound as Long to match how episodeNumber is stored by the insert
        // adapter.
        _stmt.bindLong(_argIndex, epNumber.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfAnimeTitle: Int = getColumnIndexOrThrow(_stmt, "animeTitle")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfEpisodeTitle: Int = getColumnIndexOrThrow(_stmt, "episodeTitle")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloadedAt")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _result: DownloadItem?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpAnimeTitle: String
          _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle)
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpEpisodeTitle: String
          _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpFileSize: String
          _tmpFileSize = _stmt.getText(_columnIndexOfFileSize)
          val _tmpDownloadedAt: Long
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          _result = DownloadItem(_tmpId,_tmpAnimeId,_tmpAnimeTitle,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpThumbnail,_tmpQuality,_tmpFileSize,_tmpDownloadedAt,_tmpFilePath,_tmpStatus,_tmpProgress,_tmpStreamUrl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateProgress(
    id: String,
    progress: Int,
    status: String,
    fileSize: String,
  ): Unit {
    // Changes only progress, status and fileSize; other columns, including filePath and
    // downloadedAt, keep their values.
    val _sql: String = "UPDATE downloads SET progress = ?, status = ?, fileSize = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the SQL: progress 1, status 2, fileSize 3, id 4. For example,
        // updateProgress("a", 40, s, f) sets progress to 40 on the row whose id is "a".
        _stmt.bindLong(_argIndex, progress.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindText(_argIndex, fileSize)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        // A single step runs the UPDATE; an id that matches no row changes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markCompleted(
    id: String,
    filePath: String,
    fileSize: String,
    status: String,
  ): Unit {
    // progress is written as the literal 100 rather than a bound value, so every completed row
    // ends at 100 whatever progress it held before.
    val _sql: String = "UPDATE downloads SET status = ?, filePath = ?, fileSize = ?, progress = 100 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, filePath)
        _argIndex = 3
        _stmt.bindText(_argIndex, fileSize)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        // Because the update commits through Room, collectors of getAllDownloads receive the
        // completed row on the next emission.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteDownload(id: String): Unit {
    // Deleting an id that matches no row is a no-op.
    val _sql: String = "DELETE FROM downloads WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearDownloads(): Unit {
    // Removes every row; collectors of getAllDownloads then receive an empty list.
    val _sql: String = "DELETE FROM downloads"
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
     * Returns no converter classes because every column maps directly to a String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
