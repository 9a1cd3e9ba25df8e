/*
 * Helper functions for a search screen's filter sheet and for quick list actions on anime entries.
 * The filter chip rows are LazyListScope extensions that read and write MutableState holders owned
 * by the caller, so a click recomposes the highlight. Only the adult-mode choice is also written
 * to the settings through repository.settingsManager. Applying the filters closes the sheet and
 * calls triggerSearch with immediate = true, passing the current query and every filter holder.
 * Quick actions launch coroutines on the supplied scope, change or delete list entries through the
 * repository, and then show a short Toast.
 */
package com.example.ui.search

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Anime
import com.example.data.model.AppSettings
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Restores the default filters and stores the SFW adult mode in the settings.
private fun resetFilters(
    repository: AnimeRepository,
    filterFormat: MutableState<String>,
    filterStatus: MutableState<String>,
    filterSeason: MutableState<String>,
    filterSort: MutableState<String>,
    filterAdult: MutableState<String>
) {
    // Sort resets to Popularity rather than All. Adult mode is reset both in local state and in
    // the settings, so the two stay in step.
    filterFormat.value = "All"
    filterStatus.value = "All"
    filterSeason.value = "All"
    filterSort.value = "Popularity"
    filterAdult.value = "SFW Only"
    repository.settingsManager.update { s -> s.copy(adultMode = "SFW Only") }
}

/**
 * The RowScope receiver lets this label be placed directly in a button's content row.
 */
@Composable
private fun RowScope.resetLabel(
    themeAccent: Color
) {
    Text("Reset", color = themeAccent, fontWeight = FontWeight.Bold)
}

/**
 * Unlike the other chip rows, a click here also copies the mode into the settings through
 * settingsManager.update, so the choice is kept beyond the local state.
 */
