/*
 * Stores and reads app notifications in the notifications table through a Room database. One
 * insert adapter is built once in init and binds all eight columns for both single and bulk
 * inserts. Every write method runs its SQL through performSuspending as a suspend call inside a
 * write transaction, preparing a statement and closing it in finally. Reads go through
 * getAllNotifications, whose Flow runs its query again whenever the notifications table changes,
 * so writes made here reach observers with no extra calls.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.AppNotification
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE")
public class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao {
  /**
   * Shared by every method; all statements run on connections taken from this database.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfAppNotification: EntityInsertAdapter<AppNotification>
  init {
    this.__db = __db
    // Reused by insert and insertAll. Because of OR REPLACE, a row that clashes on a key or unique
    // constraint is deleted and the new one written, so inserting an existing notification again
    // overwrites it instead of failing.
    this.__insertAdapterOfAppNotification = object : EntityInsertAdapter<AppNotification>() {
      override fun createQuery(): String =
          "INSERT OR REPLACE INTO `notifications` (`id`,`title`,`message`,`timestamp`,`animeThumbnail`,`tag`,`createdAt`,`isUnread`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds values by 1-based position in the column order of the INSERT text; reordering these
      // calls without changing the column list would put values in the wrong columns.
      override fun bind(statement: SQLiteStatement, entity: AppNotification) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.message)
        statement.bindText(4, entity.timestamp)
        statement.bindText(5, entity.animeThumbnail)
        statement.bindText(6, entity.tag)
        statement.bindLong(7, entity.createdAt)
        // SQLite has no boolean type, so isUnread is stored as 1 for true and 0 for false,
        // matching the isUnread = 0 writes in markRead.
        val _tmp: Int = if (entity.isUnread) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
  }

  public override suspend fun insert(notification: AppNotification): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppNotification.insert(_connection, notification)
  }

  /**
   * The whole list goes through one call inside a single transaction, so a failure part-way
   * through rolls back the whole batch.
   */
  public override suspend fun insertAll(notifications: List<AppNotification>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppNotification.insert(_connection, notifications)
  }

  public override fun getAllNotifications(): Flow<List<AppNotification>> {
    val _sql: String = "SELECT * FROM notifications ORDER BY createdAt DESC"
    // Watching only the notifications table means any insert, update or delete on it makes the
    // Flow run this query again and emit a fresh list; an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once per query, and a missing column throws before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfAnimeThumbnail: Int = getColumnIndexOrThrow(_stmt, "animeThumbnail")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsUnread: Int = getColumnIndexOrThrow(_stmt, "isUnread")
        val _result: MutableList<AppNotification> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppNotification
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpAnimeThumbnail: String
          _tmpAnimeThumbnail = _stmt.getText(_columnIndexOfAnimeThumbnail)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsUnread: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnread).toInt()
          // Any nonzero stored value reads as true: 1 gives unread and 0 gives read.
          _tmpIsUnread = _tmp != 0
          _item = AppNotification(_tmpId,_tmpTitle,_tmpMessage,_tmpTimestamp,_tmpAnimeThumbnail,_tmpTag,_tmpCreatedAt,_tmpIsUnread)
          _result.add(_item)
        }
        // Rows come back newest createdAt first because of the ORDER BY.
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row whose id matches; an unknown id deletes nothing and raises no error.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM notifications WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same DELETE as deleteById, with the same result for any id.
   */
  public override suspend fun deleteNotification(id: String): Unit {
    val _sql: String = "DELETE FROM notifications WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the unread flag for one id and leaves the row's other columns untouched; if no row
   * matches, nothing changes.
   */
  public override suspend fun markRead(id: String): Unit {
    val _sql: String = "UPDATE notifications SET isUnread = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies to every row, including rows that are already read.
   */
  public override suspend fun markAllRead(): Unit {
    val _sql: String = "UPDATE notifications SET isUnread = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table; observers of getAllNotifications then receive an empty list.
   */
  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM notifications"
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
     * Empty because every column maps to a String, Long or Boolean that the statement binds
     * directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
