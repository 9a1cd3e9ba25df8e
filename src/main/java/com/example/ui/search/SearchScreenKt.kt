/*
 * Private helpers for a search screen. Thin read/write wrappers sit over Compose State and
 * MutableState holders that the caller owns and passes in. Two helpers keep a list of recent
 * searches in SharedPreferences, and triggerSearch turns the query and filter states into a
 * repository call run on a coroutine. triggerSearch reads the states and sets the searching flag.
 * It records the query and launches the call, then writes the results and clears the flag when the
 * call returns. While incognito mode is on, recent searches are neither updated nor stored.
 */
@file:JvmName("SearchScreenKt")

package com.example.ui.search

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.Anime
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// ─── Supporting building blocks ──────────────────────────────────────────────

private fun readSettings(settings: State<AppSettings>): AppSettings {
    // Read again on every recent-search call, so switching incognitoMode on or off takes effect
    // with the next query.
    return settings.value
}

private fun readSearchQuery(searchQuery: State<String>): String {
    return searchQuery.value
}

private fun writeSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

private fun readSelectedGenre(selectedGenre: State<String>): String {
    return selectedGenre.value
}

private fun writeSelectedGenre(selectedGenre: MutableState<String>, value: String) {
    selectedGenre.value = value
}

private fun readIsSearchingOnline(isSearchingOnline: State<Boolean>): Boolean {
    return isSearchingOnline.value
}

private fun writeIsSearchingOnline(isSearchingOnline: MutableState<Boolean>, value: Boolean) {
    isSearchingOnline.value = value
}

private fun readIsRouletteRolling(isRouletteRolling: State<Boolean>): Boolean {
    return isRouletteRolling.value
}

private fun writeIsRouletteRolling(isRouletteRolling: MutableState<Boolean>, value: Boolean) {
    isRouletteRolling.value = value
}

private fun readOnlineResults(onlineResults: State<List<Anime>>): List<Anime> {
    return onlineResults.value
}

private fun writeOnlineResults(onlineResults: MutableState<List<Anime>>, value: List<Anime>) {
    onlineResults.value = value
}

private fun readSelectedQuickActionAnime(selectedQuickActionAnime: State<Anime?>): Anime? {
    return selectedQuickActionAnime.value
}

private fun writeSelectedQuickActionAnime(selectedQuickActionAnime: MutableState<Anime?>, anime: Anime?) {
    selectedQuickActionAnime.value = anime
}

private fun readShowFilterSheet(showFilterSheet: State<Boolean>): Boolean {
    return showFilterSheet.value
}

private fun writeShowFilterSheet(showFilterSheet: MutableState<Boolean>, value: Boolean) {
    showFilterSheet.value = value
}

private fun readFilterFormat(filterFormat: State<String>): String {
    return filterFormat.value
}

private fun writeFilterFormat(filterFormat: MutableState<String>, value: String) {
    filterFormat.value = value
}

private fun readFilterStatus(filterStatus: State<String>): String {
    return filterStatus.value
}

private fun writeFilterStatus(filterStatus: MutableState<String>, value: String) {
    filterStatus.value = value
}

private fun readFilterSeason(filterSeason: State<String>): String {
    return filterSeason.value
}

private fun writeFilterSeason(filterSeason: MutableState<String>, value: String) {
    filterSeason.value = value
}

private fun readFilterSort(filterSort: State<String>): String {
    return filterSort.value
}

private fun writeFilterSort(filterSort: MutableState<String>, value: String) {
    filterSort.value = value
}

private fun readFilterAdult(filterAdult: State<String>): String {
    return filterAdult.value
}

private fun writeFilterAdult(filterAdult: MutableState<String>, value: String) {
    filterAdult.value = value
}

private fun readRecentSearches(recentSearches: State<List<String>>): List<String> {
    return recentSearches.value
}

private fun writeRecentSearches(recentSearches: MutableState<List<String>>, value: List<String>) {
    recentSearches.value = value
}

/**
 * Incognito mode blocks both the in-memory list and the stored copy. Otherwise the list is joined
 * with newlines into one string under "recent_queries".
 */
private fun saveRecentSearches(searchPrefs: SharedPreferences, settings: State<AppSettings>, recentSearches: MutableState<List<String>>, list: List<String>) {
    if (readSettings(settings).incognitoMode) return
    writeRecentSearches(recentSearches, list)
    // apply() updates the preferences in memory at once and writes them to disk in the background,
    // without returning a result.
    searchPrefs.edit().putString("recent_queries", list.joinToString("\n")).apply()
}

