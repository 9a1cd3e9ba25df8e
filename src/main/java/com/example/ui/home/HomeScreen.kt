/*
 * The Home tab. Under a pull-to-refresh it shows HomeSkeletonScreen until the stored catalogue has
 * titles (and fills it once on a first visit with nothing stored), then one scrolling feed: a hero
 * banner for the top trending title with the search and notifications buttons and "+ My List", the
 * Continue Watching row with its "See all" sheet, and the three HomeCollectionSection rows, each
 * of which opens a "view all" grid with sort and filter. A long press on a poster opens
 * AnimeQuickActionDialog; a long press on a Continue Watching card opens its own small action
 * dialog, and removing an entry asks first when confirmDestructiveActions is on. The three sections
 * are cut from the stored catalogue as their subtitles describe them (see sectionTitles). Every tap
 * and action goes through the small action classes and functions beside this file.
 */
package com.example.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.data.model.Anime
import com.example.data.model.WatchProgress
import com.example.data.repository.AnimeRepository
import com.example.ui.components.AnimeCard
import com.example.ui.components.AnimeQuickActionDialog
import com.example.ui.components.ContinueWatchingAllSheet
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The orders the "view all" grid offers; "Default" keeps the section's own order and its ranks. */
private val collectionSortOptions = listOf("Default", "Rating", "Title", "Year")

/**
 * The stored titles a section shows. Trending is the top ten, titles still airing first and then
 * by rating; top rated is every title rated 8.0 or above, best first; popular is the whole stored
 * catalogue in its stored order.
 */
internal fun sectionTitles(section: HomeCollectionSection, catalogue: List<Anime>): List<Anime> = when (section) {
    // Airing titles come first because a descending sort on a Boolean puts true before false.
    // Within each group the higher rating leads, and the stable sort keeps stored order on ties.
    // For example, A (airing, 7.5), B (not airing, 9.2) and C (airing, 8.1) come out as C, A, B. A
    // catalogue with fewer than ten titles is returned whole.
    HomeCollectionSection.TRENDING ->
        catalogue.sortedWith(compareByDescending<Anime> { it.isAiring }.thenByDescending { it.rating }).take(10)
    // The 8.0 bound is inclusive. If no title reaches it, the list is empty, and HomeSectionRow
    // then hides the whole section, header included.
    HomeCollectionSection.TOP_RATED -> catalogue.filter { it.rating >= 8.0 }.sortedByDescending { it.rating }
    // The list is handed back as it is, with no copy or sort, so this row and its grid follow the
    // repository's order.
    HomeCollectionSection.POPULAR -> catalogue
}

