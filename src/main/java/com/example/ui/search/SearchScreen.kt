/*
 * Builds a search screen that merges online results from the repository with the locally stored
 * anime list, then filters and sorts the merged list on the client. The text field, genre chips,
 * recent-query chips, the filter sheet and a debounced effect all lead into triggerSearch, which
 * fills onlineResultsState. The filteredAnime block recomputes from that state, the local flow and
 * every filter variable, and the grid renders the result. Recent queries persist in shared
 * preferences as one newline-joined string, and incognito mode both stops recording them and hides
 * the list. Long-pressing a grid card opens a quick-action dialog whose actions write back through
 * the repository.
 */
package com.example.ui.search

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository
import com.example.ui.components.AnimeQuickActionDialog
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// ─── Helper Functions ─────────────────────────────────────────────────────────


@Composable
private fun SearchChoiceChip(label: String, selected: Boolean, accent: Color, background: Color, onClick: () -> Unit) {
    // Selected chips get a 15% accent fill and a 50% accent border. Unselected chips use the
    // passed background and the theme border, so callers only vary the accent and the background.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) accent.copy(alpha = 0.15f) else background)
            .border(1.dp, if (selected) accent.copy(alpha = 0.5f) else DarkBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // Labels longer than 10 characters drop to 11sp so the single ellipsized line fits more
        // text. For example, "Currently Airing" (16 characters) renders at 11sp while "Movie"
        // stays at 12sp.
        Text(
            text = label,
            color = if (selected) accent else TextSecondary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = if (label.length > 10) 11.sp else 12.sp,
        )
    }
}

