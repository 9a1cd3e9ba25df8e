/*
 * Renders the body of a search filter sheet and turns chip taps into filter keys held in
 * MutableState objects owned by the caller. Each chip row reads its state to decide which chip to
 * highlight and writes a new key when tapped. The maturity row and the clear action also write
 * straight to the repository, while format, status and season reach it only through the search
 * that Apply runs. Apply closes the sheet and launches a coroutine on the caller's scope that
 * calls searchAnime, publishes the results and records the query in a five-entry recent list saved
 * to SharedPreferences.
 */
package com.example.ui.search

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the search screen's filter bottom sheet: the "Sort & Filter" header with its
// clear action, a divider, the horizontal filter rows for maturity, format, status, season
// and sort, followed by the apply button.
@Composable
fun ColumnScope.SearchSheetContent(
    filterAdult: MutableState<Boolean>,
    repository: AnimeRepository,
    themeAccent: Color,
    bgColor: Color,
    settings: State<AppSettings>,
    searchPrefs: SharedPreferences,
    scope: CoroutineScope,
    filterFormat: MutableState<String>,
    filterStatus: MutableState<String>,
    filterSeason: MutableState<String>,
    filterSort: MutableState<String>,
    adultModes: List<String>,
    formats: List<String>,
    statuses: List<String>,
    seasons: List<String>,
    sorts: List<String>,
    showFilterSheet: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    selectedGenre: MutableState<String>,
    isSearchingOnline: MutableState<Boolean>,
    recentSearches: MutableState<List<String>>,
    onlineResults: MutableState<List<String>>
) {
    // The inner Column adds its own 20dp horizontal and 12dp vertical padding and stacks every
    // section from the top-left, so the caller's column only has to host it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Sheet header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "Sort & Filter",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer takes all leftover width in the row, which pushes the clear
            // action to the far end.
            Spacer(modifier = Modifier.weight(1f))
            // Resets the sheet state and the repository's current filter fields to the same
            // defaults, ANY and TRENDING_DESC. The season is reset only in the local state because
            // no repository season field is written here.
            TextButton(
                onClick = {
                    filterAdult.value = false
                    filterFormat.value = "ANY"
                    filterStatus.value = "ANY"
                    filterSeason.value = "ANY"
                    filterSort.value = "TRENDING_DESC"
                    repository.currentFilterAdult = false
                    repository.currentFilterFormat = "ANY"
                    repository.currentFilterStatus = "ANY"
                    repository.currentFilterSort = "TRENDING_DESC"
                }
            ) {
                Text(
                    text = "Clear Filters",
                    color = themeAccent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // A thin divider in the border colour separates the header from the filter rows.
        HorizontalDivider(thickness = 0.5.dp, color = darkBorder)
        Spacer(modifier = Modifier.height(12.dp))

        // 1. Maturity / Adult Content
        Text(
            text = "MATURITY / 18+ CONTENT",
            color = textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Chips sit in a LazyRow, so a long option list scrolls sideways instead of wrapping.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Highlighting depends on the label: "Show Only 18+ Content" follows filterAdult,
            // "Turn Off" follows its negation and "All Content" is always highlighted. Any other
            // label is never highlighted, so several chips can be highlighted at the same time.
            items(adultModes) { mode ->
                val isSelected = if (mode == "Show Only 18+ Content") {
                    filterAdult.value
                } else if (mode == "Turn Off") {
                    !filterAdult.value
                } else if (mode == "All Content") {
                    true
                } else {
                    false
                }

                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) themeAccent else bgColor)
                        .clickable {
                            // Only the "Show Only 18+ Content" chip turns the flag on. Every other
                            // label turns it off. Each tap also calls setAdultFiltersEnabled right
                            // away, without waiting for Apply.
                            if (mode == "Turn Off") {
                                filterAdult.value = false
                                repository.setAdultFiltersEnabled(false)
                            } else if (mode == "Show Only 18+ Content") {
                                filterAdult.value = true
                                repository.setAdultFiltersEnabled(true)
                            } else {
                                filterAdult.value = false
                                repository.setAdultFiltersEnabled(false)
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = mode,
                        color = if (isSelected) bgColor else textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 2. Format
        Text(
            text = "FORMAT",
            color = textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip counts as selected when the stored key equals its upper-cased label. For
            // example, with filterFormat "TV" the chip labelled
            // "TV" is highlighted.
            items(formats) { fmt ->
                val isSelected = filterFormat.value == fmt.uppercase()
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) themeAccent else bgColor)
                        .clickable {
                            // The stored key is the upper-cased label, and "Any" maps to "ANY".
                            // For example, tapping "Movie" stores "MOVIE", which the selection
                            // test above then matches.
                            val valStr = if (fmt == "Any") "ANY" else fmt.uppercase()
                            filterFormat.value = valStr
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = fmt,
                        color = if (isSelected) bgColor else textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 3. Status
        Text(
            text = "STATUS",
            color = textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The label is normalised the same way for highlighting as for the tap below, so a
            // chip lights up exactly when it produced the current key.
            items(statuses) { stat ->
                val isSelected = filterStatus.value == stat.uppercase().replace(" ", "_")
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) themeAccent else bgColor)
                        .clickable {
                            // The key is upper-cased with spaces replaced by underscores. For
                            // example, "Not Yet Released" becomes "NOT_YET_RELEASED" and "Any"
                            // becomes "ANY". Both branches store the same value.
                            val statusKey = stat.uppercase().replace(" ", "_")
                            filterStatus.value = if (statusKey == "ANY") "ANY" else statusKey
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = stat,
                        color = if (isSelected) bgColor else textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 4. Season
        Text(
            text = "SEASON",
            color = textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A season chip is highlighted when its upper-cased label equals the stored key. For
            // example, "Winter" matches "WINTER".
            items(seasons) { sea ->
                val isSelected = filterSeason.value == sea.uppercase()
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) themeAccent else bgColor)
                        .clickable {
                            // The tap stores the plain upper-cased label, so "Any" becomes "ANY",
                            // the value that Apply turns into a null season.
                            val target = sea.uppercase()
                            filterSeason.value = if (target == "ANY") "ANY" else target
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = sea,
                        color = if (isSelected) bgColor else textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 5. Sort By
        Text(
            text = "SORT BY",
            color = textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Selection goes through statusFilterIsSort, which compares the label with spaces
            // turned into underscores.
            items(sorts) { sort ->
                val isSelected = if (statusFilterIsSort(sort, filterSort.value)) true else false
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) themeAccent else bgColor)
                        .clickable {
                            // The tap upper-cases the label and turns spaces into underscores. For example,
                            // "Popularity" stores "POPULARITY".
                            val target = sort.uppercase().replace(" ", "_")
                            filterSort.value = target
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = sort,
                        color = if (isSelected) bgColor else textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Apply button
        Button(
            onClick = {
                showFilterSheet.value = false
                if (searchQuery.value.trim().length > 1 || selectedGenre.value.isNotEmpty()) {
                    // This coroutine runs only when the trimmed query has at least two characters
                    // or a genre is chosen. For example, a query of "a" with no genre just closes
                    // the sheet, because the sheet is hidden before the condition is checked.
                    scope.launch {
                        // The loading flag is raised inside the coroutine, and the finally block
                        // below lowers it even when searchAnime throws.
                        isSearchingOnline.value = true
                        try {
                            // Choosing 18+ in the sheet forces adult results. Otherwise the saved
                            // showAdultContent setting decides.
                            val fetchAdult = if (filterAdult.value) true else settings.value.showAdultContent
                            // Every "ANY" key and an empty genre become null arguments, so they
                            // add no constraint to the search. The query is trimmed before it is
                            // sent.
                            repository.currentFilterSort = filterSort.value
                            val results = repository.searchAnime(
                                query = searchQuery.value.trim(),
                                format = if (filterFormat.value == "ANY") null else filterFormat.value,
                                genre = selectedGenre.value.ifEmpty { null },
                                status = if (filterStatus.value == "ANY") null else filterStatus.value,
                                season = if (filterSeason.value == "ANY") null else filterSeason.value,
                                adult = fetchAdult
                            )
                            // Results replace the previous list completely rather than being
                            // appended.
                            onlineResults.value = results
                            // Only queries long enough to trigger a search by themselves are
                            // recorded, so a search on a genre alone leaves the history unchanged.
                            if (searchQuery.value.trim().length > 1) {
                                // Removing the query first and then inserting it at index 0 moves
                                // a repeated query to the front instead of duplicating it. For
                                // example, ["naruto", "bleach"] followed by a search for "bleach"
                                // becomes ["bleach", "naruto"].
                                val current = recentSearches.value.toMutableList()
                                current.remove(searchQuery.value.trim())
                                current.add(0, searchQuery.value.trim())
                                // take(5) caps the history at five entries, so the oldest one
                                // drops off when a sixth distinct query arrives.
                                val finalStr = current.take(5)
                                recentSearches.value = finalStr
                                // The list is saved as a string set under "search_history" using
                                // apply(), which writes to disk asynchronously and does not block
                                // the click handler.
                                searchPrefs.edit().putStringSet("search_history", finalStr.toSet()).apply()
                            }
                        } finally {
                            // Clearing the flag here means a failed search still ends the loading
                            // state.
                            isSearchingOnline.value = false
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = themeAccent,
                contentColor = bgColor
            )
        ) {
            Text(
                text = "Apply Filters",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The bottom spacer keeps the Apply button clear of the sheet's lower edge.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

// True when the sort option's label, upper-cased with spaces as underscores, equals the current sort key.
private fun statusFilterIsSort(option: String, currentSortKey: String): Boolean {
    // For example, the label "Trending Desc" becomes "TRENDING_DESC", which matches the default
    // sort key that the clear action sets.
    val key = option.uppercase().replace(" ", "_")
    return key == currentSortKey
}