/**
 * Puts the newest query first, drops case-insensitive duplicates and keeps at most 8. Example: the
 * list ["Naruto", "Bleach"] and query " naruto " give trimmed "naruto", filtered ["Bleach"] and
 * updated ["naruto", "Bleach"].
 */
private fun addRecentSearch(settings: State<AppSettings>, recentSearches: MutableState<List<String>>, searchPrefs: SharedPreferences, query: String) {
    if (readSettings(settings).incognitoMode) return
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return
    val filtered = readRecentSearches(recentSearches).filterNot { it.equals(trimmed, ignoreCase = true) }
    val updated = (listOf(trimmed) + filtered).take(8)
    saveRecentSearches(searchPrefs, settings, recentSearches, updated)
}

private fun readLocalAnime(localAnime: State<List<Anime>>): List<Anime> {
    return localAnime.value
}

// The most recently launched search; an earlier one is cancelled when a new one starts.
private var searchJob: Job? = null

// null leaves adult content unfiltered
private fun resolveIsAdultParam(genreValue: String, adultMode: String): Boolean? = when {
    // A genre of "Hentai" or "18+" forces true whatever the adult mode is. Otherwise "18+ Only"
    // gives true, "Include 18+" gives null, and every other mode, such as "SFW Only", gives false.
    // Example: genre "Action" with "Include 18+" gives null.
    genreValue.equals("Hentai", true) || genreValue.equals("18+", true) -> true
    adultMode == "18+ Only" -> true
    adultMode == "Include 18+" -> null
    else -> false
}

/**
 * The default arguments read the current state when the call is made. Callers can therefore pass a
 * different query, genre or adult mode without writing that state first.
 */
private fun triggerSearch(
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    selectedGenre: MutableState<String>,
    filterAdult: MutableState<String>,
    filterFormat: MutableState<String>,
    filterStatus: MutableState<String>,
    filterSeason: MutableState<String>,
    isSearchingOnline: MutableState<Boolean>,
    settings: State<AppSettings>,
    recentSearches: MutableState<List<String>>,
    searchPrefs: SharedPreferences,
    repository: AnimeRepository,
    filterSort: MutableState<String>,
    onlineResults: MutableState<List<Anime>>,
    q: String = readSearchQuery(searchQuery),
    genreOverride: String = readSelectedGenre(selectedGenre),
    adultOverride: String = readFilterAdult(filterAdult),
    forceFilterQuery: Boolean = false,
) {
    val trimmed = q.trim()
    // A filter counts as active when it differs from its default, or when forceFilterQuery is set.
    // Sort is not checked. Example: query "a" with every default starts no search, but query "a"
    // with format "TV" searches with query "a".
    val hasActiveFilter = genreOverride != "All" ||
        readFilterFormat(filterFormat) != "All" || readFilterStatus(filterStatus) != "All" ||
        readFilterSeason(filterSeason) != "All" || adultOverride != "SFW Only" || forceFilterQuery

    // If neither condition holds, nothing changes: earlier results and the searching flag stay as
    // they were.
    if (trimmed.length >= 2 || hasActiveFilter) {
        writeIsSearchingOnline(isSearchingOnline, true)
        if (trimmed.length >= 2) {
            // Only queries of two or more characters are recorded, so a search driven by filters
            // alone adds nothing to recent searches.
            addRecentSearch(settings, recentSearches, searchPrefs, trimmed)
        }
        // Format, status, season and sort are read inside the coroutine, when it runs. Query,
        // genre and adult mode are fixed when triggerSearch is called.
        searchJob?.cancel()
        searchJob = scope.launch {
            // A blank query becomes null, so a search by filters alone sends no text.
            val queryParam    = trimmed.ifBlank { null }
            val formatParam   = readFilterFormat(filterFormat).takeIf { it != "All" }
            val statusParam   = readFilterStatus(filterStatus).takeIf { it != "All" }
            val seasonParam   = readFilterSeason(filterSeason).takeIf { it != "All" }
            val sortParam     = readFilterSort(filterSort)
            // "All" means no genre tag. Any other genre is sent as the tag and is also checked by
            // resolveIsAdultParam.
            val genreParam    = genreOverride.takeIf { it != "All" }
            val isAdultParam  = resolveIsAdultParam(genreOverride, adultOverride)
            val results = repository.searchOnlineFiltered(
                query   = queryParam,
                format  = formatParam,
                status  = statusParam,
                season  = seasonParam,
                sort    = sortParam,
                tag     = genreParam,
                isAdult = isAdultParam,
            )
            // Results are written before the searching flag is cleared.
            ensureActive()
            writeOnlineResults(onlineResults, results)
            writeIsSearchingOnline(isSearchingOnline, false)
        }
    }
}
