/*
 * Builds a search screen: the text field and search button run an asynchronous repository query, a
 * loading pill shows while it runs, and the results fill an adaptive grid of cards. Recent queries
 * are saved in SharedPreferences as one newline-joined string. They appear as tappable entries
 * that rerun the search, and they can be cleared. All state, including the filter values passed
 * into every search, lives in remembered Compose state inside SearchScreen. Two extension helpers
 * emit the lazy list and grid items from that state.
 */
package com.example.ui.search

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Anime
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import com.example.util.SettingsStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    repository: AnimeRepository,
    onAnimeClick: (Anime) -> Unit
) {
    val context = LocalContext.current
    // Until the settings flow emits, the screen renders with a default AppSettings(), so cards and
    // the recent-search loader first see default values.
    val settings by SettingsStore(context).settingsFlow.collectAsState(initial = AppSettings())
    val scope = rememberCoroutineScope()

    val themeAccent = MaterialTheme.colorScheme.primary
    val surfaceColor = MaterialTheme.colorScheme.surface

    var searchQuery by remember { mutableStateOf("") }
    var selectedGenre by remember { mutableStateOf<String?>(null) }
    var selectedQuickActionAnime by remember { mutableStateOf<Anime?>(null) }

    var showFilterSheet by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()

    // Advanced filters
    var filterAdult by remember { mutableStateOf(false) }
    var filterFormat by remember { mutableStateOf<String?>(null) }
    var filterStatus by remember { mutableStateOf<String?>(null) }
    var filterSeason by remember { mutableStateOf<String?>(null) }
    var filterSort by remember { mutableStateOf<String?>(null) }

    var isSearchingOnline by remember { mutableStateOf(false) }
    var onlineResults by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // The grid shows exactly what the repository returned, with no further filtering on the
    // client.
    val filteredAnime = onlineResults

    // Recent searches history, persisted in SharedPreferences
    val searchPrefs = remember { context.getSharedPreferences("search_history", Context.MODE_PRIVATE) }
    // Because of remember, the history is read from preferences only on first composition; later
    // changes to settings do not reload it.
    var recentSearches by remember { mutableStateOf(loadRecentSearches(searchPrefs, settings)) }

    // State is updated before the write so the UI recomposes at once; apply() then persists
    // asynchronously, e.g. ["naruto","bleach"] is stored as "naruto\nbleach" under
    // "recent_searches".
    fun saveRecentSearches(list: List<String>) {
        recentSearches = list
        searchPrefs.edit().putString("recent_searches", list.joinToString("\n")).apply()
    }

    // Genre, format and adult default to the state values at call time, while status, season and
    // sort are always read from state inside the call.
    fun triggerSearch(
        query: String,
        genre: String? = selectedGenre,
        format: String? = filterFormat,
        adult: Boolean = filterAdult
    ) {
        // Setting the loading flag and clearing old results before launching shows the pill and
        // empties the grid right away, not only after the network returns.
        isSearchingOnline = true
        onlineResults = emptyList()
        // Only non-blank queries not already in the list are added, and they go to the front: with
        // ["a","b"], searching "c" gives ["c","a","b"], while searching "a" leaves the order as it
        // is.
        if (query.isNotBlank() && !recentSearches.contains(query)) {
            saveRecentSearches(listOf(query) + recentSearches)
        }
        // The coroutine runs in the composition's scope, so it is cancelled if SearchScreen leaves
        // composition before the repository returns.
        searchJob?.cancel()
        searchJob = scope.launch {
            // Blank queries are still sent to the repository; the blank check above only keeps
            // them out of the history.
            val results = repository.searchMultiProvider(query, adult, genre, format, filterStatus, filterSeason, filterSort)
            ensureActive()
            onlineResults = results
            isSearchingOnline = false
        }
    }

    // Declared as a LazyListScope extension so it can be called inside LazyRow's content while
    // closing over recentSearches and triggerSearch.
    fun LazyListScope.recentSearchItems() {
        items(recentSearches) { query ->
            Row(
                modifier = Modifier.clickable {
                    // The field text is set first so the box shows the string being searched, then
                    // the search runs with the current filter values.
                    searchQuery = query
                    triggerSearch(query)
                }.padding(vertical = 10.dp, horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Info, contentDescription = null, tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f), modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(10.dp))
                Text(query, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            // Searches whatever is currently in the field, together with the filter state as it
            // stands at the moment of the click.
            IconButton(onClick = { triggerSearch(searchQuery) }) {
                Icon(Icons.Default.Search, contentDescription = "Search")
            }
            IconButton(onClick = { showFilterSheet = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Filters")
            }
        }

        // Loading pill shown while the online catalog is queried
        AnimatedVisibility(visible = isSearchingOnline) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(surfaceColor)
                        .border(0.5.dp, themeAccent.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = themeAccent, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Searching AniList catalog...", color = themeAccent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // The Clear button and history row appear only while history exists; saving an empty list
        // writes an empty string and hides this whole block on the next recomposition.
        if (recentSearches.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = { saveRecentSearches(emptyList()) }) {
                    Text("Clear")
                }
            }
            LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                recentSearchItems()
            }
        }

        // Adaptive fits as many columns as allow each to be at least 140dp wide, e.g. a 360dp
        // screen minus 32dp of padding leaves 328dp, which gives 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)
        ) {
            filteredAnimeItems(
                filteredAnime = filteredAnime,
                onAnimeClick = onAnimeClick,
                onQuickActionSelect = { selectedQuickActionAnime = it },
                settings = settings
            )
        }
    }

    // Dismissing the sheet clears showFilterSheet, which removes the sheet from composition.
    if (showFilterSheet) {
        ModalBottomSheet(
            onDismissRequest = { showFilterSheet = false },
            sheetState = sheetState
        ) {
        }
    }
}

/**
 * Emits one PlaylistCard per result with the anime id as the item key. Lazy grids require keys to
 * be unique, so the result list must not hold two entries with the same id.
 */
private fun LazyGridScope.filteredAnimeItems(
    filteredAnime: List<Anime>,
    onAnimeClick: (Anime) -> Unit,
    onQuickActionSelect: (Anime) -> Unit,
    settings: AppSettings
) {
    // The card's quick-action callback takes no argument, so this lambda passes the card's own
    // anime up, and SearchScreen stores it in selectedQuickActionAnime.
    items(
        items = filteredAnime,
        key = { it.id }
    ) { anime ->
        PlaylistCard(
            anime = anime,
            contextType = "search",
            settings = settings,
            onAnimeClick = onAnimeClick,
            onQuickActionSelect = {
                onQuickActionSelect(anime)
            }
        )
    }
}
