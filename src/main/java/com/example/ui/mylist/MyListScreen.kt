/*
 * Shows the user's saved anime as a tabbed, sortable grid. Three repository flows are merged into
 * one list without duplicate ids, narrowed by the selected tab, ordered by LibrarySort from the
 * saved settings, and then shown either as an empty state or as a lazy grid of cards.
 * Long-pressing a card opens a quick-action dialog whose actions run repository suspend calls in a
 * coroutine tied to this composition. When the settings ask for confirmation, removing a favorite
 * or watchlist entry first goes through a confirmation dialog. The sort menu writes its choice
 * back through settingsManager, and the settings flow then feeds it back into this screen.
 */
package com.example.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository
import com.example.data.util.LibrarySort
import com.example.ui.components.AnimeCard
import com.example.ui.components.AnimeQuickActionDialog
import com.example.ui.theme.accentRed
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.LocalThemeAccent
import kotlinx.coroutines.launch

/**
 * Holds all of its UI state in remember, so the chosen tab, the open menu and both dialogs last
 * only while this composable stays in the composition. The caller supplies navigation through
 * onAnimeClick, which receives an anime id, and onSearchClick.
 */
@Composable
fun MyListScreen(
    repository: AnimeRepository,
    onAnimeClick: (String) -> Unit,
    onSearchClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val themeAccent = LocalThemeAccent.current
    
    // Each flow starts from an empty list, so until the first emissions arrive the screen shows
    // the empty state.
    val favorites by repository.favorites.collectAsState(initial = emptyList())
    val watchlist by repository.watchlist.collectAsState(initial = emptyList())
    val completed by repository.completed.collectAsState(initial = emptyList())
    // The initial value is read at once from settingsManager, so the sort order, title language
    // and column count are known on the first frame, before the flow emits.
    val settings by repository.settings.collectAsState(initial = repository.settingsManager.getSettings())

    // The order of this list is a contract with the index-based when below and with the tab row.
    // Moving or inserting a title means changing the matching branch index too.
    val tabs = listOf("All Saved", WatchStatus.WATCHING.displayName, WatchStatus.COMPLETED.displayName, WatchStatus.ON_HOLD.displayName, WatchStatus.DROPPED.displayName, WatchStatus.PLAN_TO_WATCH.displayName, "Favorites")
    // An index into tabs that drives the filter, the tab indicator, the empty-state message and
    // the scroll reset.
    var selectedTabIndex by remember { mutableStateOf(0) }

    // Kept as the MutableState itself, so SelectQuickActionAnime can write it from a card.
    val selectedQuickActionAnime = remember { mutableStateOf<Anime?>(null) }
    // Null means no confirmation is shown. The Boolean is true for a favorite removal and false
    // for a watchlist removal, and it picks both the wording and the repository call.
    var pendingRemoveAnime by remember { mutableStateOf<Pair<Anime, Boolean>?>(null) } // Pair(Anime, isFavoriteRemoval)

    // 1. Compute distinct complete list (saved)
    val allSaved = remember(favorites, watchlist, completed) {
        (favorites + watchlist + completed).distinctBy { it.id }
    }

    // 2. Compute list based on filter tab
    val filtered = when (selectedTabIndex) {
        // distinctBy keeps the first item seen for each id, and favorites come first. So if id "a"
        // is both a favorite and completed, the grid shows the copy from favorites.
        0 -> allSaved // All Saved
        // The status tabs require isInWatchlist, so an item with a WATCHING status that is not in
        // the watchlist does not appear here.
        1 -> allSaved.filter { it.isInWatchlist && WatchStatus.fromRaw(it.watchStatus) == WatchStatus.WATCHING }
        // Unlike the other status tabs, this one uses "or" and skips the watchlist check. An item
        // counts as completed if either its isCompleted flag or its parsed status says so.
        2 -> allSaved.filter { it.isCompleted || WatchStatus.fromRaw(it.watchStatus) == WatchStatus.COMPLETED }
        3 -> allSaved.filter { it.isInWatchlist && WatchStatus.fromRaw(it.watchStatus) == WatchStatus.ON_HOLD }
        4 -> allSaved.filter { it.isInWatchlist && WatchStatus.fromRaw(it.watchStatus) == WatchStatus.DROPPED }
        5 -> allSaved.filter { it.isInWatchlist && WatchStatus.fromRaw(it.watchStatus) == WatchStatus.PLAN_TO_WATCH }
        // Reads the favorites flow directly instead of the merged list, so the other lists have no
        // effect on this tab.
        6 -> favorites // Favorites Only
        else -> emptyList()
    }

    // Apply selected sorting order
    var showSortMenu by remember { mutableStateOf(false) }
    // The list is sorted again on every recomposition. Sorting also uses the title language
    // preference, so changing the language can reorder the grid.
    val displayedAnime = LibrarySort.sort(filtered, settings.librarySortOrder, settings.titleLanguagePreference)

    // Reset scroll to the top whenever the user switches the category tab or applies a new sort.
    val gridState = rememberLazyGridState()
    // Runs on first composition and again whenever the tab or the sort order changes. Changes to
    // the list contents, such as removing an item, do not reset the scroll.
    androidx.compose.runtime.LaunchedEffect(selectedTabIndex, settings.librarySortOrder) {
        gridState.scrollToItem(0, 0)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top Header: "My List" title and search bar hook
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Fixed 34dp brand image, clipped to rounded corners, placed before the title.
            Image(
                painter = painterResource(id = com.example.R.drawable.ic_zenith_logo),
                contentDescription = "Zenith Anime Logo",
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )

            // Horizontal gap between the logo and the "My List" title.
            Spacer(modifier = Modifier.width(12.dp))

            Text(
                "My List", 
                color = textPrimary, 
                fontSize = 22.sp, 
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer takes all remaining width and pushes the sort and search buttons
            // to the end of the row.
            Spacer(modifier = Modifier.weight(1f))

            // Library sort menu
            Box(contentAlignment = Alignment.TopStart) {
                // The icon uses the accent tint while the menu is open. Its content description
                // names the current order for accessibility.
                IconButton(
                    onClick = { showSortMenu = true },
                    modifier = Modifier.testTag("mylist_sort_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Sort,
                        contentDescription = "Sort by ${settings.librarySortOrder}",
                        tint = if (showSortMenu) themeAccent else androidx.compose.ui.graphics.Color.White
                    )
                }
                // Placed inside the same Box as the button so the menu anchors to the sort icon.
                DropdownMenu(
                    expanded = showSortMenu,
                    onDismissRequest = { showSortMenu = false }
                ) {
                    // Each option is a plain string, and the active one is found by equality with
                    // the stored order.
                    LibrarySort.ALL.forEach { order ->
                        val active = order == settings.librarySortOrder
                        // A click closes the menu and then persists the order. The grid re-sorts
                        // and scrolls to the top only after the settings flow emits the new value.
                        // The test tag lowercases the label and turns each run of other characters
                        // into "_": "Title (A-Z)" becomes "title_a_z_", and the trim gives
                        // "title_a_z".
                        DropdownMenuItem(
                            text = {
                                Text(
                                    order,
                                    color = if (active) themeAccent else textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                showSortMenu = false
                                repository.settingsManager.update { it.copy(librarySortOrder = order) }
                            },
                            modifier = Modifier.testTag("mylist_sort_" + order.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')),
                            leadingIcon = {
                                if (active) {
                                    // Only the active option gets a leading check mark; the others
                                    // leave the slot empty.
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = themeAccent
                                    )
                                }
                            }
                        )
                    }
                }
            }

            // Hands search off to the caller; this screen has no search field of its own.
            IconButton(
                onClick = onSearchClick,
                modifier = Modifier.testTag("mylist_search_button")
            ) {
                Icon(imageVector = Icons.Filled.Search, contentDescription = "Search")
            }
        }

        // Draw Filter Tabs using ScrollableTabRow
        ScrollableTabRow(
            selectedTabIndex = selectedTabIndex,
            containerColor = MaterialTheme.colorScheme.background,
            contentColor = textPrimary,
            edgePadding = 16.dp,
            indicator = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                    height = 3.dp,
                    color = themeAccent
                )
            },
            divider = {}
        ) {
            // Each tab sets the index directly. The indicator reads
            // tabPositions[selectedTabIndex], so the index must stay within the size of tabs.
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTabIndex == index,
                    onClick = { selectedTabIndex = index },
                    text = {
                        Text(
                            text = title,
                            fontSize = 14.sp,
                            fontWeight = if (selectedTabIndex == index) FontWeight.Bold else FontWeight.Normal,
                            color = if (selectedTabIndex == index) themeAccent else textSecondary
                        )
                    }
                )
            }
        }

        // Small gap between the tab row and the content below it.
        Spacer(modifier = Modifier.height(8.dp))

        // Active Library Content
        if (displayedAnime.isEmpty()) {
            // Shown whenever the filtered and sorted list is empty, including before the flows
            // first emit.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Decorative bookmark icon for the empty state, so it has no content
                    // description.
                    Icon(
                        imageVector = Icons.Filled.BookmarkBorder,
                        contentDescription = null,
                        modifier = Modifier.size(54.dp),
                        tint = textSecondary
                    )
                    // Spacing between the empty-state icon and its message.
                    Spacer(modifier = Modifier.height(16.dp))
                    // Names the current tab in the message, for example "No saved anime in
                    // Favorites".
                    Text(
                        "No saved anime in ${tabs[selectedTabIndex]}",
                        color = textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Spacing between the empty-state title and the hint text below it.
                    Spacer(modifier = Modifier.height(6.dp))
                    // Hint text that points the user to the add actions, including the long-press
                    // menu that the grid offers.
                    Text(
                        "Browse or search anime and tap '+ My List' or hold down on any card to add titles.",
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                    // Spacing between the hint text and the Browse button.
                    Spacer(modifier = Modifier.height(20.dp))
                    // Reuses onSearchClick, so Browse and the header search icon lead to the same
                    // place.
                    Button(
                        onClick = onSearchClick,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = themeAccent,
                            contentColor = MaterialTheme.colorScheme.background
                        )
                    ) {
                        // Label of the empty-state button that hands off to onSearchClick.
                        Text("Browse")
                    }
                }
            }
        } else {
            // Grid Container
            LazyVerticalGrid(
                columns = GridCells.Fixed(settings.gridColumnsCount.coerceIn(2, 3)),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The column count is clamped to 2 or 3, so a setting of 4 gives 3 columns and 1
                // gives 2. Keying items by id keeps each card's state attached to its anime when
                // the order changes. A long press only stores the anime, which opens the dialog
                // below.
                items(
                    count = displayedAnime.size,
                    key = ItemKeyLookup({ (it as Anime).id }, displayedAnime),
                    contentType = ItemContentTypeLookup(NullItemKey, displayedAnime)
                ) { index ->
                    val anime = displayedAnime[index]
                    AnimeCard(
                        anime = anime,
                        onClick = AnimeClickAction(onAnimeClick, anime),
                        onLongClick = SelectQuickActionAnime(anime, selectedQuickActionAnime)
                    )
                }
            }
        }
    }

    // Quick Actions Dialog for Grid long-press
    if (selectedQuickActionAnime.value != null) {
        // Copies the state into a local so every callback below works on the anime that was
        // long-pressed.
        val anime = selectedQuickActionAnime.value!!
        // Both onPlay and onViewDetails navigate to the same id. Only onDismiss clears the
        // selection, so closing the dialog is left to AnimeQuickActionDialog.
        AnimeQuickActionDialog(
            anime = anime,
            onPlay = AnimeClickAction(onAnimeClick, anime),
            onDismiss = { selectedQuickActionAnime.value = null },
            onViewDetails = AnimeClickAction(onAnimeClick, anime),
            onToggleFavorite = {
                if (anime.isFavorite && settings.confirmDestructiveActions) {
                    // Adding a favorite never asks for confirmation. Only removing one with
                    // confirmDestructiveActions on is sent to the confirmation dialog.
                    pendingRemoveAnime = Pair(anime, true)
                } else {
                    // Runs in the composition's coroutine scope, so the call is cancelled if this
                    // screen leaves the composition.
                    scope.launch { toggleFavoriteAndNotify(repository, anime, context) }
                }
            },
            onToggleWatchlist = {
                if (anime.isInWatchlist && settings.confirmDestructiveActions) {
                    // The same rule applies to the watchlist: only removal, and only with
                    // confirmation enabled, is deferred.
                    pendingRemoveAnime = Pair(anime, false)
                } else {
                    // Direct toggle when no confirmation is needed; the lists update through the
                    // repository flows.
                    scope.launch { toggleWatchlistAndNotify(repository, anime, context) }
                }
            },
            onChangeWatchStatus = { status ->
                scope.launch { moveToWatchStatus(repository, anime, status, context) }
            },
            onToggleCompleted = {
                scope.launch { repository.markCompleted(anime.id, !anime.isCompleted) }
            },
            onDownload = { scope.launch { saveFirstEpisodeOffline(anime, repository, context) } }
        )
    }

    // Confirmation dialog for destructive operations
    if (pendingRemoveAnime != null) {
        // Destructures the pending pair into the anime and whether this is a favorite removal.
        val (anime, isFav) = pendingRemoveAnime!!
        // The dialog names the anime in the user's preferred title language, matching the sort.
        val dispTitle = anime.displayTitle(settings.titleLanguagePreference)
        // Dismissing, Cancel and confirming all clear pendingRemoveAnime. Confirming clears it
        // before launching the removal, so the dialog closes at once.
        AlertDialog(
            onDismissRequest = { pendingRemoveAnime = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingRemoveAnime = null
                        scope.launch {
                            // The confirmed removal clears the flag outright, so it stays removed
                            // even if the row changed while the dialog was open.
                            removeFromList(isFav, repository, anime, context)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentRed, 
                        contentColor = androidx.compose.ui.graphics.Color.White
                    ),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // Confirm label; the red container marks the action as destructive.
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoveAnime = null }) {
                    // Cancel only closes the dialog and changes no data.
                    Text("Cancel")
                }
            },
            title = { 
                Text(
                    if (isFav) "Remove from Favorites?" else "Remove from Watchlist?", 
                    color = textPrimary, 
                    fontSize = 16.sp, 
                    fontWeight = FontWeight.Bold
                ) 
            },
            text = { 
                Text(
                    "Are you sure you want to remove \"$dispTitle\" from your ${if (isFav) "Favorites" else "Watchlist"}?", 
                    color = textSecondary, 
                    fontSize = 13.sp
                ) 
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
