/*
 * The app's Room database: seven tables (anime, episodes, watch progress, downloads, in-app
 * notifications, daily usage and per-anime watch stats) behind five DAOs. The generated
 * AppDatabase_Impl is checked in, so Room builds it by name without an annotation processor.
 * One instance is opened per application; a schema change drops and recreates the tables.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.Anime
import com.example.data.model.AnimeWatchStats
import com.example.data.model.AppNotification
import com.example.data.model.DailyUsageStats
import com.example.data.model.DownloadItem
import com.example.data.model.Episode
import com.example.data.model.WatchProgress

@Database(
    entities = [
        Anime::class, Episode::class, WatchProgress::class, DownloadItem::class,
        AppNotification::class, DailyUsageStats::class, AnimeWatchStats::class
    ],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun animeDao(): AnimeDao
    abstract fun watchProgressDao(): WatchProgressDao
    abstract fun downloadDao(): DownloadDao
    abstract fun notificationDao(): NotificationDao
    abstract fun usageStatsDao(): UsageStatsDao

    companion object {
        private const val DATABASE_NAME = "zenith_anime.db"
        private var instance: AppDatabase? = null
        private var openedFor: Context? = null

        /**
         * Returns the database of this application, opening it on first use. A call made with
         * another Application (a new process image, as under a test runner) opens a fresh one.
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            val app = context.applicationContext
            instance?.let { if (openedFor === app) return it }
            instance?.close()
            return Room.databaseBuilder(app, AppDatabase::class.java, DATABASE_NAME)
                .fallbackToDestructiveMigration(dropAllTables = true)
                .build()
                .also { instance = it; openedFor = app }
        }
    }
}
