/*
 * Room update adapter for Anime. Its UPDATE rewrites all 29 columns of the row whose id matches.
 * bind fills positions 1–29 for the SET list and position 30 for the WHERE clause.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import com.example.data.model.Anime

class AnimeUpdateAdapter : EntityDeleteOrUpdateAdapter<Anime>() {
      /**
       * OR ABORT makes a constraint violation undo this statement's changes and fail. If no row
       * matches the id, nothing changes.
       */
      protected override fun createQuery(): String = "UPDATE OR ABORT `anime` SET `id` = ?,`malId` = ?,`title` = ?,`englishTitle` = ?,`romajiTitle` = ?,`nativeTitle` = ?,`coverImage` = ?,`bannerImage` = ?,`synopsis` = ?,`rating` = ?,`ageRating` = ?,`quality` = ?,`year` = ?,`season` = ?,`status` = ?,`type` = ?,`totalEpisodes` = ?,`genres` = ?,`studio` = ?,`scheduleDay` = ?,`scheduleTime` = ?,`isFavorite` = ?,`isInWatchlist` = ?,`isCompleted` = ?,`nextAiringEpisode` = ?,`nextAiringTimeUntilSec` = ?,`nextAiringAtTimestamp` = ?,`watchStatus` = ?,`lastUpdated` = ? WHERE `id` = ?"

      /**
       * Indexes 1–29 follow the SET order and must match it exactly; 30 is the key for the WHERE
       * clause.
       */
      protected override fun bind(statement: SQLiteStatement, entity: Anime) {
        // id is written back to itself, so the row keeps the same key.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.malId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.englishTitle)
        statement.bindText(5, entity.romajiTitle)
        statement.bindText(6, entity.nativeTitle)
        statement.bindText(7, entity.coverImage)
        statement.bindText(8, entity.bannerImage)
        statement.bindText(9, entity.synopsis)
        // rating goes through bindDouble, the only REAL column in the statement.
        statement.bindDouble(10, entity.rating)
        statement.bindText(11, entity.ageRating)
        statement.bindText(12, entity.quality)
        // year and totalEpisodes are widened from Int to Long for binding.
        statement.bindLong(13, entity.year.toLong())
        statement.bindText(14, entity.season)
        statement.bindText(15, entity.status)
        statement.bindText(16, entity.type)
        statement.bindLong(17, entity.totalEpisodes.toLong())
        statement.bindText(18, entity.genres)
        statement.bindText(19, entity.studio)
        statement.bindText(20, entity.scheduleDay)
        statement.bindText(21, entity.scheduleTime)
        // Flags are stored as 1L or 0L to match the DAO's integer comparisons.
        statement.bindLong(22, if (entity.isFavorite) 1L else 0L)
        statement.bindLong(23, if (entity.isInWatchlist) 1L else 0L)
        statement.bindLong(24, if (entity.isCompleted) 1L else 0L)
        // Null next-airing values bind as SQL NULL, clearing whatever the row held before.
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
        statement.bindLong(29, entity.lastUpdated)
        // The same entity id, bound a second time, picks the row to update. An entity whose id is
        // not stored updates nothing.
        statement.bindText(30, entity.id)
      }
    }
