package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.example.data.model.Anime

/**
 * Room insert adapter for Anime. createQuery gives one INSERT OR REPLACE with 29 placeholders, and
 * bind fills each placeholder from the entity, so both must list the columns in the same order.
 */
class AnimeInsertAdapter : EntityInsertAdapter<Anime>() {
      /**
       * OR REPLACE removes any clashing row before inserting, which is what the DAO's REPLACE
       * inserts rely on.
       */
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `anime` (`id`,`malId`,`title`,`englishTitle`,`romajiTitle`,`nativeTitle`,`coverImage`,`bannerImage`,`synopsis`,`rating`,`ageRating`,`quality`,`year`,`season`,`status`,`type`,`totalEpisodes`,`genres`,`studio`,`scheduleDay`,`scheduleTime`,`isFavorite`,`isInWatchlist`,`isCompleted`,`nextAiringEpisode`,`nextAiringTimeUntilSec`,`nextAiringAtTimestamp`,`watchStatus`,`lastUpdated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      /**
       * Placeholders count from 1, and each index here must match the column's place in the column
       * list above.
       */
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
        // rating is the only REAL column and is bound with bindDouble.
        statement.bindDouble(10, entity.rating)
        statement.bindText(11, entity.ageRating)
        statement.bindText(12, entity.quality)
        // Int fields such as year and totalEpisodes are widened to Long, because SQLite binds
        // integers only as 64-bit values.
        statement.bindLong(13, entity.year.toLong())
        statement.bindText(14, entity.season)
        statement.bindText(15, entity.status)
        statement.bindText(16, entity.type)
        statement.bindLong(17, entity.totalEpisodes.toLong())
        statement.bindText(18, entity.genres)
        statement.bindText(19, entity.studio)
        statement.bindText(20, entity.scheduleDay)
        statement.bindText(21, entity.scheduleTime)
        // Booleans become 1L or 0L, which the DAO's "= 1" filters compare against.
        statement.bindLong(22, if (entity.isFavorite) 1L else 0L)
        statement.bindLong(23, if (entity.isInWatchlist) 1L else 0L)
        statement.bindLong(24, if (entity.isCompleted) 1L else 0L)
        // The three next-airing fields are nullable, so a missing value is bound as SQL NULL
        // instead of a number.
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
        // lastUpdated is stored as the raw Long it holds, with no conversion.
        statement.bindText(28, entity.watchStatus)
        statement.bindLong(29, entity.lastUpdated)
      }
    }
