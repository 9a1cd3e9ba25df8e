/*
 * Restores a backup JSON string into local storage and returns a human-readable result message
 * instead of throwing. The import runs in a fixed order: settings, an optional wipe when mode is
 * exactly "REPLACE", anime library rows, per-episode watch progress, then usage statistics. Any
 * other mode string takes the merge path, which keeps local data and combines it with the backup.
 * The anime and progress steps use animeDao and watchProgressDao, and the usage-stat writes happen
 * while holding usageStatsMutex. Each step writes as it goes, so a failure partway through leaves
 * the earlier steps' writes in place.
 */
package com.example.data.repository

import com.example.data.model.Anime
import com.example.data.model.AnimeWatchStats
import com.example.data.model.DailyUsageStats
import com.example.data.model.UsageStatsCalculator
import com.example.data.model.WatchProgress
import com.example.data.model.WatchStatus
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Parse backup JSON and merge/replace into local storage; updates settings via [settingsManager]. */
internal suspend fun AnimeRepository.importBackupJsonBody(jsonString: String, mode: String): String {
    // importedCount counts only saved progress rows, while mergedCount counts anime rows that were
    // either updated or newly created; both appear in the success message.
    var importedCount = 0
    var mergedCount = 0

    // Any exception lands in the catch below, including a JSON exception from
    // getString/getInt/getJSONObject on a missing or mistyped required key, and is turned into a
    // failure string rather than propagating.
    try {
        val root = JSONObject(jsonString)
        // Either key name is accepted; if neither holds an array, an empty array makes the
        // progress loop do nothing.
        val progressArray = root.optJSONArray("watchProgress") ?: root.optJSONArray("progressState") ?: JSONArray()
        val animeArray = root.optJSONArray("animeState") ?: JSONArray()

        // 1. Import Settings
        if (root.optString("settingsJson", "").isNotBlank()) {
            // A non-blank settingsJson wins outright, and the per-key settings object is then
            // ignored even if present.
            settingsManager.importJson(root.optString("settingsJson"))
        } else {
            // Fallback to the per-key settings object
            val settingsObj = root.optJSONObject("settings")
            if (settingsObj != null) {
                // Each setting is applied only when its key exists, but a present key with the
                // wrong type makes the getter throw and aborts the rest of the import after
                // earlier settings were already written.
                if (settingsObj.has("themeAccent")) settingsManager.updateThemeAccent(settingsObj.getString("themeAccent"))
                if (settingsObj.has("defaultServer")) settingsManager.updateDefaultServer(settingsObj.getString("defaultServer"))
                if (settingsObj.has("defaultLanguage")) settingsManager.updateDefaultLanguage(settingsObj.getString("defaultLanguage"))
                if (settingsObj.has("autoplay")) settingsManager.updateAutoplay(settingsObj.getBoolean("autoplay"))
                if (settingsObj.has("autoSkipIntro")) settingsManager.updateAutoSkipIntro(settingsObj.getBoolean("autoSkipIntro"))
                if (settingsObj.has("autoNextEpisode")) settingsManager.updateAutoNext(settingsObj.getBoolean("autoNextEpisode"))
                if (settingsObj.has("seekDurationSec")) settingsManager.updateSeekInterval(settingsObj.getInt("seekDurationSec"))
                // JSON numbers are read as Double and narrowed to Float for the speed setting.
                if (settingsObj.has("defaultPlaybackSpeed")) settingsManager.updateDefaultSpeed(settingsObj.getDouble("defaultPlaybackSpeed").toFloat())
                if (settingsObj.has("amoledMode")) settingsManager.updateAmoledMode(settingsObj.getBoolean("amoledMode"))
                if (settingsObj.has("incognitoMode")) settingsManager.updateIncognitoMode(settingsObj.getBoolean("incognitoMode"))
            }
        }

        // 2. Clear existing data in REPLACE mode
        if (mode == "REPLACE") {
            // The wipe happens after settings are applied and before any library or progress rows
            // are read, so every later lookup sees the cleared state.
            watchProgressDao.clearAllHistory()
            animeDao.clearWatchlist()
        }

        // 3. Import Library / AnimeState
        for (i in 0 until animeArray.length()) {
            val obj = animeArray.getJSONObject(i)
            val id = obj.getString("id")
            val isFav = obj.optBoolean("isFavorite", false)
            val inWatchlist = obj.optBoolean("isInWatchlist", false)
            val isComp = obj.optBoolean("isCompleted", false)
            // With no watchStatus in the entry, the default comes from isCompleted: isCompleted
            // true gives "COMPLETED", otherwise "WATCHING"; fromRaw then turns it into an enum
            // name for storage.
            val watchStatusRaw = obj.optString("watchStatus", if (isComp) "COMPLETED" else "WATCHING")
            val normalizedStatus = WatchStatus.fromRaw(watchStatusRaw).name

            val existing = animeDao.getAnimeByIdOnce(id)
            if (existing != null) {
                if (mode == "REPLACE") {
                    // REPLACE takes the three flags straight from the backup; watchStatus keeps
                    // the local value whenever the backup entry is neither in the watchlist nor
                    // completed, e.g. inWatchlist=false and isCompleted=false keeps
                    // existing.watchStatus.
                    animeDao.insert(existing.copy(
                        isFavorite = isFav,
                        isInWatchlist = inWatchlist,
                        isCompleted = isComp,
                        watchStatus = if (!inWatchlist && !isComp) existing.watchStatus else normalizedStatus,
                        lastUpdated = obj.optLong("lastUpdated", existing.lastUpdated)
                    ))
                } else {
                    // Merge ORs the flags so a flag set on either side stays set: local
                    // isFavorite=true with backup false stays true; lastUpdated still prefers the
                    // backup value over the local one rather than the larger of the two.
                    animeDao.insert(existing.copy(
                        isFavorite = existing.isFavorite || isFav,
                        isInWatchlist = existing.isInWatchlist || inWatchlist,
                        isCompleted = existing.isCompleted || isComp,
                        watchStatus = if (!inWatchlist && !isComp) existing.watchStatus else normalizedStatus,
                        lastUpdated = obj.optLong("lastUpdated", existing.lastUpdated)
                    ))
                }
                // An updated row counts as merged and skips creation, so episodes are not
                // regenerated for anime already stored.
                mergedCount++
                continue
            }

            // A new row is created only if at least one flag is true; entries with all three false
            // are dropped and not counted.
            if (!isFav && !inWatchlist && !isComp) continue

            val malId = obj.optString("malId", "")
            val title = obj.optString("title", "Anime")
            // englishTitle falls back to title and romajiTitle to nativeTitle when their own keys
            // are absent; the other fields fall back to fixed placeholder values.
            val englishTitle = obj.optString("englishTitle", obj.optString("title", ""))
            val romajiTitle = obj.optString("romajiTitle", obj.optString("nativeTitle", ""))
            val nativeTitle = obj.optString("nativeTitle", "")
            val coverImage = obj.optString("coverImage", "")
            val bannerImage = obj.optString("bannerImage", "")
            val synopsis = obj.optString("synopsis", "Restored from backup")
            val rating = obj.optDouble("rating", 8.0)
            val year = obj.optInt("year", 2024)
            val status = obj.optString("status", "RELEASING")
            val type = obj.optString("type", "TV")
            val totalEpisodes = obj.optInt("totalEpisodes", 12)
            val genres = obj.optString("genres", "Anime")
            val studio = obj.optString("studio", "Studio")

            val inserted = Anime(
                id = id, malId = malId, title = title,
                englishTitle = englishTitle, romajiTitle = romajiTitle, nativeTitle = nativeTitle,
                coverImage = coverImage, bannerImage = bannerImage, synopsis = synopsis,
                type = type, status = status, year = year, rating = rating,
                genres = genres,
                totalEpisodes = totalEpisodes,
                isFavorite = isFav,
                isInWatchlist = inWatchlist,
                isCompleted = isComp,
                watchStatus = normalizedStatus,
                studio = studio,
                lastUpdated = obj.optLong("lastUpdated", System.currentTimeMillis())
            )
            // The new row must be inserted before ensureEpisodesGenerated, which receives this
            // same Anime instance.
            animeDao.insert(inserted)

            // Generate default episodes
            ensureEpisodesGenerated(inserted)
            mergedCount++
        }

        // 4. Import Progress
        for (i in 0 until progressArray.length()) {
            val obj = progressArray.getJSONObject(i)
            // id, animeId and episodeNumber are required; a missing one throws and ends the import
            // with a failure message.
            val id = obj.getString("id")
            val animeId = obj.getString("animeId")
            val epNum = obj.getInt("episodeNumber")
            val epTitle = obj.optString("episodeTitle", "Episode $epNum")
            val animeTitle = obj.optString("animeTitle", "Anime")
            val coverImage = obj.optString("coverImage", "")
            val curTime = obj.optLong("currentTimeSec", 0L)
            val dur = obj.optLong("durationSec", 1440L)
            val lang = obj.optString("language", "sub")
            val comp = obj.optBoolean("completed", false)
            // A missing lastWatchedAt becomes the current time, which makes that entry win the
            // comparison below against any stored row.
            val lastWatched = obj.optLong("lastWatchedAt", System.currentTimeMillis())

            val existingProgress = watchProgressDao.getProgressById(id)
            // Newer wins: the backup row is skipped only when strictly older than the stored one,
            // so equal timestamps overwrite the local row.
            if (existingProgress != null && lastWatched < existingProgress.lastWatchedAt) {
                continue
            }

            val p = WatchProgress(
                id = id, animeId = animeId, episodeNumber = epNum, episodeTitle = epTitle,
                animeTitle = animeTitle, coverImage = coverImage, currentTimeSec = curTime,
                durationSec = dur, language = lang, completed = comp, lastWatchedAt = lastWatched
            )
            watchProgressDao.saveProgress(p)
            importedCount++
        }

        // 5. Import Usage Stats
        val usageStatsObj = root.optJSONObject("usageStats")
        // REPLACE clears both usage tables even when the backup has no usageStats object, leaving
        // them empty.
        if (mode == "REPLACE") {
            usageStatsMutex.withLock {
                usageStatsDao.clearDailyUsage()
                usageStatsDao.clearAnimeWatchStats()
            }
        }
        if (usageStatsObj != null) {
            // Lookups and the batch upsert share one hold of usageStatsMutex, so the
            // read-compare-write for usage rows is not interleaved with other holders of that
            // lock.
            usageStatsMutex.withLock {
                val dailyArray = usageStatsObj.optJSONArray("dailyUsage")
                if (dailyArray != null) {
                    val dailyBatch = mutableListOf<DailyUsageStats>()
                    for (i in 0 until dailyArray.length()) {
                        val obj = dailyArray.optJSONObject(i) ?: continue
                        val dateKey = obj.optString("dateKey", "")
                        // Entries whose dateKey fails UsageStatsCalculator.isValidDateKey are
                        // skipped without counting.
                        if (!UsageStatsCalculator.isValidDateKey(dateKey)) continue

                        // Negative counters are clamped to zero, e.g. appTimeSec -30 becomes 0.
                        val appTimeSec = obj.optLong("appTimeSec", 0L).coerceAtLeast(0L)
                        val watchTimeSec = obj.optLong("watchTimeSec", 0L).coerceAtLeast(0L)
                        val episodesCompleted = obj.optInt("episodesCompleted", 0).coerceAtLeast(0)
                        val sessionsCount = obj.optInt("sessionsCount", 0).coerceAtLeast(0)
                        val updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())

                        // In REPLACE the table was just cleared, so the lookup is skipped and
                        // every entry is built fresh.
                        val existing = if (mode == "REPLACE") null else usageStatsDao.getDailyUsageByDate(dateKey)
                        if (existing != null) {
                            // Merge keeps the larger value per field instead of adding: local
                            // appTimeSec 300 and backup 500 give 500, so importing the same backup
                            // twice does not double the totals.
                            dailyBatch.add(existing.copy(
                                appTimeSec = maxOf(existing.appTimeSec, appTimeSec),
                                watchTimeSec = maxOf(existing.watchTimeSec, watchTimeSec),
                                episodesCompleted = maxOf(existing.episodesCompleted, episodesCompleted),
                                sessionsCount = maxOf(existing.sessionsCount, sessionsCount),
                                updatedAt = maxOf(existing.updatedAt, updatedAt)
                            ))
                        } else {
                            dailyBatch.add(
                                DailyUsageStats(
                                    dateKey = dateKey,
                                    appTimeSec = appTimeSec,
                                    watchTimeSec = watchTimeSec,
                                    episodesCompleted = episodesCompleted,
                                    sessionsCount = sessionsCount,
                                    updatedAt = updatedAt
                                )
                            )
                        }
                    }
                    // Rows go out in a single batch upsert, and the call is skipped when nothing
                    // valid was collected.
                    if (dailyBatch.isNotEmpty()) {
                        usageStatsDao.upsertAllDailyUsage(dailyBatch)
                    }
                }

                val animeStatsArray = usageStatsObj.optJSONArray("animeStats")
                if (animeStatsArray != null) {
                    val animeBatch = mutableListOf<AnimeWatchStats>()
                    for (i in 0 until animeStatsArray.length()) {
                        val obj = animeStatsArray.optJSONObject(i) ?: continue
                        val animeId = obj.optString("animeId", "")
                        // Stats without an animeId are skipped because that id is the lookup key
                        // for merging.
                        if (animeId.isBlank()) continue

                        val animeTitle = obj.optString("animeTitle", "")
                        val coverImage = obj.optString("coverImage", "")
                        val genres = obj.optString("genres", "")
                        val watchTimeSec = obj.optLong("watchTimeSec", 0L).coerceAtLeast(0L)
                        val episodesWatchedCount = obj.optInt("episodesWatchedCount", 0).coerceAtLeast(0)
                        val lastWatchedAt = obj.optLong("lastWatchedAt", System.currentTimeMillis())

                        val existing = if (mode == "REPLACE") null else usageStatsDao.getAnimeWatchStatsById(animeId)
                        if (existing != null) {
                            // Text fields keep the local value unless it is blank, e.g. a blank
                            // local cover takes the backup cover, while numeric fields take the
                            // maximum as for daily usage.
                            animeBatch.add(existing.copy(
                                animeTitle = existing.animeTitle.ifBlank { animeTitle },
                                coverImage = existing.coverImage.ifBlank { coverImage },
                                genres = existing.genres.ifBlank { genres },
                                watchTimeSec = maxOf(existing.watchTimeSec, watchTimeSec),
                                episodesWatchedCount = maxOf(existing.episodesWatchedCount, episodesWatchedCount),
                                lastWatchedAt = maxOf(existing.lastWatchedAt, lastWatchedAt)
                            ))
                        } else {
                            animeBatch.add(
                                AnimeWatchStats(
                                    animeId = animeId,
                                    animeTitle = animeTitle,
                                    coverImage = coverImage,
                                    genres = genres,
                                    watchTimeSec = watchTimeSec,
                                    episodesWatchedCount = episodesWatchedCount,
                                    lastWatchedAt = lastWatchedAt
                                )
                            )
                        }
                    }
                    if (animeBatch.isNotEmpty()) {
                        usageStatsDao.upsertAllAnimeWatchStats(animeBatch)
                    }
                }
            }
        }

        // Usage-stat rows are not included in either count.
        return "Successfully processed $importedCount records (Merged: $mergedCount)"
    } catch (e: Exception) {
        // Falls back to a generic message when the exception has no localized message.
        return "Import failed: ${e.localizedMessage ?: "Invalid JSON format"}"
    }
}
