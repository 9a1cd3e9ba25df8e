/*
 * Room insert adapter for Episode, writing nine columns with INSERT OR REPLACE, so an episode with
 * an existing id overwrites the stored one.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.example.data.model.Episode

class EpisodeInsertAdapter : EntityInsertAdapter<Episode>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `episodes` (`id`,`animeId`,`number`,`title`,`thumbnail`,`durationSec`,`hasSub`,`hasDub`,`isOffline`) VALUES (?,?,?,?,?,?,?,?,?)"

      /**
       * Placeholder indexes follow the column order in createQuery, starting at 1.
       */
      protected override fun bind(statement: SQLiteStatement, entity: Episode) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.animeId)
        // number and durationSec are Ints widened to Long for binding.
        statement.bindLong(3, entity.number.toLong())
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.thumbnail)
        statement.bindLong(6, entity.durationSec.toLong())
        // The three availability and offline flags are stored as 1L or 0L.
        statement.bindLong(7, if (entity.hasSub) 1L else 0L)
        statement.bindLong(8, if (entity.hasDub) 1L else 0L)
        statement.bindLong(9, if (entity.isOffline) 1L else 0L)
      }
    }
