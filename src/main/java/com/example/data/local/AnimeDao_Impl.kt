/*
 * Maps Anime and Episode objects to rows of the anime and episodes SQLite tables through Room's
 * connection API, implementing AnimeDao. Writes run through performSuspending with a read-write
 * transaction. They use either the three adapters built in init or UPDATE and DELETE statements
 * prepared on the spot. One-shot reads use performSuspending on a read-only connection, and
 * observable reads wrap the same prepare, bind, step and close sequence in createFlow, so Room
 * re-runs them when a listed table changes. Every read finds column positions by name from SELECT
 * *, turns 0/1 integers back into Booleans and checks for NULL before reading the three optional
 * airing columns; the RoomDatabase and adapters are the only shared state, all fixed at
 * construction.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Anime
import com.example.data.model.Episode
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every AnimeDao call on an instance is bound to the single RoomDatabase passed in; the
 * suppressions silence warnings and do not change behaviour.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AnimeDao_Impl(
  __db: RoomDatabase,
) : AnimeDao {
  /**
   * Database every operation runs against; performSuspending and createFlow obtain connections
   * from it, and each statement is prepared and closed inside the block that uses it.
   */
  private val __db: RoomDatabase

  /**
   * Anime writer whose SQL is INSERT OR REPLACE: a row that collides on a uniqueness constraint is
   * removed and the new one written in its place, so every column, including the favourite,
   * watchlist and completed flags, takes the value held by the passed object.
   */
  private val __insertAdapterOfAnime: EntityInsertAdapter<Anime>

  /**
   * Same replace-on-conflict insert, for rows of the episodes table.
   */
  private val __insertAdapterOfEpisode: EntityInsertAdapter<Episode>

  /**
   * Rewrites one existing anime row chosen by id; when no row has that id the UPDATE matches
   * nothing and raises no error.
   */
  private val __updateAdapterOfAnime: EntityDeleteOrUpdateAdapter<Anime>
  /**
   * Stores the database and builds the adapters once. Inside each adapter the SQL text and the
   * bind order must stay in step, because placeholders are filled purely by position.
   */
  init {
    // The property shares its name with the constructor parameter, so the this. prefix is what
    // separates the property from the argument.
    this.__db = __db
    // Anonymous subclass: createQuery supplies the SQL and bind fills its 29 placeholders for one
    // entity; the base class runs it for each entity handed to insert.
    this.__insertAdapterOfAnime = object : EntityInsertAdapter<Anime>() {
      // The column list fixes what each placeholder means: the first ? is id and the 29th is
      // lastUpdated. A new Anime column must be added both here and in bind at the same position.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `anime` (`id`,`malId`,`title`,`englishTitle`,`romajiTitle`,`nativeTitle`,`coverImage`,`bannerImage`,`synopsis`,`rating`,`ageRating`,`quality`,`year`,`season`,`status`,`type`,`totalEpisodes`,`genres`,`studio`,`scheduleDay`,`scheduleTime`,`isFavorite`,`isInWatchlist`,`isCompleted`,`nextAiringEpisode`,`nextAiringTimeUntilSec`,`nextAiringAtTimestamp`,`watchStatus`,`lastUpdated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 29 in the column order of createQuery; SQLite placeholder indices
      // start at 1, not 0.
      protected override fun bind(statement: SQLiteStatement, entity: Anime) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.malId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.englishTitle)
        statement.bindText(5, entity.romajiTitle)
        statement.bindText(6, entity.nativeTitle)
        statement.bindText(7, entity.coverImage)
        statement.bindText(8, entity.bannerImage)
        statement.bindText(9, entity.synopsis)
        // rating is the only floating-point field, so it is the one value bound with bindDouble.
        statement.bindDouble(10, entity.rating)
        statement.bindText(11, entity.ageRating)
        statement.bindText(12, entity.quality)
        // Int fields are widened to Long because bindLong is the only integer binder; SQLite
        // integers are 64-bit, so no value is lost.
        statement.bindLong(13, entity.year.toLong())
        statement.bindText(14, entity.season)
        statement.bindText(15, entity.status)
        statement.bindText(16, entity.type)
        // Example: totalEpisodes 24 binds as 24L and reads back through toInt as 24.
        statement.bindLong(17, entity.totalEpisodes.toLong())
        statement.bindText(18, entity.genres)
        statement.bindText(19, entity.studio)
        statement.bindText(20, entity.scheduleDay)
        statement.bindText(21, entity.scheduleTime)
        // Booleans have no SQLite type of their own, so true is stored as 1 and false as 0. Every
        // read path in this class maps any non-zero value back to true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(22, _tmp.toLong())
        val _tmp_1: Int = if (entity.isInWatchlist) 1 else 0
        statement.bindLong(23, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isCompleted) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        // Copied into a local so that the null check and the toLong call see the same value and
        // Kotlin can smart-cast it to Int.
        val _tmpNextAiringEpisode: Int? = entity.nextAiringEpisode
        // A null field is written as SQL NULL rather than as a number, so the read paths can tell
        // absence apart from a stored 0.
        if (_tmpNextAiringEpisode == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpNextAiringEpisode.toLong())
        }
        // Already a Long, so once the null case is handled it binds with no widening.
        val _tmpNextAiringTimeUntilSec: Long? = entity.nextAiringTimeUntilSec
        if (_tmpNextAiringTimeUntilSec == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpNextAiringTimeUntilSec)
        }
        // Third and last nullable column; together with the two above, these are the only places
        // where bind can write NULL.
        val _tmpNextAiringAtTimestamp: Long? = entity.nextAiringAtTimestamp
        if (_tmpNextAiringAtTimestamp == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmpNextAiringAtTimestamp)
        }
        // watchStatus is free text; getAnimeByWatchStatus selects on it by equality with the text
        // the caller passes.
        statement.bindText(28, entity.watchStatus)
        // lastUpdated is a plain Long. Apart from the two full-row writers, updateWatchStatusFull
        // is the only method in this class that changes it.
        statement.bindLong(29, entity.lastUpdated)
      }
    }
    // Episode adapter with nine placeholders, filled in the column order of its SQL.
    this.__insertAdapterOfEpisode = object : EntityInsertAdapter<Episode>() {
      // INSERT OR REPLACE lets the same episodes be inserted again; they overwrite the stored rows
      // instead of failing on a uniqueness conflict.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `episodes` (`id`,`animeId`,`number`,`title`,`thumbnail`,`durationSec`,`hasSub`,`hasDub`,`isOffline`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Fills the nine placeholders; number is widened from Int, while durationSec is already a
      // Long.
      protected override fun bind(statement: SQLiteStatement, entity: Episode) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.animeId)
        statement.bindLong(3, entity.number.toLong())
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.thumbnail)
        statement.bindLong(6, entity.durationSec)
        // Sub, dub and offline flags use the same 1/0 encoding; the episode queries read non-zero
        // as true.
        val _tmp: Int = if (entity.hasSub) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.hasDub) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isOffline) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
      }
    }
    // Update adapter: the same 29 SET columns as the insert, plus a 30th placeholder for the WHERE
    // key.
    this.__updateAdapterOfAnime = object : EntityDeleteOrUpdateAdapter<Anime>() {
      // UPDATE OR ABORT: if the new values break a constraint, the statement is undone and an
      // exception reaches the caller, unlike the insert adapter, which replaces the conflicting
      // row.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `anime` SET `id` = ?,`malId` = ?,`title` = ?,`englishTitle` = ?,`romajiTitle` = ?,`nativeTitle` = ?,`coverImage` = ?,`bannerImage` = ?,`synopsis` = ?,`rating` = ?,`ageRating` = ?,`quality` = ?,`year` = ?,`season` = ?,`status` = ?,`type` = ?,`totalEpisodes` = ?,`genres` = ?,`studio` = ?,`scheduleDay` = ?,`scheduleTime` = ?,`isFavorite` = ?,`isInWatchlist` = ?,`isCompleted` = ?,`nextAiringEpisode` = ?,`nextAiringTimeUntilSec` = ?,`nextAiringAtTimestamp` = ?,`watchStatus` = ?,`lastUpdated` = ? WHERE `id` = ?"

      // Placeholders 1 to 29 mirror the insert adapter's bind exactly; the SET list only lines up
      // because the two bodies match.
      protected override fun bind(statement: SQLiteStatement, entity: Anime) {
        // id is written into SET and into the WHERE key, both from the same entity.id, so the
        // matched row keeps its key.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.malId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.englishTitle)
        statement.bindText(5, entity.romajiTitle)
        statement.bindText(6, entity.nativeTitle)
        statement.bindText(7, entity.coverImage)
        statement.bindText(8, entity.bannerImage)
        statement.bindText(9, entity.synopsis)
        statement.bindDouble(10, entity.rating)
        statement.bindText(11, entity.ageRating)
        statement.bindText(12, entity.quality)
        statement.bindLong(13, entity.year.toLong())
        statement.bindText(14, entity.season)
        statement.bindText(15, entity.status)
        statement.bindText(16, entity.type)
        statement.bindLong(17, entity.totalEpisodes.toLong())
        statement.bindText(18, entity.genres)
        statement.bindText(19, entity.studio)
        statement.bindText(20, entity.scheduleDay)
        statement.bindText(21, entity.scheduleTime)
        // Same 1/0 flag encoding as the insert path, so a row written by either path reads back
        // the same.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(22, _tmp.toLong())
        val _tmp_1: Int = if (entity.isInWatchlist) 1 else 0
        statement.bindLong(23, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isCompleted) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        // A null airing field binds NULL here as well, so an update can clear a next-episode value
        // stored earlier.
        val _tmpNextAiringEpisode: Int? = entity.nextAiringEpisode
        if (_tmpNextAiringEpisode == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpNextAiringEpisode.toLong())
        }
        val _tmpNextAiringTimeUntilSec: Long? = entity.nextAiringTimeUntilSec
        if (_tmpNextAiringTimeUntilSec == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpNextAiringTimeUntilSec)
        }
        val _tmpNextAiringAtTimestamp: Long? = entity.nextAiringAtTimestamp
        if (_tmpNextAiringAtTimestamp == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmpNextAiringAtTimestamp)
        }
        statement.bindText(28, entity.watchStatus)
        // Last SET value; the WHERE key follows at placeholder 30.
        statement.bindLong(29, entity.lastUpdated)
        // WHERE clause key
        statement.bindText(30, entity.id)
      }
    }
  }

  /**
   * Writes the whole list in one read-write transaction (the false, true arguments to
   * performSuspending), so either every row lands or, if an exception escapes, none do. An empty
   * list writes nothing.
   */
  public override suspend fun insertAll(animeList: List<Anime>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAnime.insert(_connection, animeList)
  }

  /**
   * Single-row form of insertAll with the same replace-on-conflict effect: the flags on the passed
   * object overwrite whatever the stored row held.
   */
  public override suspend fun insert(anime: Anime): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfAnime.insert(_connection, anime)
  }

  /**
   * Adds or replaces episode rows inside one transaction. Stored episodes missing from the list
   * stay in the table; deleteEpisodesForAnime and deleteEpisodesAboveNumber are the methods here
   * that remove rows.
   */
  public override suspend fun insertEpisodes(episodes: List<Episode>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpisode.insert(_connection, episodes)
  }

  /**
   * Rewrites every column of the row whose id equals anime.id, inside a transaction. handle
   * returns the changed-row count, which this Unit method drops, so the caller cannot tell whether
   * a row matched.
   */
  public override suspend fun update(anime: Anime): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfAnime.handle(_connection, anime)
  }

  /**
   * Observable list of every anime. createFlow registers the anime table, so the block runs again
   * and emits a fresh list after each committed write to that table, including single-flag
   * updates. Its false argument means the read is not wrapped in a transaction.
   */
  public override fun getAllAnime(): Flow<List<Anime>> {
    // COLLATE NOCASE folds ASCII letter case for the sort. Example: titles alpha, Beta and gamma
    // come out as alpha, Beta, gamma, where a plain binary sort would put Beta first.
    val _sql: String = "SELECT * FROM anime ORDER BY title COLLATE NOCASE ASC"
    // Room passes in a connection each time the query runs; the statement is prepared, read and
    // closed within that one pass.
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try/finally closes the statement even when a column lookup or a row read throws, so a
      // failed run leaves no open statement.
      try {
        // Columns are looked up by name because SELECT * returns them in table-definition order,
        // which this code does not assume. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        // Starts empty; if no row matches, the loop never runs and the flow emits an empty list,
        // never null.
        val _result: MutableList<Anime> = mutableListOf()
        // step moves to the next row and returns false once the rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item: Anime
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          // Read with getDouble to match the bindDouble used when writing.
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          // Integers come back as Long and are narrowed with toInt, which keeps only the low 32
          // bits. Values written from an Int always fit, so the year round-trips unchanged.
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          // Flag decoding: 1 gives true, 0 gives false, and because the test is != 0, any other
          // integer also gives true.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          // isNull must be checked first because getLong on a NULL column yields 0 rather than
          // null, which would turn a missing next episode into episode 0.
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          // Same NULL guard; this column is read straight as Long with no narrowing.
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          // Arguments are positional and must follow the order of Anime's constructor parameters.
          // Swapping two adjacent String fields would still compile and silently swap their data.
          _item = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
          _result.add(_item)
        }
        // The list becomes the value of the block, and so the next value the flow emits.
        _result
      } finally {
        // Releases the statement before the connection goes back to Room, whether the pass
        // succeeded or threw.
        _stmt.close()
      }
    }
  }

  /**
   * Observable single row: emits the matching anime, or null when no row has that id. It re-emits
   * on any change to the anime table, including changes to other rows, so collectors may receive
   * equal values in a row.
   */
  public override fun getAnimeById(id: String): Flow<Anime?> {
    // Only the first returned row is used (a single step below), so the SQL carries no LIMIT.
    val _sql: String = "SELECT * FROM anime WHERE id = ?"
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound after prepare and before the first step; the index starts at 1
        // because SQLite placeholders are 1-based.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indices are resolved on every run, since the statement is prepared afresh each time the
        // flow re-queries.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        // Declared without a value; Kotlin's definite-assignment rule makes both branches below
        // set it.
        val _result: Anime?
        if (_stmt.step()) {
          // Reached only when step found a row; one step is enough because only the first match is
          // used.
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          // Same argument order as in the list queries; a change to Anime's constructor has to be
          // repeated in every such call.
          _result = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
        } else {
          // No matching row: the flow emits null rather than throwing, so collectors must handle
          // absence.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getAnimeById: suspends until the row is read and returns it or null, without
   * watching for later changes. The true, false arguments ask for a read-only connection and no
   * transaction.
   */
  public override suspend fun getAnimeByIdOnce(id: String): Anime? {
    // Same SQL as getAnimeById, so both methods agree on which row an id selects.
    val _sql: String = "SELECT * FROM anime WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The caller's id is bound as a parameter and never spliced into the SQL text, so quote
        // characters in it are compared literally.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: Anime?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _result = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
        } else {
          _result = null
        }
        // performSuspending returns the block's value, here the row or null, to the suspended
        // caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a row by malId instead of id and returns the first match, or null when none
   * qualifies.
   */
  public override suspend fun getAnimeByMalIdOnce(malId: String): Anime? {
    // The two extra conditions exclude rows whose malId is the empty text or the text '0', so
    // calling with either of those values always returns null. LIMIT 1 keeps a single row when
    // several share a malId, and with no ORDER BY the SQL does not say which.
    val _sql: String = "SELECT * FROM anime WHERE malId = ? AND malId != '' AND malId != '0' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, malId)
        // Column lookups are repeated for this statement because positions belong to each prepared
        // query, not to the table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: Anime?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _result = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
        } else {
          // Reached when no row qualifies, including when the argument is one of the two excluded
          // values.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable list of rows whose isFavorite is 1, sorted by title ignoring ASCII case.
   * updateFavorite writes 1 or 0, so toggling the flag makes a row enter or leave the next
   * emission.
   */
  public override fun getFavorites(): Flow<List<Anime>> {
    // The filter compares with 1 rather than testing non-zero. Every write in this class stores
    // only 0 or 1, so the two tests agree on data written here.
    val _sql: String = "SELECT * FROM anime WHERE isFavorite = 1 ORDER BY title COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        // Empty list when no row is marked as a favourite.
        val _result: MutableList<Anime> = mutableListOf()
        while (_stmt.step()) {
          val _item: Anime
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          // Still decoded per row even though the WHERE clause fixes it at 1, because the same
          // full-row mapping serves every Anime query.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable list of rows on the watchlist, title-sorted, re-emitted after each write to the
   * anime table.
   */
  public override fun getWatchlist(): Flow<List<Anime>> {
    // clearWatchlist and updateWatchlist set this flag to 0; that drops rows from this list while
    // leaving them in the table.
    val _sql: String = "SELECT * FROM anime WHERE isInWatchlist = 1 ORDER BY title COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<Anime> = mutableListOf()
        while (_stmt.step()) {
          val _item: Anime
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          // Every row here decodes isInWatchlist as true, since the filter admits only the value
          // 1.
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable list of watchlist rows whose watchStatus equals the given text. Both conditions
   * must hold, so a row with a matching status but isInWatchlist 0 is left out.
   */
  public override fun getAnimeByWatchStatus(status: String): Flow<List<Anime>> {
    // Example: with status X bound, a row with watchStatus X and isInWatchlist 1 is returned, one
    // with X and 0 is not, and one with Y and 1 is not.
    val _sql: String =
        "SELECT * FROM anime WHERE watchStatus = ? AND isInWatchlist = 1 ORDER BY title COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument is bound on every re-run from the value captured at call time; a different
        // status needs a new call and a new flow.
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<Anime> = mutableListOf()
        while (_stmt.step()) {
          val _item: Anime
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable list of rows with isCompleted = 1, title-sorted. Unlike getAnimeByWatchStatus it
   * ignores the watchlist flag, so completed rows taken off the watchlist still appear.
   */
  public override fun getCompleted(): Flow<List<Anime>> {
    val _sql: String = "SELECT * FROM anime WHERE isCompleted = 1 ORDER BY title COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<Anime> = mutableListOf()
        while (_stmt.step()) {
          val _item: Anime
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          // updateCompleted and updateWatchStatusFull set this column, and both store only 0 or 1.
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable list of rows whose scheduleDay equals day exactly, re-run after any write to the
   * anime table.
   */
  public override fun getAnimeByScheduleDay(day: String): Flow<List<Anime>> {
    // There is no ORDER BY, so SQLite does not promise an order; callers that need a stable order
    // have to sort the list themselves.
    val _sql: String = "SELECT * FROM anime WHERE scheduleDay = ?"
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A day that matches no row yields an empty list, not null.
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<Anime> = mutableListOf()
        while (_stmt.step()) {
          val _item: Anime
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable substring search: a row is returned when the query appears anywhere in title,
   * nativeTitle or genres. englishTitle and romajiTitle are not searched.
   */
  public override fun searchAnime(query: String): Flow<List<Anime>> {
    // Each ? is wrapped as '%' || ? || '%', so query ab becomes the pattern %ab% and matches xaby.
    // SQLite's LIKE ignores ASCII letter case by default, and a % or _ inside the query itself
    // acts as a wildcard.
    val _sql: String =
        "SELECT * FROM anime WHERE title LIKE '%' || ? || '%' OR nativeTitle LIKE '%' || ? || '%' OR genres LIKE '%' || ? || '%'"
    return createFlow(__db, false, arrayOf("anime")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same text is bound three times because each LIKE has its own positional placeholder.
        // A placeholder left unset would stay NULL, and NULL in a LIKE never matches.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMalId: Int = getColumnIndexOrThrow(_stmt, "malId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnglishTitle: Int = getColumnIndexOrThrow(_stmt, "englishTitle")
        val _columnIndexOfRomajiTitle: Int = getColumnIndexOrThrow(_stmt, "romajiTitle")
        val _columnIndexOfNativeTitle: Int = getColumnIndexOrThrow(_stmt, "nativeTitle")
        val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
        val _columnIndexOfBannerImage: Int = getColumnIndexOrThrow(_stmt, "bannerImage")
        val _columnIndexOfSynopsis: Int = getColumnIndexOrThrow(_stmt, "synopsis")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAgeRating: Int = getColumnIndexOrThrow(_stmt, "ageRating")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfStudio: Int = getColumnIndexOrThrow(_stmt, "studio")
        val _columnIndexOfScheduleDay: Int = getColumnIndexOrThrow(_stmt, "scheduleDay")
        val _columnIndexOfScheduleTime: Int = getColumnIndexOrThrow(_stmt, "scheduleTime")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsInWatchlist: Int = getColumnIndexOrThrow(_stmt, "isInWatchlist")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfNextAiringEpisode: Int = getColumnIndexOrThrow(_stmt, "nextAiringEpisode")
        val _columnIndexOfNextAiringTimeUntilSec: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringTimeUntilSec")
        val _columnIndexOfNextAiringAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "nextAiringAtTimestamp")
        val _columnIndexOfWatchStatus: Int = getColumnIndexOrThrow(_stmt, "watchStatus")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        // Rows arrive in no defined order, since the SQL has no ORDER BY.
        val _result: MutableList<Anime> = mutableListOf()
        while (_stmt.step()) {
          val _item: Anime
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMalId: String
          _tmpMalId = _stmt.getText(_columnIndexOfMalId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnglishTitle: String
          _tmpEnglishTitle = _stmt.getText(_columnIndexOfEnglishTitle)
          val _tmpRomajiTitle: String
          _tmpRomajiTitle = _stmt.getText(_columnIndexOfRomajiTitle)
          val _tmpNativeTitle: String
          _tmpNativeTitle = _stmt.getText(_columnIndexOfNativeTitle)
          val _tmpCoverImage: String
          _tmpCoverImage = _stmt.getText(_columnIndexOfCoverImage)
          val _tmpBannerImage: String
          _tmpBannerImage = _stmt.getText(_columnIndexOfBannerImage)
          val _tmpSynopsis: String
          _tmpSynopsis = _stmt.getText(_columnIndexOfSynopsis)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAgeRating: String
          _tmpAgeRating = _stmt.getText(_columnIndexOfAgeRating)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTotalEpisodes: Int
          _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpStudio: String
          _tmpStudio = _stmt.getText(_columnIndexOfStudio)
          val _tmpScheduleDay: String
          _tmpScheduleDay = _stmt.getText(_columnIndexOfScheduleDay)
          val _tmpScheduleTime: String
          _tmpScheduleTime = _stmt.getText(_columnIndexOfScheduleTime)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsInWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInWatchlist).toInt()
          _tmpIsInWatchlist = _tmp_1 != 0
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          val _tmpNextAiringEpisode: Int?
          if (_stmt.isNull(_columnIndexOfNextAiringEpisode)) {
            _tmpNextAiringEpisode = null
          } else {
            _tmpNextAiringEpisode = _stmt.getLong(_columnIndexOfNextAiringEpisode).toInt()
          }
          val _tmpNextAiringTimeUntilSec: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringTimeUntilSec)) {
            _tmpNextAiringTimeUntilSec = null
          } else {
            _tmpNextAiringTimeUntilSec = _stmt.getLong(_columnIndexOfNextAiringTimeUntilSec)
          }
          val _tmpNextAiringAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfNextAiringAtTimestamp)) {
            _tmpNextAiringAtTimestamp = null
          } else {
            _tmpNextAiringAtTimestamp = _stmt.getLong(_columnIndexOfNextAiringAtTimestamp)
          }
          val _tmpWatchStatus: String
          _tmpWatchStatus = _stmt.getText(_columnIndexOfWatchStatus)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = Anime(_tmpId,_tmpMalId,_tmpTitle,_tmpEnglishTitle,_tmpRomajiTitle,_tmpNativeTitle,_tmpCoverImage,_tmpBannerImage,_tmpSynopsis,_tmpRating,_tmpAgeRating,_tmpQuality,_tmpYear,_tmpSeason,_tmpStatus,_tmpType,_tmpTotalEpisodes,_tmpGenres,_tmpStudio,_tmpScheduleDay,_tmpScheduleTime,_tmpIsFavorite,_tmpIsInWatchlist,_tmpIsCompleted,_tmpNextAiringEpisode,_tmpNextAiringTimeUntilSec,_tmpNextAiringAtTimestamp,_tmpWatchStatus,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable episode list for one anime. Only the episodes table is registered, so the flow
   * re-emits after episode inserts or deletes but not after changes to anime rows.
   */
  public override fun getEpisodesForAnime(animeId: String): Flow<List<Episode>> {
    // number is an Int field, stored as an integer, so ORDER BY sorts numerically: episode 2 comes
    // before episode 10.
    val _sql: String = "SELECT * FROM episodes WHERE animeId = ? ORDER BY number ASC"
    return createFlow(__db, false, arrayOf("episodes")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, animeId)
        // Nine columns, found by name just as in the anime queries.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfHasSub: Int = getColumnIndexOrThrow(_stmt, "hasSub")
        val _columnIndexOfHasDub: Int = getColumnIndexOrThrow(_stmt, "hasDub")
        val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
        // An anime with no stored episodes, or an unknown animeId, gives an empty list.
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpNumber: Int
          // Narrowed from Long with toInt; values written by the episode adapter came from an Int,
          // so they fit.
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpDurationSec: Long
          // durationSec stays a Long from write to read, matching the bindLong in the adapter.
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpHasSub: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasSub).toInt()
          // hasSub, hasDub and isOffline decode with != 0, mirroring the 1/0 writes in the episode
          // adapter.
          _tmpHasSub = _tmp != 0
          val _tmpHasDub: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasDub).toInt()
          _tmpHasDub = _tmp_1 != 0
          val _tmpIsOffline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsOffline).toInt()
          _tmpIsOffline = _tmp_2 != 0
          // Positional constructor call; its order must match Episode's parameters, just as the
          // adapter's bind order matches its column list.
          _item =
              Episode(_tmpId,_tmpAnimeId,_tmpNumber,_tmpTitle,_tmpThumbnail,_tmpDurationSec,_tmpHasSub,_tmpHasDub,_tmpIsOffline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suspending one-shot read of the same list getEpisodesForAnime observes. It returns a snapshot
   * on a read-only connection outside a transaction, and later table changes do not reach it.
   */
  public override suspend fun getEpisodesForAnimeSync(animeId: String): List<Episode> {
    // Filter and ordering are identical to the observable version, so both return episodes in the
    // same order.
    val _sql: String = "SELECT * FROM episodes WHERE animeId = ? ORDER BY number ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, animeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAnimeId: Int = getColumnIndexOrThrow(_stmt, "animeId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfHasSub: Int = getColumnIndexOrThrow(_stmt, "hasSub")
        val _columnIndexOfHasDub: Int = getColumnIndexOrThrow(_stmt, "hasDub")
        val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
        // A fresh list built on each call and returned as List; nothing else holds a reference to
        // it.
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAnimeId: String
          _tmpAnimeId = _stmt.getText(_columnIndexOfAnimeId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpHasSub: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasSub).toInt()
          _tmpHasSub = _tmp != 0
          val _tmpHasDub: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasDub).toInt()
          _tmpHasDub = _tmp_1 != 0
          val _tmpIsOffline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsOffline).toInt()
          _tmpIsOffline = _tmp_2 != 0
          _item =
              Episode(_tmpId,_tmpAnimeId,_tmpNumber,_tmpTitle,_tmpThumbnail,_tmpDurationSec,_tmpHasSub,_tmpHasDub,_tmpIsOffline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all anime rows in one read-only pass with no transaction.
   */
  public override suspend fun getAnimeCount(): Int {
    // COUNT(*) yields one row with one column even for an empty table, where the value is 0.
    val _sql: String = "SELECT COUNT(*) FROM anime"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single COUNT column (result columns are 0-based, bind placeholders
          // 1-based); the Long count is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets watch status, completed flag, watchlist flag and lastUpdated of one row in a single
   * statement inside a write transaction, so observers of the anime table see all four change at
   * once. An unknown id updates nothing and reports nothing.
   */
  public override suspend fun updateWatchStatusFull(
    id: String,
    status: String,
    isCompleted: Boolean,
    inWatchlist: Boolean,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE anime SET watchStatus = ?, isCompleted = ?, isInWatchlist = ?, lastUpdated = ? WHERE id = ?"
    // Prepared on the connection performSuspending hands in, so the UPDATE runs inside that
    // transaction.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholder order: 1 status, 2 isCompleted, 3 isInWatchlist, 4 lastUpdated, 5 id for the
      // WHERE clause.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // Encoded as 1/0 to match the adapters and the = 1 filters; isCompleted true binds 1, which
      // puts the row into getCompleted's next emission.
      val _tmp: Int = if (isCompleted) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 3
      val _tmp_1: Int = if (inWatchlist) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 4
      // updatedAt is written exactly as passed; this method reads no clock.
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      // A single step runs the UPDATE; it produces no result rows, so the Boolean step returns is
      // not needed.
      _stmt.step()
    } finally {
      // Closed in finally, so a failing step still releases the statement before the transaction
      // ends.
      _stmt.close()
    }
  }

  /**
   * Changes only watchStatus, leaving the flags and lastUpdated untouched. Because
   * getAnimeByWatchStatus also needs isInWatchlist = 1, a row off the watchlist stays out of that
   * list even after its status changes.
   */
  public override suspend fun updateWatchStatus(id: String, status: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE anime SET watchStatus = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // status goes to placeholder 1 and id to 2, following the order of ? in the SQL.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Takes every row off the watchlist in one statement and keeps the rows, their watchStatus and
   * their other flags. Afterwards getWatchlist and getAnimeByWatchStatus both emit empty lists.
   */
  public override suspend fun clearWatchlist(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE anime SET isInWatchlist = 0 WHERE isInWatchlist = 1"
    // Nothing to bind; the WHERE clause limits the write to rows whose flag is currently 1.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the favourite flag of one row by id within a write transaction, moving that row into or
   * out of getFavorites' next emission; other columns keep their values.
   */
  public override suspend fun updateFavorite(id: String, isFavorite: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE anime SET isFavorite = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (isFavorite) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets only isInWatchlist and keeps watchStatus, so a row put back on the watchlist shows up
   * again in getAnimeByWatchStatus under its earlier status.
   */
  public override suspend fun updateWatchlist(id: String, inWatchlist: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE anime SET isInWatchlist = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (inWatchlist) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets only isCompleted; watchStatus and the watchlist flag stay as they were.
   * updateWatchStatusFull is the method that writes status and both flags in one statement.
   */
  public override suspend fun updateCompleted(id: String, completed: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE anime SET isCompleted = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (completed) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every episode row with this animeId in a write transaction; anime rows are untouched,
   * and getEpisodesForAnime observers for that id then receive an empty list.
   */
  public override suspend fun deleteEpisodesForAnime(animeId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM episodes WHERE animeId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, animeId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps an anime's episodes numbered up to maxEpisode and deletes the rest. Example: with
   * maxEpisode 12, episodes 1 to 12 stay and 13 and above are removed; with maxEpisode 0, every
   * episode with a positive number goes.
   */
  public override suspend fun deleteEpisodesAboveNumber(animeId: String, maxEpisode: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM episodes WHERE animeId = ? AND number > ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // animeId binds to placeholder 1; maxEpisode binds to placeholder 2 as a 64-bit integer and
      // is compared numerically with number.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, animeId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, maxEpisode.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the type converter classes this DAO relies on. It is empty because every Anime and
   * Episode field is bound and read with plain text, integer or double calls.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      @JvmStatic
      get() = emptyList()
  }
}