/**
 * Each piece of UI state lives here as a MutableState. The small action classes get these holders
 * and write into them, and the dialogs at the end of this function read them back to decide what
 * to show.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    repository: AnimeRepository,
    onAnimeClick: (String) -> Unit,
    onResumeClick: (String, Int) -> Unit,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passed into the action helpers that take a context; the composable itself uses it for
    // nothing else.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State holder rather than read through a delegate, so RemoveContinueWatchingAction
    // gets the holder itself and can read the settings when it runs.
    val homeSettings = repository.settings.collectAsState()
    val settings = homeSettings.value
    val titlePreference = settings.titleLanguagePreference
    // null means no emission yet. It and an empty list both become an empty stored list below, so
    // both show the skeleton.
    val catalogue by repository.allAnime.collectAsState(initial = null)
    // One card per anime reads the latest entry of each title; otherwise every unfinished episode
    // gets its own card.
    val progressFlow = remember(settings.continueWatchingOneCard) {
        // The key means a new flow object is chosen only when the setting flips. Without remember,
        // each recomposition would hand collectAsState a new flow and restart its collection.
        if (settings.continueWatchingOneCard) repository.continueWatching else repository.watchProgressDao.getContinueWatching()
    }
    // Until the first emission the list is empty, so the Continue Watching row stays hidden rather
    // than flashing stale cards.
    val continueWatching by progressFlow.collectAsState(initial = emptyList())

    // A non-null value opens AnimeQuickActionDialog. The card long-press actions and the grid's
    // long-press set it.
    val selectedQuickActionAnime = remember { mutableStateOf<Anime?>(null) }
    // A non-null value opens the Continue Watching action dialog. SelectContinueProgressAction
    // fills it from a card's long press.
    val selectedContinueProgress = remember { mutableStateOf<WatchProgress?>(null) }
    // A non-null value opens the removal confirmation. RemoveContinueWatchingAction receives this
    // holder.
    val pendingRemoveContinueWatching = remember { mutableStateOf<WatchProgress?>(null) }
    // Drives the pull-to-refresh indicator. refresh sets it, and RefreshCatalogAction gets the
    // same holder.
    val isRefreshing = remember { mutableStateOf(false) }
    // While set, the feed is swapped for that section's grid. Clearing it, by the back arrow or
    // system back, returns to the feed.
    var openSection by remember { mutableStateOf<HomeCollectionSection?>(null) }
    var showAllContinueWatching by remember { mutableStateOf(false) }

    // The flag is set before the coroutine launches so the indicator appears in the same frame as
    // the pull, not after the action starts.
    val refresh: () -> Unit = {
        isRefreshing.value = true
        scope.launch { RefreshCatalogAction(repository, isRefreshing)() }
    }
    // Runs once when the screen enters composition. It awaits the first real emission of the flow
    // instead of reading catalogue, which starts as null and would look empty before loading.
    LaunchedEffect(Unit) {
        if (repository.allAnime.first().isEmpty()) refresh()
    }

    // Both a missing and an empty catalogue become an empty list here, so the section lists never
    // have to handle null.
    val stored = catalogue.orEmpty()
    // Recomputed only when the stored list changes. Every enum entry gets a key, so the getValue
    // calls below never miss.
    val sections = remember(stored) { HomeCollectionSection.entries.associateWith { sectionTitles(it, stored) } }

    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = refresh,
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Copied to a local val because a delegated property cannot be smart-cast, and the grid
        // branch needs a non-null section.
        val section = openSection
        // The hero is the first trending title, that is, the highest-rated airing title, or the
        // highest-rated overall if none is airing. It is null only when the catalogue is empty.
        val hero = sections.getValue(HomeCollectionSection.TRENDING).firstOrNull()
        // Branch order matters: an empty catalogue shows the skeleton even while a section is
        // open. openSection stays set, so the same grid returns once titles come back.
        when {
            hero == null -> HomeSkeletonScreen()
            // Columns are clamped to the range 2 to 3, so a setting of 4 gives 3 and a setting of
            // 1 gives 2. The grid receives the already cut section list, not the whole catalogue.
            section != null -> HomeCollectionGrid(
                section = section,
                source = sections.getValue(section),
                titlePreference = titlePreference,
                columns = settings.gridColumnsCount.coerceIn(2, 3),
                onBack = { openSection = null },
                onAnimeClick = onAnimeClick,
                onAnimeLongClick = { selectedQuickActionAnime.value = it }
            )
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("home_feed"),
                contentPadding = PaddingValues(bottom = 90.dp)
            ) {
                // The banner's My List label reads hero.isInWatchlist. After a toggle, the stored
                // row changes, sections recompute and the label follows.
                item {
                    HomeHeroBanner(
                        hero = hero,
                        titlePreference = titlePreference,
                        onSearchClick = onSearchClick,
                        onNotificationsClick = onNotificationsClick,
                        onDetailsClick = { onAnimeClick(hero.id) },
                        onToggleMyList = { scope.launch { ToggleWatchlistAction(hero, repository, context)() } }
                    )
                }
                // Only the row is capped by continueWatchingLimit. A limit of 0 hides the row,
                // while the See all sheet below still gets the whole list.
                val shownProgress = continueWatching.take(settings.continueWatchingLimit)
                if (shownProgress.isNotEmpty()) {
                    item {
                        // No subtitle is given. "See all" opens ContinueWatchingAllSheet instead
                        // of a grid.
                        HomeSectionHeader("Continue Watching", null, "See all") { showAllContinueWatching = true }
                        // The header and the row sit in one LazyColumn item, so they scroll as one
                        // piece.
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Keys must be unique within a lazy list, so the progress ids shown
                            // here are expected to be distinct. The click handlers are bound
                            // references to action objects made for this item.
                            items(shownProgress, key = { it.id }) { item ->
                                ContinueWatchingCard(
                                    item = item,
                                    showNextEpisode = settings.continueWatchingShowNextEpisode,
                                    onClick = PlayContinueWatchingAction(item, onResumeClick)::invoke,
                                    onLongClick = SelectContinueProgressAction(item, selectedContinueProgress)::invoke
                                )
                            }
                        }
                    }
                }
                item {
                    // Only this row passes a rank, computed as index + 1, so the first card shows
                    // 1 and the tenth shows 10.
                    HomeSectionRow(HomeCollectionSection.TRENDING, sections.getValue(HomeCollectionSection.TRENDING), { openSection = HomeCollectionSection.TRENDING }) { index, anime ->
                        AnimeCard(
                            anime = anime,
                            onClick = OpenAnimeFromSection3(anime, onAnimeClick)::invoke,
                            onLongClick = SelectAnimeFromSection3(anime, selectedQuickActionAnime)::invoke,
                            cardWidth = 130f,
                            rank = index + 1,
                            titlePreference = titlePreference
                        )
                    }
                }
                item {
                    // Same card setup as trending but without a rank, because this list is ordered
                    // by rating rather than by position in a chart.
                    HomeSectionRow(HomeCollectionSection.TOP_RATED, sections.getValue(HomeCollectionSection.TOP_RATED), { openSection = HomeCollectionSection.TOP_RATED }) { _, anime ->
                        AnimeCard(
                            anime = anime,
                            onClick = OpenAnimeFromSection4(anime, onAnimeClick)::invoke,
                            onLongClick = SelectAnimeFromSection4(anime, selectedQuickActionAnime)::invoke,
                            cardWidth = 130f,
                            titlePreference = titlePreference
                        )
                    }
                }
                item {
                    // This row lays out the whole stored catalogue lazily, so only the cards on
                    // screen are composed.
                    HomeSectionRow(HomeCollectionSection.POPULAR, sections.getValue(HomeCollectionSection.POPULAR), { openSection = HomeCollectionSection.POPULAR }) { _, anime ->
                        AnimeCard(
                            anime = anime,
                            onClick = OpenAnimeFromSection5(anime, onAnimeClick)::invoke,
                            onLongClick = SelectAnimeFromSection5(anime, selectedQuickActionAnime)::invoke,
                            cardWidth = 130f,
                            titlePreference = titlePreference
                        )
                    }
                }
            }
        }
    }

    // The dialog reads the stored row, so its labels follow a toggle made a moment before.
    selectedQuickActionAnime.value?.let { picked ->
        val target = stored.firstOrNull { it.id == picked.id } ?: picked
        // The target can be a stored row newer than the one picked. Play passes 1 as the second
        // argument of onResumeClick, and each of the other actions is launched in the screen's
        // scope.
        AnimeQuickActionDialog(
            anime = target,
            onDismiss = { selectedQuickActionAnime.value = null },
            onPlay = { onResumeClick(target.id, 1) },
            onToggleFavorite = { scope.launch { toggleFavoriteFromHome(repository, target, context) } },
            onToggleWatchlist = { scope.launch { toggleWatchlistFromHome(repository, target, context) } },
            onChangeWatchStatus = { status -> scope.launch { UpdateWatchStatusAction(repository, target, status, context)() } },
            onViewDetails = { onAnimeClick(target.id) },
            onDownload = { scope.launch { saveFirstEpisodeOffline(target, repository, context) } }
        )
    }

    // close is defined once and is called first by every button, so this dialog is gone before the
    // chosen action runs or before the confirmation dialog can open over it.
    selectedContinueProgress.value?.let { item ->
        val close = { selectedContinueProgress.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(item.animeTitle, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Hands the same progress item to the same action class the card's tap uses,
                    // so resuming here and tapping the card behave alike.
                    TextButton(onClick = { close(); PlayContinueWatchingAction(item, onResumeClick)() }) {
                        Text("Resume Episode ${item.episodeNumber}")
                    }
                    TextButton(onClick = { close(); OpenContinueAnimeAction(item, onAnimeClick)() }) {
                        Text("View Anime Details")
                    }
                    // Whether this removes at once or fills pendingRemoveContinueWatching to ask
                    // first is left to RemoveContinueWatchingAction, which gets the settings
                    // holder to decide.
                    TextButton(onClick = {
                        close()
                        RemoveContinueWatchingAction(item, scope, homeSettings, pendingRemoveContinueWatching, repository, context)()
                    }) {
                        Text("Remove from Continue Watching")
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Close", color = textSecondary) } },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // The pending value is cleared before the removal launches, so the dialog closes at once while
    // the delete runs. Removal goes by animeId, which is why the text speaks of the title's saved
    // progress as a whole.
    pendingRemoveContinueWatching.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingRemoveContinueWatching.value = null },
            title = { Text("Remove from Continue Watching?", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = { Text("${pending.animeTitle} and its saved progress will be removed.", color = textSecondary, fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemoveContinueWatching.value = null
                    scope.launch { removeFromContinueWatching(repository, pending.animeId, context, pending.animeTitle) }
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoveContinueWatching.value = null }) { Text("Cancel", color = textSecondary) }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // The sheet gets the uncapped list. Its per-item dismissal deletes by progress id, and Clear
    // all calls clearHistory. Both go straight to the repository without the confirmation dialog.
    if (showAllContinueWatching) {
        ContinueWatchingAllSheet(
            items = continueWatching,
            onDismiss = { showAllContinueWatching = false },
            onPlayClick = onResumeClick,
            onAnimeClick = onAnimeClick,
            onDismissItem = { id -> scope.launch { repository.watchProgressDao.deleteProgress(id) } },
            onClearAll = { scope.launch { repository.clearHistory() } }
        )
    }
}

/** The 440 dp banner: the title's art fading into the page, the top bar, and the title's actions. */
@Composable
private fun HomeHeroBanner(
    hero: Anime,
    titlePreference: String,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    onDetailsClick: () -> Unit,
    onToggleMyList: () -> Unit
) {
    // Read once so the Details button can swap colours, with the accent as the fill and the page
    // background as the text.
    val themeAccent = LocalThemeAccent.current
    val bg = MaterialTheme.colorScheme.background
    Box(
        Modifier
            .fillMaxWidth()
            .height(440.dp)
    ) {
        // ifBlank also treats a whitespace-only banner URL as missing, so the cover image is used
        // instead.
        AsyncImage(
            model = hero.bannerImage.ifBlank { hero.coverImage },
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // This overlay darkens the top behind the logo and buttons, clears in the middle, and ends
        // in the page background so the art blends into the feed below.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0x99000000), Color.Transparent, bg)))
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_zenith_logo),
                contentDescription = "Zenith Anime Logo",
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HomeRoundButton(Icons.Default.Search, "Search", onSearchClick)
                HomeRoundButton(Icons.Default.Notifications, "Notifications", onNotificationsClick)
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                hero.displayTitle(titlePreference),
                color = textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips show rating, then type and year, then the first genre. take(1) on an
                // empty genre list adds nothing, so there can be two or three chips.
                listOf("★ ${hero.rating}", "${hero.type} • ${hero.year}").plus(hero.getGenreList().take(1)).forEach {
                    Text(
                        it,
                        color = textPrimary,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0x66000000))
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 4.dp)) {
                // The text uses the background colour so it contrasts with the accent fill.
                Button(
                    onClick = onDetailsClick,
                    colors = ButtonDefaults.buttonColors(containerColor = themeAccent, contentColor = bg)
                ) {
                    Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Details", fontWeight = FontWeight.Bold)
                }
                OutlinedButton(onClick = onToggleMyList) {
                    Text(if (hero.isInWatchlist) "✓ My List" else "+ My List", color = textPrimary, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** A 36 dp round translucent icon button of the banner's top bar. */
@Composable
private fun HomeRoundButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // clip comes before background, so the translucent fill is drawn as a circle instead of a
    // square.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color(0x66000000))
    ) {
        Icon(icon, contentDescription = label, tint = textPrimary, modifier = Modifier.size(20.dp))
    }
}

/** A row title with an optional subtitle and a trailing text action. */
@Composable
private fun HomeSectionHeader(title: String, subtitle: String?, action: String, onAction: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 4.dp, top = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the titles all space left over by the action, which keeps the action
        // pinned to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (subtitle != null) Text(subtitle, color = textSecondary, fontSize = 12.sp)
        }
        TextButton(onClick = onAction) {
            Text(action, color = LocalThemeAccent.current, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** One collection section: its header with "View all" over a horizontal row of cards. */
@Composable
private fun HomeSectionRow(
    section: HomeCollectionSection,
    titles: List<Anime>,
    onViewAll: () -> Unit,
    card: @Composable (index: Int, anime: Anime) -> Unit
) {
    // An empty list draws nothing at all, not even the header, so no empty section appears on the
    // feed.
    if (titles.isEmpty()) return
    HomeSectionHeader(section.title, section.subtitle, "View all", onViewAll)
    LazyRow(
        modifier = Modifier.testTag("home_section_${section.name}"),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The index is the position in the section's own list, which the trending card turns into
        // its rank.
        itemsIndexed(titles, key = { _, anime -> anime.id }) { index, anime -> card(index, anime) }
    }
}

/** A wide Continue Watching card: the cover with its progress bar, the title and the episode. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ContinueWatchingCard(
    item: WatchProgress,
    showNextEpisode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // The rounded clip sits before combinedClickable, so the press ripple follows the card's
    // corners. A tap resumes and a long press opens the action dialog.
    Column(
        modifier = Modifier
            .width(220.dp)
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
        ) {
            AsyncImage(
                model = item.coverImage,
                contentDescription = item.animeTitle,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // The lambda form reads the fraction when drawing. Its value comes from
            // WatchProgress.getProgressFraction.
            LinearProgressIndicator(
                progress = { item.getProgressFraction() },
                color = LocalThemeAccent.current,
                trackColor = darkBorder,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            item.animeTitle,
            color = textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text("Episode ${item.episodeNumber} • ${item.formattedCurrentTime()}", color = textSecondary, fontSize = 11.sp)
        if (showNextEpisode) {
            // The next episode is simply episodeNumber + 1. Nothing here checks it against the
            // title's episode count.
            Text("Next: Episode ${item.episodeNumber + 1}", color = textSecondary, fontSize = 11.sp)
        }
    }
}

/**
 * The "view all" grid of one section, with a title filter and a sort choice. Its cells are drawn by
 * HomeCollectionItemContent, which shows trending ranks only under "Default" and a blank filter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeCollectionGrid(
    section: HomeCollectionSection,
    source: List<Anime>,
    titlePreference: String,
    columns: Int,
    onBack: () -> Unit,
    onAnimeClick: (String) -> Unit,
    onAnimeLongClick: (Anime) -> Unit
) {
    // Sort and filter are remembered inside the grid, so they reset to "Default" and blank each
    // time the grid leaves composition and is opened again.
    val sortOption: MutableState<String> = remember { mutableStateOf("Default") }
    val filterQuery: MutableState<String> = remember { mutableStateOf("") }
    // Intercepts system back while the grid is shown, so back closes the grid rather than leaving
    // the screen.
    BackHandler(onBack = onBack)

    // A query of spaces only counts as blank, and " titan " filters as "titan".
    val query = filterQuery.value.trim()
    // Matching is case-insensitive on the title shown under the current language preference, not
    // on any other title field.
    val filtered = source.filter { query.isEmpty() || it.displayTitle(titlePreference).contains(query, ignoreCase = true) }
    // The stable sorts keep the section's order among equal ratings, titles or years. "Title"
    // compares lowercased titles so case does not split the order. Any other value keeps the
    // section order.
    val items: List<Any?> = when (sortOption.value) {
        "Rating" -> filtered.sortedByDescending { it.rating }
        "Title" -> filtered.sortedBy { it.displayTitle(titlePreference).lowercase() }
        "Year" -> filtered.sortedByDescending { it.year }
        else -> filtered
    }
    // The sort and filter holders are passed in so the cell content can tell when trending ranks
    // still match positions.
    val content = HomeCollectionItemContent(
        items, section == HomeCollectionSection.TRENDING, onAnimeClick, onAnimeLongClick, titlePreference, sortOption, filterQuery
    )

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 16.dp, top = 8.dp)) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
            }
            Column {
                Text(section.title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(section.subtitle, color = textSecondary, fontSize = 12.sp)
            }
        }
        OutlinedTextField(
            value = filterQuery.value,
            onValueChange = { filterQuery.value = it },
            placeholder = { Text("Filter titles", color = textSecondary, fontSize = 13.sp) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Exactly one chip is selected at a time, since each compares its label with the
            // single stored option.
            collectionSortOptions.forEach { option ->
                FilterChip(
                    selected = sortOption.value == option,
                    onClick = { sortOption.value = option },
                    label = { Text(option) }
                )
            }
        }
        // GridCells.Fixed takes the clamped count from HomeScreen, so the grid always has two or
        // three columns.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier
                .fillMaxSize()
                .testTag("home_collection_grid")
        ) {
            // The key lambda casts each entry to Anime, which holds because every entry comes from
            // the filtered section list. Every span is one cell, and each cell is drawn by content
            // with the grid's item scope.
            items(
                count = items.size,
                key = HomeCollectionItemKey({ _, anime -> (anime as Anime).id }, items),
                span = HomeCollectionItemSpan({ _, _, _ -> GridItemSpan(1) }, items),
                contentType = HomeCollectionItemContentType(items)
            ) { index -> content(this, index) }
        }
    }
}