// ─── Main Screen ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    repository: AnimeRepository,
    onAnimeClick: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The scope follows this composable's lifetime, so searches, roulette picks and library writes
    // launched from it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val themeAccent = LocalThemeAccent.current

    val backgroundColor      = MaterialTheme.colorScheme.background
    val surfaceColor         = MaterialTheme.colorScheme.surface

    val focusManager = LocalFocusManager.current
    // Seeding with the manager's current settings means the first frame already uses real values
    // for incognito, grid columns and the 18+ filter, instead of defaults shown until the flow
    // first emits.
    val settingsState = repository.settings.collectAsState(initial = repository.settingsManager.settings)

    // Read on each recomposition so it can key the remember for filterAdult below.
    val adultFilterMode = settingsState.value.adultContentFilter
    var searchQuery          by remember { mutableStateOf("") }
    var selectedGenre        by remember { mutableStateOf("All") }
    var isSearchingOnline    by remember { mutableStateOf(false) }
    // Only tints the roulette icon while a pick is pending.
    var isRouletteRolling    by remember { mutableStateOf(false) }
    var onlineResultsState   by remember { mutableStateOf<List<Anime>>(emptyList()) }
    // The online search in flight, which the next search cancels.
    var searchJob            by remember { mutableStateOf<Job?>(null) }
    // Non-null exactly while the quick-action dialog at the bottom of the screen is shown.
    var quickActionAnime     by remember { mutableStateOf<Anime?>(null) }

    // Advanced filter states
    var showFilterSheet by remember { mutableStateOf(false) }
    var filterFormat        by remember { mutableStateOf("All") }
    var filterStatus        by remember { mutableStateOf("All") }
    var filterSeason        by remember { mutableStateOf("All") }
    var filterSort          by remember { mutableStateOf("Popularity") }
    // Keyed on the setting, so changing the 18+ preference elsewhere resets this per-screen choice
    // to the new setting. Otherwise it survives recomposition and holds whatever a genre chip or
    // the filter sheet last assigned.
    var filterAdult         by remember(adultFilterMode) { mutableStateOf(settingsState.value.adultContentFilter) }

    val searchPrefs = remember { context.getSharedPreferences("zenith_search_prefs", Context.MODE_PRIVATE) }
    // Parses the stored newline-joined string back into a list, trimming each entry and dropping
    // blanks; a missing key gives an empty list. Stored order is kept, so the most recent query
    // stays first.
    var recentSearches by remember {
        mutableStateOf<List<String>>(
            searchPrefs.getString("recent_queries", null)
                ?.split("\n")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?: emptyList()
        )
    }

    // Collected as state so changes to the local library show up in the merged results without a
    // new search. It starts empty until the first emission.
    val localAnimeList by repository.getAllAnime().collectAsState(initial = emptyList())
    // "18+" and "Hentai" get special handling in the chip click handler and in the genre and adult
    // checks below. Every other entry is matched as a substring of an anime's genres text.
    val genres = listOf(
        "All", "Action", "Adventure", "Comedy", "Drama", "Ecchi",
        "Fantasy", "Hentai", "18+", "Horror", "Mahou Shoujo", "Mecha", "Music",
        "Mystery", "Psychological", "Romance", "Sci-Fi", "Shounen",
        "Slice of Life", "Sports", "Supernatural", "Thriller"
    )

    // These labels are compared verbatim in the filter, sort and badge logic below, so renaming
    // one means changing the matching comparisons too.
    val formats       = listOf("All", "TV", "Movie", "OVA", "ONA", "Special")
    val statuses      = listOf("All", "Currently Airing", "Finished Airing", "Not Yet Aired")
    val seasons       = listOf("All", "Winter", "Spring", "Summer", "Fall")
    val sorts         = listOf("Popularity", "Score", "Trending", "Newest", "Recently Added", "Title A-Z")
    val adultModes    = listOf("SFW Only", "Include 18+", "18+ Only")

    // Runs a search with the current filters and records the query in the recent list
    fun triggerSearch(
        query: String,
        genreOverride: String? = null,
        adultOverride: String? = null,
        skipHistory: Boolean = false
    ) {
        // All the work runs in a launched coroutine, so the call returns at once and the spinner
        // flag is set around the suspending repository call. A search that is still running is
        // cancelled by the next one, so onlineResultsState holds the newest search's result.
        scope.launch {
            // A blank argument falls back to the current field text. If both are blank, the
            // coroutine ends without touching the spinner or the history.
            val activeQuery = query.ifBlank { searchQuery }.trim()
            if (activeQuery.isBlank()) return@launch
            searchJob?.cancel()
            searchJob = coroutineContext[Job]
            val genre = genreOverride ?: selectedGenre
            // Overrides win when given; otherwise genre and adult mode are the chip and filter
            // values current when the coroutine runs.
            val adultMode = adultOverride ?: filterAdult
            isSearchingOnline = true
            if (!skipHistory && !settingsState.value.incognitoMode) {
                // The new query goes to the front and any earlier entry that matches ignoring case
                // is dropped. For example, ["Naruto", "Bleach"] searched with "bleach" becomes
                // ["bleach", "Naruto"].
                val updated = listOf(activeQuery) + recentSearches.filterNot { it.equals(activeQuery, ignoreCase = true) }
                recentSearches = updated
                // apply() writes to disk asynchronously; the in-memory list is already updated, so
                // the UI does not wait on storage.
                searchPrefs.edit().putString("recent_queries", updated.joinToString("\n")).apply()
            }
            // Every filter except sort is passed to the repository, so changing format, status,
            // season or 18+ mode needs a new search, while sort is applied only in the local block
            // below.
            onlineResultsState = repository.searchAnimeOnline(activeQuery, genre, filterFormat, filterStatus, filterSeason, filterSort, adultMode)
            isSearchingOnline = false
        }
    }

    // Debounced live search suggestions
    LaunchedEffect(searchQuery) {
        // LaunchedEffect restarts whenever searchQuery changes, which cancels the pending delay,
        // so only text left unchanged for 500 ms starts a search. For example, typing "nar" and
        // then "naru" within half a second searches only "naru". Queries under 3 characters never
        // search automatically.
        if (searchQuery.length >= 3) {
            delay(500) // 500ms debounce
            triggerSearch(searchQuery)
        }
    }

    // Online results come first, so distinctBy keeps the online copy when the same id also exists
    // locally.
    val combined = remember(onlineResultsState, localAnimeList) {
        (onlineResultsState + localAnimeList).distinctBy { it.id }
    }

    val titleLanguage = settingsState.value.titleLanguagePreference
    // Every value read inside is a key, so changing the query, any filter, the sort or the title
    // language recomputes the list; onlineResultsState is covered through combined.
    val filteredAnime = remember(combined, searchQuery, selectedGenre, filterFormat, filterStatus, filterSeason, filterSort, filterAdult, titleLanguage) {
        // Online results pass the query check without comparison because the repository already
        // matched them. Local entries must contain the query, ignoring case, in one of the four
        // titles or the genres text. A blank query lets everything through.
        val baseFiltered = combined.filter { anime ->
            val queryMatch = searchQuery.isBlank() ||
                onlineResultsState.any { it.id == anime.id } ||
                anime.title.contains(searchQuery, ignoreCase = true) ||
                anime.englishTitle.contains(searchQuery, ignoreCase = true) ||
                anime.romajiTitle.contains(searchQuery, ignoreCase = true) ||
                anime.nativeTitle.contains(searchQuery, ignoreCase = true) ||
                anime.genres.contains(searchQuery, ignoreCase = true)

            // An entry counts as adult if its age rating equals "18+" or its genres text contains
            // "Hentai" or "18+", all ignoring case.
            val isAdult = anime.ageRating.equals("18+", ignoreCase = true) ||
                          anime.genres.contains("Hentai", ignoreCase = true) ||
                          anime.genres.contains("18+", ignoreCase = true)

            // The "18+" chip matches on the adult flag rather than on genre text, so entries rated
            // 18+ without that genre still appear.
            val genreMatch = when {
                selectedGenre == "All" -> true
                selectedGenre.equals("18+", ignoreCase = true) -> isAdult
                else -> anime.genres.contains(selectedGenre, ignoreCase = true)
            }

            // Choosing the Hentai or 18+ genre forces adult-only results whatever filterAdult
            // says. Otherwise "18+ Only" keeps just adult entries, "Include 18+" keeps everything,
            // and any other value, including "SFW Only", removes adult entries.
            val adultFilterMatch = when {
                selectedGenre.equals("Hentai", ignoreCase = true) || selectedGenre.equals("18+", ignoreCase = true) -> isAdult
                filterAdult == "18+ Only" -> isAdult
                filterAdult == "Include 18+" -> true
                else -> !isAdult // SFW Only
            }

            // Format is compared with the entry's type ignoring case, so "TV" matches "tv".
            val formatMatch = filterFormat == "All" || anime.type.equals(filterFormat, ignoreCase = true)
            // Short aliases such as "Airing" and "Upcoming" are accepted beside the sheet's
            // labels. An unrecognised value lets every entry through.
            val statusMatch = when (filterStatus) {
                "All" -> true
                "Currently Airing", "Airing" -> anime.isAiring
                "Finished Airing", "Finished" -> anime.status.equals("FINISHED", ignoreCase = true) || anime.status.contains("Finished", ignoreCase = true)
                "Upcoming", "Not Yet Aired" -> anime.isUpcoming
                else -> true
            }
            // Season is a substring test, so "Fall" matches any season text that contains it.
            val seasonMatch = filterSeason == "All" || anime.season.contains(filterSeason, ignoreCase = true)

            queryMatch && genreMatch && adultFilterMatch && formatMatch && statusMatch && seasonMatch
        }

        // "Score" and "Popularity" share one ordering: rating descending, then display title
        // ignoring case. For example, (b, 8.5), (A, 9.1), (a, 8.5) sort to A, a, b. "Newest" and
        // "Trending" both sort by year, then rating, and "Recently Added" sorts by lastUpdated,
        // then year.
        when (filterSort) {
            "Title A-Z" -> baseFiltered.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayTitle(titleLanguage) })
            "Score", "Popularity" -> baseFiltered.sortedWith(compareByDescending<Anime> { it.rating }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.displayTitle(titleLanguage) })
            "Newest", "Trending" -> baseFiltered.sortedWith(compareByDescending<Anime> { it.year }.thenByDescending { it.rating })
            "Recently Added" -> baseFiltered.sortedWith(compareByDescending<Anime> { it.lastUpdated }.thenByDescending { it.year })
            else -> baseFiltered
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
            .statusBarsPadding()
    ) {
        // ── Header: Search Input + Action Buttons ──────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.testTag("search_back_button")
            ) {
                Icon(
                    imageVector        = Icons.AutoMirrored.Default.ArrowBack,
                    contentDescription = "Back",
                    tint               = TextPrimary
                )
            }

            // Typing only updates the text; searching is left to the debounced effect and the IME
            // search action.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = {
                    searchQuery = it
                },
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
                    .testTag("search_input_field"),
                placeholder = {
                    Text("Search anime online...", color = TextSecondary, fontSize = 14.sp)
                },
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = "Search", tint = themeAccent, modifier = Modifier.size(20.dp))
                },
                trailingIcon = {
                    if (searchQuery.isNotBlank() && onlineResultsState.isNotEmpty()) {
                        // The badge appears only while there is text and the last online search
                        // returned at least one entry.
                        Box(
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text("ONLINE", color = MaterialTheme.colorScheme.primary, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        focusManager.clearFocus()
                        if (searchQuery.isNotBlank()) {
                            // Clearing focus first dismisses the keyboard before the search
                            // starts.
                            triggerSearch(searchQuery.trim())
                        }
                    }
                ),
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedBorderColor = themeAccent,
                    unfocusedBorderColor = DarkBorder,
                    focusedContainerColor = surfaceColor,
                    unfocusedContainerColor = surfaceColor
                )
            )

            Spacer(Modifier.width(4.dp))

            // Roulette Pick
            IconButton(
                onClick = {
                    isRouletteRolling = true
                    scope.launch {
                        // first() takes the current snapshot of the local library rather than
                        // subscribing, so the pick is made from what is stored at tap time.
                        val localAnime = repository.getAllAnime().first()
                        if (localAnime.isNotEmpty()) {
                            // The 600 ms wait keeps the highlighted icon visible before navigation
                            // happens.
                            delay(600) // suspense
                            val pickedAnime = localAnime.random()
                            onAnimeClick(pickedAnime.id)
                        } else {
                            Toast.makeText(context, "Add some local anime to roulette first", Toast.LENGTH_SHORT).show()
                        }
                        // Reached on both branches, so the icon tint goes back to normal whether
                        // or not a pick was made.
                        isRouletteRolling = false
                    }
                },
                modifier = Modifier.testTag("search_roulette_button")
            ) {
                Icon(
                    imageVector = Icons.Default.Casino,
                    contentDescription = "Roulette",
                    tint = if (isRouletteRolling) themeAccent else TextSecondary
                )
            }

            // Advanced Filter
            IconButton(
                onClick = { showFilterSheet = true },
                modifier = Modifier.testTag("search_filter_button")
            ) {
                // The badge and the brighter icon tint use the same test: any filter differing
                // from its default ("All", "Popularity", "SFW Only"). Because filterAdult starts
                // from the user's setting, a setting other than SFW shows the badge as soon as the
                // screen opens.
                BadgedBox(
                    badge = {
                        if (filterFormat != "All" || filterStatus != "All" || filterSeason != "All" || filterSort != "Popularity" || filterAdult != "SFW Only") {
                            Badge(containerColor = themeAccent)
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.FilterList,
                        contentDescription = "Filters",
                        tint = if (filterFormat != "All" || filterStatus != "All" || filterSeason != "All" || filterSort != "Popularity" || filterAdult != "SFW Only") TextPrimary else TextSecondary
                    )
                }
            }
        }

        // ── Top Row: Genre Chips ──────────────────────────────────────
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Genre chips repeat the SearchChoiceChip styling inline because their click handler
            // also rewrites the query and the 18+ mode.
            items(genres) { genre ->
                val isSelected = selectedGenre == genre
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isSelected) themeAccent.copy(alpha = 0.15f) else backgroundColor)
                        .border(1.dp, if (isSelected) themeAccent.copy(alpha = 0.5f) else DarkBorder, RoundedCornerShape(10.dp))
                        .clickable {
                            // This is the only place selectedGenre changes, so the chosen genre
                            // stays in effect for later text searches.
                            selectedGenre = genre
                            if (searchQuery.isBlank()) {
                                // An empty field is filled with the genre name so the online
                                // search has a term; both adult chips use "Hentai" as that term.
                                // The filterAdult update that follows maps the adult chips to "18+
                                // Only", "Ecchi" to "Include 18+", and every other chip back to
                                // the user's setting.
                                searchQuery = when (genre) {
                                    "18+", "Hentai" -> "Hentai"
                                    else -> genre
                                }
                            }
                            // Always sync filterAdult when selecting adult genres
                            filterAdult = when (genre) {
                                "18+", "Hentai" -> "18+ Only"
                                "Ecchi" -> "Include 18+"
                                else -> settingsState.value.adultContentFilter
                            }
                            // The field is non-blank by now whenever it was empty, so the field
                            // text is what gets passed on. The search coroutine then reads the
                            // filterAdult value just assigned.
                            val activeQuery = if (searchQuery.isBlank()) genre else searchQuery
                            triggerSearch(activeQuery)
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = genre,
                        color = if (isSelected) themeAccent else TextSecondary,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = if (genre.length > 10) 11.sp else 12.sp
                    )
                }
            }
        }

        // Online Search Loading status ticker
        AnimatedVisibility(
            visible = isSearchingOnline,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Shown only while triggerSearch is awaiting the repository; it fades in and out with
            // isSearchingOnline.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceColor)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = themeAccent,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text("Searching online genres and titles...", color = TextSecondary, fontSize = 12.sp)
            }
        }

        // Recent online searches
        if (searchQuery.isBlank() && recentSearches.isNotEmpty() && !settingsState.value.incognitoMode) {
            // This block appears only with an empty field, at least one saved query and incognito
            // mode off, which is the same mode that stops triggerSearch from recording queries.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Recent Searches", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Clear All",
                    modifier = Modifier.clickable {
                        // Removing the key means the next visit also starts with an empty list,
                        // matching the in-memory reset.
                        searchPrefs.edit().remove("recent_queries").apply()
                        recentSearches = emptyList()
                    },
                    color = themeAccent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a chip puts the query in the field and searches at once. Setting the
                // field also restarts the debounced effect above.
                items(recentSearches) { query ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(1.dp, DarkBorder, RoundedCornerShape(10.dp))
                            .clickable {
                                searchQuery = query
                                triggerSearch(query)
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.History, contentDescription = "History", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(text = query, color = TextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(4.dp))
                        // Removes the entry from both the state and the stored string. List minus
                        // drops only the first equal element, and triggerSearch keeps entries
                        // unique ignoring case.
                        IconButton(
                            onClick = {
                                val updated = recentSearches - query
                                recentSearches = updated
                                searchPrefs.edit().putString("recent_queries", updated.joinToString("\n")).apply()
                            },
                            modifier = Modifier.size(14.dp)
                        ) {
                            Icon(Icons.Default.Close, contentDescription = "Remove", tint = TextSecondary, modifier = Modifier.size(10.dp))
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        // Results Grid / Empty Place Holder
        if (filteredAnime.isEmpty()) {
            // Placeholder wording depends on whether there is text: an invitation when the field
            // is empty, otherwise a no-results message naming the query.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        modifier = Modifier.size(54.dp),
                        tint = TextSecondary
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = if (searchQuery.isBlank()) "Search any anime online" else "No results for \"$searchQuery\"",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (searchQuery.isBlank()) "Type a title above or roll the dice for a random anime discovery." else "Tap Search to query live databases or adjust filters.",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                    // A retry button is offered only when there is a query to send.
                    if (searchQuery.isNotBlank()) {
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = {
                                triggerSearch(searchQuery)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = themeAccent,
                                contentColor = backgroundColor
                            ),
                            shape = RoundedCornerShape(20.dp)
                        ) {
                            Text("Search Online")
                        }
                    }
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(settingsState.value.gridColumnsCount.coerceIn(2, 3)),
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // A tap navigates by id. A long press stores the entry, which opens the
                // quick-action dialog.
                items(filteredAnime) { anime ->
                    AnimeGridCard(
                        anime = anime,
                        onClick = { onAnimeClick(anime.id) },
                        onLongClick = { quickActionAnime = anime }
                    )
                }
            }
        }
    }

    // Advanced Filter Bottom Sheet
    if (showFilterSheet) {
        // The sheet state is remembered only while the sheet is in composition, so each opening
        // starts fresh.
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(
            onDismissRequest = { showFilterSheet = false },
            sheetState = sheetState,
            containerColor = surfaceColor
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                Text(
                    text = "Advanced Filters",
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(16.dp))

                // The Format section binds its title, options and current value to locals; the
                // sections below inline theirs.
                val filterTitle = "Format"
                val filterOptions = formats
                val filterValue = filterFormat

                Text(filterTitle, color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(filterOptions) { opt ->
                        SearchChoiceChip(opt, filterValue == opt, themeAccent, backgroundColor) {
                            // Chips in the Format, Status, Season and 18+ sections set their value
                            // and search right away, because those filters are sent to the
                            // repository.
                            filterFormat = opt
                            triggerSearch(searchQuery)
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                Text("Airing Status", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(statuses) { opt ->
                        SearchChoiceChip(opt, filterStatus == opt, themeAccent, backgroundColor) {
                            filterStatus = opt
                            triggerSearch(searchQuery)
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                Text("Season", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons) { opt ->
                        SearchChoiceChip(opt, filterSeason == opt, themeAccent, backgroundColor) {
                            filterSeason = opt
                            triggerSearch(searchQuery)
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                Text("Sort By", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(sorts) { opt ->
                        SearchChoiceChip(opt, filterSort == opt, themeAccent, backgroundColor) {
                            // Sort alone starts no search: filterSort is a key of filteredAnime,
                            // so the list is re-sorted locally.
                            filterSort = opt
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                Text("18+ Content Filter", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(adultModes) { opt ->
                        val displayName = if (opt == "SFW Only") "SFW" else if (opt == "Include 18+") "Include 18+" else "18+ Only"
                        SearchChoiceChip(displayName, filterAdult == opt, themeAccent, backgroundColor) {
                            filterAdult = opt
                            triggerSearch(searchQuery)
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                // Closes the sheet before searching, so results load behind the dismissed sheet.
                Button(
                    onClick = {
                        showFilterSheet = false
                        triggerSearch(searchQuery)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = themeAccent, contentColor = backgroundColor),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Apply Options", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(36.dp))
            }
        }
    }

    // Quick Action Menu Dialog
    if (quickActionAnime != null) {
        // Copied into a local val so every callback below captures this entry even after
        // quickActionAnime is set back to null.
        val anime = quickActionAnime!!
        AnimeQuickActionDialog(
            anime = anime,
            onDismiss = { quickActionAnime = null },
            onViewDetails = { onAnimeClick(anime.id) },
            onPlay = { onAnimeClick(anime.id) },
            onToggleWatchlist = {
                scope.launch {
                    // An entry not stored yet is inserted with the flag, which stores it in the
                    // library; a stored one in My List is taken out.
                    repository.toggleWatchlist(anime.id, !anime.isInWatchlist, anime)
                    Toast.makeText(context, if (anime.isInWatchlist) "Removed from library" else "Added to library", Toast.LENGTH_SHORT).show()
                }
            },
            onChangeWatchStatus = { status ->
                scope.launch {
                    // The status is stored by its enum name; the favorite flag stays as it is.
                    repository.updateWatchStatus(anime.id, status.name)
                    Toast.makeText(context, "Status updated", Toast.LENGTH_SHORT).show()
                }
            },
            onToggleFavorite = {
                scope.launch {
                    // The new favorite value is computed from the entry captured when the dialog
                    // opened, not from a fresh read of the repository.
                    val nextFav = !anime.isFavorite
                    repository.toggleFavorite(anime.id, nextFav)
                    Toast.makeText(context, if (nextFav) "Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