private fun LazyListScope.adultModeItems(
    adultModes: List<String>,
    filterAdult: MutableState<String>,
    repository: AnimeRepository,
    themeAccent: Color,
    bgColor: Color
) {
    // Selection is exact string equality with filterAdult, so duplicate entries in adultModes
    // would both show as selected.
    items(adultModes) { mode ->
        val isSelected = filterAdult.value == mode
        // A selected chip swaps colours: accent fill with background-coloured text and an accent
        // border. An unselected chip has a bgColor fill, white text and a dark gray border. Zero
        // vertical padding keeps the label inside the fixed 36dp height.
        OutlinedButton(
            onClick = {
                filterAdult.value = mode
                repository.settingsManager.update { s -> s.copy(adultMode = mode) }
            },
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, if (isSelected) themeAccent else Color.DarkGray),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) themeAccent else bgColor,
                contentColor = if (isSelected) bgColor else Color.White
            ),
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            // Only the exact mode "Adult Only" gets the 🔞 prefix. The value stored on click is
            // always the plain mode string.
            val displayLabel = if (mode == "Adult Only") "🔞 $mode" else mode
            Text(displayLabel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The spacer is emitted inside each item, so an 8dp gap also follows the last chip.
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Format chips only change local state. No search runs until filterApplyClick is called.
 */
private fun LazyListScope.formatItems(
    formats: List<String>,
    themeAccent: Color,
    bgColor: Color,
    filterFormat: MutableState<String>
) {
    items(formats) { format ->
        val isSelected = filterFormat.value == format
        OutlinedButton(
            onClick = { filterFormat.value = format },
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, if (isSelected) themeAccent else Color.DarkGray),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) themeAccent else bgColor,
                contentColor = if (isSelected) bgColor else Color.White
            ),
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Text(format, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Same chip pattern as formatItems, bound to filterStatus.
 */
private fun LazyListScope.statusItems(
    statuses: List<String>,
    themeAccent: Color,
    bgColor: Color,
    filterStatus: MutableState<String>
) {
    items(statuses) { status ->
        val isSelected = filterStatus.value == status
        OutlinedButton(
            onClick = { filterStatus.value = status },
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, if (isSelected) themeAccent else Color.DarkGray),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) themeAccent else bgColor,
                contentColor = if (isSelected) bgColor else Color.White
            ),
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Text(status, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Same chip pattern, bound to filterSeason.
 */
private fun LazyListScope.seasonItems(
    seasons: List<String>,
    themeAccent: Color,
    bgColor: Color,
    filterSeason: MutableState<String>
) {
    items(seasons) { season ->
        val isSelected = filterSeason.value == season
        OutlinedButton(
            onClick = { filterSeason.value = season },
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, if (isSelected) themeAccent else Color.DarkGray),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) themeAccent else bgColor,
                contentColor = if (isSelected) bgColor else Color.White
            ),
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Text(season, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Same chip pattern, bound to filterSort. Unlike the other rows, its reset value is Popularity
 * rather than All.
 */
private fun LazyListScope.sortItems(
    sorts: List<String>,
    themeAccent: Color,
    bgColor: Color,
    filterSort: MutableState<String>
) {
    items(sorts) { sort ->
        val isSelected = filterSort.value == sort
        OutlinedButton(
            onClick = { filterSort.value = sort },
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, if (isSelected) themeAccent else Color.DarkGray),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) themeAccent else bgColor,
                contentColor = if (isSelected) bgColor else Color.White
            ),
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Text(sort, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * The filter holders are passed as state objects, not their current values, so triggerSearch can
 * read them and write back results, the searching flag and recent searches.
 */
private fun filterApplyClick(
    showFilterSheet: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    scope: CoroutineScope,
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
    onlineResults: MutableState<List<Anime>>
) {
    // The sheet is hidden before the search starts, so it closes even while results are still
    // loading.
    showFilterSheet.value = false
    scope.triggerSearch(
        typedQuery = searchQuery.value,
        immediate = true,
        selectedGenre = selectedGenre,
        filterAdult = filterAdult,
        filterFormat = filterFormat,
        filterStatus = filterStatus,
        filterSeason = filterSeason,
        isSearchingOnline = isSearchingOnline,
        settings = settings,
        recentSearches = recentSearches,
        searchPrefs = searchPrefs,
        repository = repository,
        filterSort = filterSort,
        onlineResults = onlineResults
    )
}

private fun clearQuickActionAnime(selectedQuickActionAnime: MutableState<Anime?>) { selectedQuickActionAnime.value = null }

/**
 * Only the anime's id reaches onAnimeClick.
 */
private fun openAnime(
    onAnimeClick: (String) -> Unit,
    target: Anime
) {
    onAnimeClick(target.id)
}

/**
 * Behaves exactly like openAnime and forwards only target.id.
 */
private fun openAnimeFromList(
    onAnimeClick: (String) -> Unit,
    target: Anime
) {
    onAnimeClick(target.id)
}

/**
 * Always passes PLANNING with 0 watched episodes and a null rating and notes, whatever was stored
 * for this entry before.
 */
private fun quickAddToList(
    scope: CoroutineScope,
    repository: AnimeRepository,
    target: Anime,
    context: Context
) {
    scope.launch {
        repository.updateAnimeListStatus(anime = target, watchStatus = WatchStatus.PLANNING, watchedEpisodesCount = 0, userRating = null, reviewNotes = null)
        // The Toast runs after the suspend call returns. If that call throws, no Toast is shown.
        Toast.makeText(context, "Added ${target.titleEnglish} to Planning!", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Deletes through the repository, then confirms with the English title.
 */
private fun quickRemoveFromList(
    scope: CoroutineScope,
    repository: AnimeRepository,
    target: Anime,
    context: Context
) {
    scope.launch {
        repository.deleteAnimeFromList(target)
        Toast.makeText(context, "Removed ${target.titleEnglish} from list", Toast.LENGTH_SHORT).show()
    }
}

private fun quickSetStatus(
    scope: CoroutineScope,
    repository: AnimeRepository,
    target: Anime,
    context: Context,
    status: WatchStatus
) {
    scope.launch {
        // Watched count example: COMPLETED with totalEpisodes 12 passes 12. Any other status
        // keeps the stored progress, rating and notes (0 and none for an entry not yet stored).
        val stored = repository.getAnimeByIdSync(target.id)
        repository.updateAnimeListStatus(anime = target, watchStatus = status, watchedEpisodesCount = if (status == WatchStatus.COMPLETED) target.totalEpisodes else stored?.watchedEpisodesCount ?: 0, userRating = stored?.userRating, reviewNotes = stored?.reviewNotes)
        Toast.makeText(context, "Set ${target.titleEnglish} to $status", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Moves the entry toward WATCHING when needed and reports the next episode to watch. Nothing
 * records the episode itself.
 */
private fun quickWatch(
    scope: CoroutineScope,
    target: Anime,
    repository: AnimeRepository,
    context: Context
) {
    scope.launch {
        // The stored row takes precedence over target for the counts used below. It is a var
        // because the branches may replace it.
        var dbItem = repository.getAnimeByIdSync(target.id)
        // An entry not yet stored is added as WATCHING at 0 episodes. Target then stands in for
        // the stored row.
        if (dbItem == null) {
            repository.updateAnimeListStatus(anime = target, watchStatus = WatchStatus.WATCHING, watchedEpisodesCount = 0, userRating = null, reviewNotes = null)
            dbItem = target
        } else if (dbItem.watchStatus == WatchStatus.PLANNING) {
            // Promotion keeps the stored episode count, rating and notes. Entries with any other
            // non-PLANNING status are left untouched.
            repository.updateAnimeListStatus(anime = target, watchStatus = WatchStatus.WATCHING, watchedEpisodesCount = dbItem.watchedEpisodesCount, userRating = dbItem.userRating, reviewNotes = dbItem.reviewNotes)
            // The entry is read again after the update. If that read returns null, target is used
            // instead.
            dbItem = repository.getAnimeByIdSync(target.id) ?: target
        }
        // Examples: watched 3 of 12 gives min(4, 12) = 4, and watched 12 of 12 stays at 12. An
        // unknown total of 0 makes the bound watched + 1, so watched 3 gives 4.
        val nextEp = Math.min(dbItem.watchedEpisodesCount + 1, if (dbItem.totalEpisodes > 0) dbItem.totalEpisodes else dbItem.watchedEpisodesCount + 1)
        Toast.makeText(context, "Watching ${dbItem.titleEnglish} episode $nextEp", Toast.LENGTH_SHORT).show()
    }
}
