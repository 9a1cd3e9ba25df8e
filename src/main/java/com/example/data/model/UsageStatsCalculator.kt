/*
 * Turns per-day usage rows and per-anime watch rows into one summary for a chosen range, using
 * "yyyy-MM-dd" date keys throughout. Date keys are checked by regex, parsed strictly into a
 * calendar fixed at noon, shifted by whole days and formatted back, so day arithmetic never runs
 * on raw strings. computeSummary filters daily rows to the range, sums clamped totals, averages
 * them over a range-dependent day count, builds a fixed-length chart ending today and ranks anime
 * and genres. computeStreaks reads the unfiltered daily map. Keys are zero-padded, so string order
 * equals date order, which the range check and the sorted streak set rely on.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object UsageStatsCalculator {
    private val dateKeyPattern = Regex("""\d{4}-\d{2}-\d{2}""")

    fun localDateKey(epochMillis: Long = System.currentTimeMillis()): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMillis))
    }

    fun isValidDateKey(dateKey: String): Boolean {
        return dateKeyPattern.matches(dateKey)
    }

    fun shiftDateKey(baseDateKey: String, deltaDays: Int): String {
        // A key that cannot be parsed falls back to the current date, so the result is relative to
        // now instead of failing.
        val cal = parseCalendar(baseDateKey) ?: Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, deltaDays)
        return formatCalendarKey(cal)
    }

    fun shortDayLabel(dateKey: String): String {
        // A key that matches the pattern but fails strict parsing shows its month-day tail instead
        // of a weekday.
        val cal = parseCalendar(dateKey) ?: return dateKey.takeLast(5)
        return SimpleDateFormat("EEE", Locale.US).format(cal.time)
    }

    fun formatDuration(totalSec: Long): String {
        // Negative input clamps to "0s". Worked example: 90061 s gives 1501 minutes and 25 hours,
        // so "1d 1h"; minutes are dropped once days are shown, while 3660 s gives "1h 1m".
        val safe = totalSec.coerceAtLeast(0L)
        if (safe < 60L) return "${safe}s"
        val totalMinutes = safe / 60L
        val hours = totalMinutes / 60L
        val minutes = totalMinutes % 60L
        return when {
            hours >= 24L -> {
                val days = hours / 24L
                val remHours = hours % 24L
                if (remHours > 0L) "${days}d ${remHours}h" else "${days}d"
            }
            hours > 0L -> if (minutes > 0L) "${hours}h ${minutes}m" else "${hours}h"
            else -> "${minutes}m"
        }
    }

    fun computeSummary(
        dailyList: List<DailyUsageStats>,
        animeList: List<AnimeWatchStats>,
        range: UsageStatsRange,
        todayKey: String = localDateKey(),
        topAnimeLimit: Int = 8,
        topGenresLimit: Int = 6
    ): UsageStatsSummary {
        // Rows with malformed keys are dropped before totals and streaks; for a duplicate key
        // associateBy keeps the later row.
        val dailyByKey = dailyList
            .filter { isValidDateKey(it.dateKey) }
            .associateBy { it.dateKey }
        // Cutoff is days-1 before today, so WEEK_7 with today T keeps T-6..T inclusive; future
        // keys fall outside. ALL_TIME has null days and keeps every row.
        val cutoffKey = range.days?.let { shiftDateKey(todayKey, -(it - 1)) }
        val filteredDaily = dailyByKey.values.filter { row ->
            cutoffKey == null || row.dateKey in cutoffKey..todayKey
        }
        val totalWatch = filteredDaily.sumOf { it.watchTimeSec.coerceAtLeast(0L) }
        val totalApp = filteredDaily.sumOf { it.appTimeSec.coerceAtLeast(0L) }
        val totalEps = filteredDaily.sumOf { it.episodesCompleted.coerceAtLeast(0) }
        val totalSessions = filteredDaily.sumOf { it.sessionsCount.coerceAtLeast(0) }
        // Same activity rule as computeStreaks.
        val activeDays = filteredDaily.count { it.watchTimeSec > 0L || it.appTimeSec > 0L || it.episodesCompleted > 0 }
        // Fixed ranges divide by calendar length even when days lack rows; ALL_TIME divides by
        // active days, at least 1 to avoid dividing by zero. Example: 3600 s in WEEK_7 averages
        // 514 s after integer division.
        val denominatorDays = when (range) {
            UsageStatsRange.TODAY -> 1L
            UsageStatsRange.WEEK_7 -> 7L
            UsageStatsRange.MONTH_30 -> 30L
            UsageStatsRange.ALL_TIME -> activeDays.coerceAtLeast(1).toLong()
        }
        val averageDaily = totalWatch / denominatorDays
        // Streaks use every valid row, not only those inside the range.
        val streaks = computeStreaks(dailyByKey, todayKey)
        val chartDaySpan = when (range) {
            UsageStatsRange.TODAY -> 7
            UsageStatsRange.WEEK_7 -> 7
            UsageStatsRange.MONTH_30 -> 14
            UsageStatsRange.ALL_TIME -> 14
        }
        // Span 7 gives offsets -6..0, so the last point is today; days without a row become zero
        // points.
        val chartDays = (-(chartDaySpan - 1)..0).map { offset ->
            val dateKey = shiftDateKey(todayKey, offset)
            val stats = dailyByKey[dateKey]
            DailyActivityPoint(
                dateKey = dateKey,
                shortLabel = if (offset == 0) "Today" else shortDayLabel(dateKey),
                watchTimeSec = stats?.watchTimeSec?.coerceAtLeast(0L) ?: 0L,
                appTimeSec = stats?.appTimeSec?.coerceAtLeast(0L) ?: 0L,
                episodesCompleted = stats?.episodesCompleted?.coerceAtLeast(0) ?: 0
            )
        }
        // Ties on watch time are broken by episodes, then by most recent watch.
        val topAnime = animeList
            .filter { it.watchTimeSec > 0L || it.episodesWatchedCount > 0 }
            .sortedWith(
                compareByDescending<AnimeWatchStats> { it.watchTimeSec }
                    .thenByDescending { it.episodesWatchedCount }
                    .thenByDescending { it.lastWatchedAt }
            )
            .take(topAnimeLimit)
        // Blank names and "Anime" are dropped, and each title counts once per genre, so its full
        // watch time is added to every genre it lists.
        val topGenres = animeList
            .filter { it.watchTimeSec > 0L || it.episodesWatchedCount > 0 }
            .flatMap { stats ->
                stats.genres
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.equals("Anime", ignoreCase = true) }
                    .distinct()
                    .map { genre -> genre to stats }
            }
            .groupBy({ it.first }, { it.second })
            .map { (genre, rows) ->
                GenreWatchStat(
                    genre = genre,
                    watchTimeSec = rows.sumOf { it.watchTimeSec.coerceAtLeast(0L) },
                    animeCount = rows.map { it.animeId }.distinct().size
                )
            }
            .sortedWith(
                compareByDescending<GenreWatchStat> { it.watchTimeSec }
                    .thenByDescending { it.animeCount }
            )
            .take(topGenresLimit)

        return UsageStatsSummary(
            range = range,
            totalWatchTimeSec = totalWatch,
            totalAppTimeSec = totalApp,
            episodesCompleted = totalEps,
            sessionsCount = totalSessions,
            activeDays = activeDays,
            avgDailyWatchTimeSec = averageDaily,
            currentStreakDays = streaks.first,
            longestStreakDays = streaks.second,
            chartDays = chartDays,
            topAnime = topAnime,
            topGenres = topGenres
        )
    }

    private fun computeStreaks(
        dailyByKey: Map<String, DailyUsageStats>,
        todayKey: String
    ): Pair<Int, Int> {
        // The sorted set removes duplicates and orders keys chronologically for the run scan.
        val activeKeys = dailyByKey.values
            .filter { it.watchTimeSec > 0L || it.appTimeSec > 0L || it.episodesCompleted > 0 }
            .map { it.dateKey }
            .toSortedSet()
        if (activeKeys.isEmpty()) return 0 to 0

        // The current streak starts from yesterday when today has no activity yet.
        var cursor = if (activeKeys.contains(todayKey)) {
            todayKey
        } else {
            shiftDateKey(todayKey, -1)
        }
        var currentStreak = 0
        // Walks back one day at a time until the first inactive day.
        while (activeKeys.contains(cursor)) {
            currentStreak++
            cursor = shiftDateKey(cursor, -1)
        }

        var longestStreak = 0
        var run = 0
        var previousDateKey: String? = null
        activeKeys.forEach { dateKey ->
            run = if (previousDateKey != null && shiftDateKey(previousDateKey!!, 1) == dateKey) {
                run + 1
            } else {
                1
            }
            if (run > longestStreak) longestStreak = run
            previousDateKey = dateKey
        }
        return currentStreak to longestStreak
    }

    private fun parseCalendar(dateKey: String): Calendar? {
        if (!isValidDateKey(dateKey)) return null
        // Parse exceptions become null through getOrNull.
        return runCatching {
            // Non-lenient parsing rejects values that pass the regex but are not real dates, such
            // as month 13.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { isLenient = false }
                .parse(dateKey)
                ?: return null
            // Pinning the time to noon keeps whole-day shifts clear of midnight, so an hour lost
            // or gained in a day does not change the date.
            Calendar.getInstance().apply {
                time = date
                set(Calendar.HOUR_OF_DAY, 12)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
        }.getOrNull()
    }

    private fun formatCalendarKey(cal: Calendar): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    }
}
