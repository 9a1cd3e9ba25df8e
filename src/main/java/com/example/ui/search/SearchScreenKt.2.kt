/*
 * Builds the anime search screen in Jetpack Compose: a header with a search field, a row holding a
 * random-pick button and a filter button, and a horizontal strip of genre chips. All screen state
 * lives in remembered MutableState holders, and the holders themselves rather than their values
 * are passed to triggerSearch. That lets triggerSearch read the current query, genre and filters
 * and write results and the loading flag back. Searches start from three places: the keyboard
 * Search action, a recognised voice result and a genre chip tap. The random pick calls the
 * repository on the composition's coroutine scope and forwards a hit to onAnimeClick.
 */
package com.example.ui.search

import android.app.Activity
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.AnimeRepository
import com.example.data.model.Anime
import kotlinx.coroutines.launch

/**
 * settings is taken as State, so every read of settings.value inside a callback or coroutine sees
 * the value current at that moment, not one captured when the screen was composed. searchPrefs is
 * the store the recent-search list is loaded from.
 */
@Composable
fun SearchScreen(
    repository: AnimeRepository,
    settings: State<UserSettings>,
    onAnimeClick: (Anime) -> Unit,
    searchPrefs: android.content.SharedPreferences,
    themeColors: com.example.ui.theme.AppThemeColors
) {
    // Coroutines launched here are cancelled when SearchScreen leaves composition, which also ends
    // a random pick that is still in flight.
    val scope = rememberCoroutineScope()
    // Needed only to show the Toast when the random pick finds nothing.
    val context = LocalContext.current
    // Used to drop focus from the search field so the soft keyboard closes when the user presses
    // Search.
    val focusManager = LocalFocusManager.current

    // States
    var searchQuery = remember { mutableStateOf("") }
    // These holders use remember, not rememberSaveable, so they survive recomposition but are lost
    // if the activity is recreated, for example on rotation.
    var onlineResults = remember { mutableStateOf<List<Anime>>(emptyList()) }
    var isSearchingOnline = remember { mutableStateOf(false) }

    // Theme colours are read once per composition; tabAccent is only an alias of themeAccent.
    val bgColor = themeColors.background
    val cardColor = themeColors.surface
    val textPrimary = themeColors.textPrimary
    val textSecondary = themeColors.textSecondary
    val themeAccent = themeColors.primary
    val divider = themeColors.divider
    val tabAccent = themeAccent

    // Advanced Sorting & Filtering States
    var filterSort = remember { mutableStateOf("Popularity") }
    // The defaults "All", "Popularity" and "SFW Only" are repeated as literals in the filter
    // button's border and icon checks. Changing a default here without changing those checks makes
    // the button look active with nothing changed. The border test uses "any differs" and the tint
    // test uses "all equal", so they are exact complements. Only sort, format, status, season and
    // adult count toward that highlight.
    var filterFormat = remember { mutableStateOf("All") }
    var filterStatus = remember { mutableStateOf("All") }
    var filterSeason = remember { mutableStateOf("All") }
    var filterAdult = remember { mutableStateOf("SFW Only") }
    // Set to true by the filter button.
    var showFilterSheet = remember { mutableStateOf(false) }

    // Advanced filter sheet state
    var filterScore = remember { mutableStateOf("All") }
    var filterYearRange = remember { mutableStateOf("All") }
    var filterDuration = remember { mutableStateOf("All") }
    var filterGenre = remember { mutableStateOf("All") }
    var filterTag = remember { mutableStateOf("All") }

    var isMainSearchActive = remember { mutableStateOf(false) }

    // Recent history
    var recentSearches = remember { mutableStateOf(searchPrefs.getStringSet("recent_anime_searches_set", emptySet())?.toList() ?: emptyList()) }

    // Holds the label of the selected genre chip; an empty string means no chip is selected, which
    // is also the starting state.
    var selectedGenre = remember { mutableStateOf("") }

    // Voice Search Launcher
    var voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled or failed recogniser result is ignored. Otherwise only the first
            // candidate in EXTRA_RESULTS is used. Missing data, an empty list or blank text leaves
            // the query untouched and starts no search.
            val spokenText = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (!spokenText.isNullOrBlank()) {
                // The query is written first so the field shows what was heard. The spoken text is
                // then passed to triggerSearch explicitly, together with three extra trailing
                // arguments that the keyboard and chip calls leave at their defaults.
                searchQuery.value = spokenText
                triggerSearch(
                    scope, searchQuery, selectedGenre, filterAdult, filterFormat,
                    filterStatus, filterSeason, isSearchingOnline, settings,
                    recentSearches, searchPrefs, repository, filterSort, onlineResults, spokenText, null, null, false
                )
            }
        }
    }

    // A fixed list remembered once; its order is the chip order, and each label is also the exact
    // value stored in selectedGenre.
    val searchGenres = remember { listOf("Action", "Adventure", "Comedy", "Drama", "Ecchi", "Fantasy", "Horror", "Mahou Shoujo", "Mecha", "Music", "Mystery", "Psychological", "Romance", "Sci-Fi", "Slice of Life", "Sports", "Supernatural", "Thriller") }
    // Guards the random pick against re-entry and swaps the dice icon for a spinner while a pick
    // runs.
    var isRouletteRolling = remember { mutableStateOf(false) }

    // The transparent container lets whatever is behind the screen show through. The list reserves
    // 140 dp at the bottom when navOrientation is anything but HIDDEN, and 24 dp otherwise.
    Scaffold(
        containerColor = Color.Transparent,
        modifier = Modifier.fillMaxSize()
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(
                bottom = if (settings.value.navOrientation != NavOrientation.HIDDEN) 140.dp else 24.dp
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Header Title & Search Bar
            item {
                // The header, search field and action row form a single list item, so they scroll
                // away together with the chips below.
                Column(modifier = Modifier.fillMaxWidth().padding(top = 40.dp, start = 24.dp, end = 24.dp)) {
                    Text(text = "Advanced Discovery", fontSize = 24.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, color = textPrimary)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "Query the global Nimbora catalog", style = MaterialTheme.typography.bodyMedium.copy(color = textSecondary, fontWeight = FontWeight.Normal))
                    // The field is single-line, and its IME action is Search. Pressing it clears
                    // focus first, which dismisses the keyboard, and then searches with the text
                    // as typed. Typing alone never starts a search.
                    Spacer(modifier = Modifier.height(20.dp))

                    // Search Bar
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        singleLine = true,
                        placeholder = { Text("Search title, genre, synopsis...", color = textSecondary.copy(alpha=0.6f), fontSize = 13.sp) },
                        leadingIcon = {
                            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = themeAccent)
                        },
                        trailingIcon = {
                            if (searchQuery.value.isNotEmpty()) {
                                // Shown only while the query is non-empty. It empties the query
                                // and the results but leaves the genre and filters as they are,
                                // and it does not start a new search.
                                IconButton(onClick = {
                                    searchQuery.value = ""
                                    onlineResults.value = emptyList()
                                }) {
                                    Icon(Icons.Default.Clear, contentDescription = "Clear", tint = Color.Gray)
                                }
                            }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                focusManager.clearFocus()
                                triggerSearch(
                                    scope, searchQuery, selectedGenre, filterAdult, filterFormat,
                                    filterStatus, filterSeason, isSearchingOnline, settings,
                                    recentSearches, searchPrefs, repository, filterSort, onlineResults, searchQuery.value
                                )
                            }
                        ),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = themeAccent,
                            unfocusedBorderColor = cardColor,
                            focusedContainerColor = cardColor,
                            unfocusedContainerColor = cardColor,
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            cursorColor = themeAccent
                        )
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Action Buttons Row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Anime Roulette Button
                        IconButton(
                            onClick = {
                                // Ignore taps while a roll is already running
                                if (!isRouletteRolling.value) {
                                    // The flag is set synchronously, before the coroutine starts,
                                    // so a second tap in the same frame is already rejected by the
                                    // check above.
                                    isRouletteRolling.value = true
                                    scope.launch {
                                        try {
                                            // settings.value is read inside the coroutine, so the
                                            // pick uses the settings as they stand at tap time.
                                            val randomAnime = repository.getRandomAnime(settings.value)
                                            if (randomAnime != null) {
                                                onAnimeClick(randomAnime)
                                            } else {
                                                // A null result is the only case that produces user
                                                // feedback; the screen stays as it is.
                                                Toast.makeText(context, "No anime found", Toast.LENGTH_SHORT).show()
                                            }
                                        } finally {
                                            // The finally block clears the flag even if
                                            // getRandomAnime throws or the scope is cancelled, so
                                            // the spinner cannot stick and the button cannot stay
                                            // locked. An exception still propagates after the
                                            // reset.
                                            isRouletteRolling.value = false
                                        }
                                    }
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .background(themeAccent.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                                .border(1.dp, themeAccent.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                        ) {
                            // The spinner is sized to 20 dp so the button keeps its 48 dp minimum
                            // height whichever content it shows.
                            if (isRouletteRolling.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = themeAccent,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(Icons.Default.Casino, contentDescription = "Anime Roulette", tint = themeAccent)
                            }
                        }

                        // Sort & Filter Button
                        IconButton(
                            onClick = { showFilterSheet.value = true },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .background(cardColor, RoundedCornerShape(12.dp))
                                .border(1.dp, if (filterFormat.value != "All" || filterStatus.value != "All" || filterSeason.value != "All" || filterSort.value != "Popularity" || filterAdult.value != "SFW Only") themeAccent else divider, RoundedCornerShape(12.dp))
                        ) {
                            // White while every filter is at its default, accent once any is changed
                            Icon(
                                Icons.Default.Tune,
                                contentDescription = "Sort & Filter",
                                tint = if (filterFormat.value == "All" && filterStatus.value == "All" && filterSeason.value == "All" && filterSort.value == "Popularity" && filterAdult.value == "SFW Only") Color.White else themeAccent
                            )
                        }
                    }

                    // Two spacers in a row add 30 dp in total between the action row and the end
                    // of the header item.
                    Spacer(modifier = Modifier.height(10.dp))

                    Spacer(modifier = Modifier.height(20.dp))
                }
            }

            // Horizontal Scrollable Genre Narrowing
            item {
                // A horizontal lazy row can sit inside a vertical LazyColumn item because the two
                // scroll along different axes.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Chips are keyed by position in searchGenres; selection is worked out per
                    // chip by comparing its label with selectedGenre.
                    items(searchGenres) { genre ->
                        val isSelected = selectedGenre.value == genre
                        Row(
                            modifier = Modifier
                                .background(if (isSelected) themeAccent else themeAccent.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
                                .clickable {
                                    // The chips are single-select toggles. With "Action" selected,
                                    // tapping Action again sets "", and tapping Drama replaces it
                                    // with "Drama". At most one genre is ever held.
                                    selectedGenre.value = if (isSelected) "" else genre
                                    // This runs right after the holder is updated, so
                                    // triggerSearch already reads the new genre. It also runs when
                                    // the query is empty, so a chip tap alone can start a search.
                                    triggerSearch(
                                        scope, searchQuery, selectedGenre, filterAdult, filterFormat,
                                        filterStatus, filterSeason, isSearchingOnline, settings,
                                        recentSearches, searchPrefs, repository, filterSort, onlineResults, searchQuery.value
                                    )
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The label colours invert with selection: a selected chip shows
                            // bgColor text on a solid accent fill, and an unselected chip shows
                            // accent text on a faint accent tint.
                            Text(
                                text = genre,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (isSelected) bgColor else themeAccent
                            )
                        }
                    }
                }
            }

        }
    }
}
