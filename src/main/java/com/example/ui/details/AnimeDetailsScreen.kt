/*
 * The title details screen. It shows the stored title and its episodes as they are in the database,
 * while refreshAnimeDetails fetches the title again (storing it first when it is not stored yet)
 * and returns its relations; characters, themes and reviews are fetched once the title is known.
 * The header holds the banner, title, info, the sub/dub choice, Watch/Resume and the library
 * buttons (My List, status, favourite, completed, share). Below, a tab row switches between the
 * episodes (range chips, batch download, auto-delete toggle and the three episode layouts), the
 * relations, characters, themes, reviews and titles of the same genres. Long-pressing an episode
 * opens EpisodeQuickActionDialog, long-pressing a similar title opens AnimeQuickActionDialog. An
 * id that is neither stored nor found online shows a "Title not found" state.
 */
package com.example.ui.details

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.Anime
import com.example.data.model.AnimeRelation
import com.example.data.model.AnimeTheme
import com.example.data.model.CharacterVa
import com.example.data.model.Episode
import com.example.data.model.MalReview
import com.example.data.model.WatchProgress
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository
import com.example.data.util.SeasonLabeler
import com.example.data.util.ShareUtils
import com.example.ui.components.AnimeCard
import com.example.ui.components.AnimeQuickActionDialog
import com.example.ui.components.EpisodeQuickActionDialog
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.accentRed
import com.example.ui.theme.accentYellow
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.launch

/** Episodes per range chip. */
private const val EPISODE_RANGE_SIZE = 100

private val DETAIL_TABS = listOf("Episodes", "Relations", "Characters", "Themes", "Reviews", "More Like This")

/**
 * Details of one title. [onWatchClick] gets the title id, the episode number and "sub" or "dub";
 * [onRelatedAnimeClick] gets the id of a related or similar title.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun AnimeDetailsScreen(
    animeId: String,
    repository: AnimeRepository,
    onBack: () -> Unit,
    onWatchClick: (String, Int, String) -> Unit,
    onRelatedAnimeClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val themeAccent = LocalThemeAccent.current
    val settings by repository.settings.collectAsState(initial = repository.settingsManager.getSettings())

    val storedAnime by remember(animeId) { repository.getAnimeById(animeId) }.collectAsState(initial = null)
    val episodes by remember(animeId) { repository.getEpisodes(animeId) }.collectAsState(initial = emptyList())
    val allProgress by remember { repository.watchProgressDao.getAllProgress() }.collectAsState(initial = emptyList())
    val allDownloads by repository.allDownloads.collectAsState(initial = emptyList())
    val allAnime by repository.allAnime.collectAsState(initial = emptyList())

    var isRefreshing by remember(animeId) { mutableStateOf(true) }
    var relations by remember(animeId) { mutableStateOf<List<AnimeRelation>>(emptyList()) }
    var characters by remember(animeId) { mutableStateOf<List<CharacterVa>>(emptyList()) }
    var themes by remember(animeId) { mutableStateOf<List<AnimeTheme>>(emptyList()) }
    var reviews by remember(animeId) { mutableStateOf<List<MalReview>>(emptyList()) }

    // The tab, range and audio choices are saveable, so they are still there on coming back from
    // the player.
    val selectedDetailTabIndex = rememberSaveable { mutableIntStateOf(0) }
    val selectedRangeIndex = rememberSaveable(animeId) { mutableIntStateOf(0) }
    val longPressedAnimeForActions = remember { mutableStateOf<Anime?>(null) }
    // Seeded once from the default language; a blank setting means sub.
    val selectedAudioTrack = rememberSaveable { mutableStateOf(settings.defaultLanguage.ifBlank { "sub" }) }
    var selectedEpisode by remember { mutableStateOf<Episode?>(null) }
    var showStatusMenu by remember { mutableStateOf(false) }
    val expandedReviews = remember { mutableStateMapOf<String, Boolean>() }

    // The stored row shows at once; the refresh stores the fetched title (or the first copy of
    // an unknown one) and the flows above pick it up.
    LaunchedEffect(animeId) {
        relations = repository.refreshAnimeDetails(animeId)
        isRefreshing = false
    }
    // Keyed on the id only, so the refreshed row does not fetch these a second time.
    LaunchedEffect(storedAnime?.id) {
        val anime = storedAnime ?: return@LaunchedEffect
        launch { characters = repository.getAnimeCharacters(anime.id) }
        launch { themes = repository.getAnimeThemes(anime) }
        launch { reviews = repository.getReviews(anime) }
    }

    val anime = storedAnime
    if (anime == null) {
        DetailsEmptyState(isLoading = isRefreshing, onBack = onBack, modifier = modifier)
        return
    }

    val title = anime.displayTitle(settings.titleLanguagePreference)
    val progressByEpisode = remember(allProgress, anime.id) {
        allProgress.filter { it.animeId == anime.id }.associateBy { it.episodeNumber }
    }
    val downloadedEpisodes = remember(allDownloads, anime.id) {
        allDownloads.filter { it.animeId == anime.id }.map { it.episodeNumber }.toSet()
    }
    // getAllProgress is newest first, so this is the episode watched last and not finished.
    val resumeProgress = allProgress.firstOrNull { it.animeId == anime.id && !it.completed }
    val lastReachedEpisode = progressByEpisode.keys.maxOrNull() ?: 0
    val ranges = remember(episodes) { episodes.chunked(EPISODE_RANGE_SIZE) }
    val rangeEpisodes = ranges.getOrElse(selectedRangeIndex.intValue) { episodes }
    val similarAnime = remember(allAnime, anime.id, anime.genres) {
        val genres = anime.getGenreList().toSet()
        allAnime.filter { it.id != anime.id && it.getGenreList().any { g -> g in genres } }.take(12)
    }

    val playEpisode: (Int) -> Unit = { number -> onWatchClick(anime.id, number, selectedAudioTrack.value) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        item {
            DetailsHeader(
                anime = anime,
                title = title,
                onBack = onBack,
                onShare = { ShareUtils.shareAnime(context, anime, settings.titleLanguagePreference) },
                onToggleFavorite = { scope.launch { toggleFavorite(repository, anime) } }
            )
        }

        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                DetailsInfo(anime)
                Spacer(Modifier.height(14.dp))

                // Audio track: the choice goes with every Watch, episode tap and mark-watched.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Audio", color = textSecondary, fontSize = 12.sp)
                    listOf("sub" to "Sub", "dub" to "Dub").forEach { (track, label) ->
                        FilterChip(
                            selected = selectedAudioTrack.value == track,
                            onClick = { selectedAudioTrack.value = track },
                            label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = themeAccent,
                                selectedLabelColor = MaterialTheme.colorScheme.background
                            )
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))

                val watchNumber = resumeProgress?.episodeNumber ?: episodes.firstOrNull()?.number ?: 1
                Button(
                    onClick = { playEpisode(watchNumber) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = themeAccent)
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (resumeProgress != null) "Resume Episode $watchNumber" else "Watch Episode $watchNumber",
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(8.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    val activeStatus = WatchStatus.fromRaw(anime.watchStatus)
                    OutlinedButton(onClick = {
                        scope.launch {
                            if (anime.isInWatchlist) removeFromMyList(repository, anime, context)
                            else saveToMyList(repository, anime, context, activeStatus)
                        }
                    }) {
                        Icon(if (anime.isInWatchlist) Icons.Default.Check else Icons.Default.Add, contentDescription = null, tint = themeAccent)
                        Spacer(Modifier.width(4.dp))
                        Text(if (anime.isInWatchlist) "In My List" else "My List", color = textPrimary)
                    }
                    Box {
                        OutlinedButton(onClick = { showStatusMenu = true }) {
                            Text(activeStatus.displayName, color = textPrimary)
                            Icon(Icons.Default.ArrowDropDown, contentDescription = "Change status", tint = textSecondary)
                        }
                        DropdownMenu(expanded = showStatusMenu, onDismissRequest = { showStatusMenu = false }) {
                            WatchStatus.values().forEach { status ->
                                DropdownMenuItem(
                                    text = { Text(status.displayName) },
                                    onClick = {
                                        showStatusMenu = false
                                        scope.launch { updateStatusOption(repository, anime, status, context) }
                                    }
                                )
                            }
                        }
                    }
                    IconButton(onClick = { scope.launch { markCompleted(repository, anime) } }) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = if (anime.isCompleted) "Completed" else "Mark completed",
                            tint = if (anime.isCompleted) themeAccent else textSecondary
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }

        item {
            ScrollableTabRow(
                selectedTabIndex = selectedDetailTabIndex.intValue,
                edgePadding = 12.dp,
                containerColor = MaterialTheme.colorScheme.background,
                contentColor = themeAccent
            ) {
                DETAIL_TABS.forEachIndexed { index, label ->
                    Tab(
                        selected = selectedDetailTabIndex.intValue == index,
                        onClick = DetailTabSelector(index, selectedDetailTabIndex),
                        text = { Text(label, fontSize = 13.sp) }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        when (selectedDetailTabIndex.intValue) {
            0 -> {
                item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        if (settings.showEpisodeLayoutHint) {
                            Text(
                                when (settings.episodeLayout) {
                                    "Numbers" -> "Numbers: compact episode chips. Long-press an episode for more actions."
                                    "Grid" -> "Grid: three episodes per row. Long-press an episode for more actions."
                                    else -> "Cards: a thumbnail per episode. Long-press an episode for more actions."
                                },
                                color = textSecondary,
                                fontSize = 11.sp
                            )
                            Spacer(Modifier.height(6.dp))
                        }
                        if (ranges.size > 1) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                ranges.forEachIndexed { idx, range ->
                                    FilterChip(
                                        selected = selectedRangeIndex.intValue == idx,
                                        onClick = RangeSelector(idx, selectedRangeIndex),
                                        label = { Text("${range.first().number}–${range.last().number}") }
                                    )
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(
                                onClick = { scope.launch { queueDownloads(rangeEpisodes, context, repository, anime) } },
                                enabled = rangeEpisodes.isNotEmpty()
                            ) {
                                Icon(Icons.Default.Download, contentDescription = null, tint = themeAccent)
                                Spacer(Modifier.width(4.dp))
                                Text("Download ${rangeEpisodes.size} episodes", color = themeAccent)
                            }
                            Spacer(Modifier.weight(1f))
                            Text("Auto-delete watched", color = textSecondary, fontSize = 11.sp)
                            Spacer(Modifier.width(6.dp))
                            Switch(
                                checked = settings.downloadAutoDeleteWatched,
                                onCheckedChange = { enabled -> scope.launch { setAutoDelete(repository, context, enabled) } },
                                colors = SwitchDefaults.colors(checkedTrackColor = themeAccent)
                            )
                        }
                        if (episodes.isEmpty()) {
                            DetailsTabMessage(if (anime.isUpcoming) "No episodes have aired yet" else "No episodes available")
                        }
                    }
                }
                if (settings.episodeLayout == "Numbers" || settings.episodeLayout == "Grid") {
                    item {
                        val isGrid = settings.episodeLayout == "Grid"
                        FlowRow(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            maxItemsInEachRow = if (isGrid) 3 else Int.MAX_VALUE
                        ) {
                            rangeEpisodes.forEach { episode ->
                                EpisodeTile(
                                    episode = episode,
                                    progress = progressByEpisode[episode.number],
                                    showThumbnail = isGrid,
                                    blurThumbnail = settings.spoilerBlurCovers && episode.number > lastReachedEpisode + 1,
                                    onClick = { playEpisode(episode.number) },
                                    onLongClick = { selectedEpisode = episode },
                                    modifier = if (isGrid) Modifier.weight(1f) else Modifier
                                )
                            }
                        }
                    }
                } else {
                    items(
                        count = rangeEpisodes.size,
                        key = ItemKeyLambda({ (it as Episode).id }, rangeEpisodes),
                        contentType = ItemContentTypeLambda(NullContentType, rangeEpisodes)
                    ) { i ->
                        val episode = rangeEpisodes[i]
                        EpisodeCard(
                            episode = episode,
                            progress = progressByEpisode[episode.number],
                            isDownloaded = episode.number in downloadedEpisodes,
                            blurThumbnail = settings.spoilerBlurCovers && episode.number > lastReachedEpisode + 1,
                            onClick = { playEpisode(episode.number) },
                            onLongClick = { selectedEpisode = episode },
                            onDownload = { scope.launch { saveEpisodeDownload(repository, anime, episode, context) } }
                        )
                    }
                }
            }

            1 -> {
                if (relations.isEmpty()) item { DetailsTabMessage(if (isRefreshing) "Loading…" else "No related titles") }
                items(relations, key = { it.id }) { rel ->
                    RelationRow(rel, relationLabel(rel, settings.friendlySeasonLabels, settings.seasonLabelStyle, settings.hideAdaptationLabel), RelationClickAction(onRelatedAnimeClick, rel))
                }
            }

            2 -> {
                if (characters.isEmpty()) item { DetailsTabMessage("No characters listed") }
                items(characters, key = { it.id }) { CharacterRow(it) }
            }

            3 -> {
                if (themes.isEmpty()) item { DetailsTabMessage("No opening or ending themes found") }
                items(themes, key = { it.id }) { theme ->
                    ThemeRow(theme) {
                        try {
                            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(theme.videoUrl)))
                        } catch (e: Exception) {
                            // No app can play the video
                        }
                    }
                }
            }

            4 -> {
                if (reviews.isEmpty()) item { DetailsTabMessage("No reviews yet") }
                items(
                    count = reviews.size,
                    key = ItemKeyLambda({ (it as MalReview).id }, reviews),
                    contentType = ItemContentTypeLambda(NullContentType, reviews)
                ) { i ->
                    val review = reviews[i]
                    ReviewCard(
                        review = review,
                        isExpanded = expandedReviews[review.id] == true,
                        onToggleExpanded = { expandedReviews[review.id] = expandedReviews[review.id] != true }
                    )
                }
            }

            else -> {
                if (similarAnime.isEmpty()) item { DetailsTabMessage("No similar titles stored yet") }
                item {
                    FlowRow(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        similarAnime.forEach { rel ->
                            AnimeCard(
                                anime = rel,
                                onClick = AnimeClickAction(onRelatedAnimeClick, rel),
                                onLongClick = LongPressAction(haptic, rel, longPressedAnimeForActions),
                                cardWidth = 130f,
                                titlePreference = settings.titleLanguagePreference
                            )
                        }
                    }
                }
            }
        }

        item { Spacer(Modifier.height(32.dp)) }
    }

    selectedEpisode?.let { episode ->
        EpisodeQuickActionDialog(
            anime = anime,
            episode = episode,
            isWatched = progressByEpisode[episode.number]?.completed == true,
            isDownloaded = episode.number in downloadedEpisodes,
            onDismiss = { selectedEpisode = null },
            onPlay = { playEpisode(episode.number) },
            onMarkWatched = { scope.launch { markEpisodeWatched(repository, anime, episode, context, selectedAudioTrack) } },
            onDownload = { scope.launch { saveEpisodeOffline(repository, anime, episode, context) } }
        )
    }

    longPressedAnimeForActions.value?.let { rel ->
        AnimeQuickActionDialog(
            anime = rel,
            onDismiss = { longPressedAnimeForActions.value = null },
            onPlay = { onWatchClick(rel.id, 1, selectedAudioTrack.value) },
            onToggleFavorite = { scope.launch { toggleFavorite(repository, rel) } },
            onToggleWatchlist = { scope.launch { toggleWatchlist(repository, rel) } },
            onToggleCompleted = { scope.launch { markCompleted(repository, rel) } },
            onChangeWatchStatus = { status -> scope.launch { moveToWatchStatus(repository, rel, status, context) } },
            onViewDetails = AnimeClickAction(onRelatedAnimeClick, rel)
        )
    }
}

/**
 * The label of a relation row: the friendly season label in the chosen style, or the catalogue's
 * relation word, which "Never say Adaptation" swaps for its friendly form.
 */
internal fun relationLabel(rel: AnimeRelation, friendly: Boolean, style: String, hideAdaptation: Boolean): String = when {
    friendly -> SeasonLabeler.seasonLabel(rel.title, rel.relationType, rel.format, style)
    hideAdaptation && rel.relationType.contains("adaptation", ignoreCase = true) -> SeasonLabeler.friendlyRelationLabel(rel.relationType)
    else -> rel.relationType
}

@Composable
private fun DetailsEmptyState(isLoading: Boolean, onBack: () -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = LocalThemeAccent.current, modifier = Modifier.align(Alignment.Center))
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = textSecondary, modifier = Modifier.size(48.dp))
                Spacer(Modifier.height(12.dp))
                Text("Title not found", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("It is not stored and could not be loaded. Check your connection and try again.", color = textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onBack) { Text("Go Back", color = LocalThemeAccent.current) }
            }
        }
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
        }
    }
}

/** Banner with the back, share and favourite buttons, and the cover beside the title. */
@Composable
private fun DetailsHeader(anime: Anime, title: String, onBack: () -> Unit, onShare: () -> Unit, onToggleFavorite: () -> Unit) {
    val background = MaterialTheme.colorScheme.background
    Box(modifier = Modifier.fillMaxWidth().height(230.dp)) {
        AsyncImage(
            model = anime.bannerImage.ifBlank { anime.coverImage },
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(170.dp)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, background)))
        )
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            HeaderIconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
            Spacer(Modifier.weight(1f))
            HeaderIconButton(onShare) { Icon(Icons.Default.Share, contentDescription = "Share", tint = Color.White) }
            Spacer(Modifier.width(8.dp))
            HeaderIconButton(onToggleFavorite) {
                Icon(
                    if (anime.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (anime.isFavorite) "Remove from favourites" else "Add to favourites",
                    tint = if (anime.isFavorite) accentRed else Color.White
                )
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            AsyncImage(
                model = anime.coverImage,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(width = 90.dp, height = 128.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                if (anime.nativeTitle.isNotBlank() && anime.nativeTitle != title) {
                    Text(anime.nativeTitle, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
private fun HeaderIconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(40.dp)
            .background(Color.Black.copy(alpha = 0.45f), CircleShape),
        content = content
    )
}

/** Rating, year and season, format, status, studio, genres, next airing and the synopsis. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailsInfo(anime: Anime) {
    var synopsisExpanded by remember { mutableStateOf(false) }
    Spacer(Modifier.height(10.dp))
    Text(
        listOf("★ ${anime.rating}", "${anime.year}", anime.season, anime.type, anime.status, anime.studio)
            .filter { it.isNotBlank() }
            .joinToString(" • "),
        color = textSecondary,
        fontSize = 12.sp
    )
    val nextEpisode = anime.nextAiringEpisode
    if (nextEpisode != null) {
        // The stored airing time is a moment, so the countdown stays right however old the row is.
        val secondsLeft = anime.nextAiringAtTimestamp?.let { it - System.currentTimeMillis() / 1000 } ?: anime.nextAiringTimeUntilSec ?: 0L
        val days = secondsLeft.coerceAtLeast(0) / 86_400
        val hours = secondsLeft.coerceAtLeast(0) % 86_400 / 3_600
        Spacer(Modifier.height(4.dp))
        Text("Episode $nextEpisode airs in ${days}d ${hours}h", color = accentYellow, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
    Spacer(Modifier.height(8.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        anime.getGenreList().forEach { genre ->
            Text(
                genre,
                color = textPrimary,
                fontSize = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }
    if (anime.synopsis.isNotBlank()) {
        Spacer(Modifier.height(10.dp))
        Text(
            anime.synopsis,
            color = textPrimary.copy(alpha = 0.85f),
            fontSize = 13.sp,
            lineHeight = 19.sp,
            maxLines = if (synopsisExpanded) Int.MAX_VALUE else 4,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clickable { synopsisExpanded = !synopsisExpanded }
        )
    }
}

@Composable
private fun DetailsTabMessage(text: String) {
    Text(text, color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
}

/** A 16:9 thumbnail, blurred while its episode has not been reached, with the watched part as a bar. */
@Composable
private fun EpisodeThumbnail(episode: Episode, progress: WatchProgress?, blur: Boolean, modifier: Modifier) {
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        AsyncImage(
            model = episode.thumbnail,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .then(if (blur) Modifier.blur(12.dp) else Modifier)
        )
        if (progress != null) {
            LinearProgressIndicator(
                progress = { if (progress.completed) 1f else progress.getProgressFraction() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.BottomCenter),
                color = LocalThemeAccent.current,
                trackColor = Color.Black.copy(alpha = 0.4f)
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EpisodeCard(
    episode: Episode,
    progress: WatchProgress?,
    isDownloaded: Boolean,
    blurThumbnail: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDownload: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EpisodeThumbnail(episode, progress, blurThumbnail, Modifier.width(120.dp))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Episode ${episode.number}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(episode.title, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (progress?.completed == true) {
                Text("Watched", color = LocalThemeAccent.current, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            } else if (progress != null) {
                Text("${progress.formattedCurrentTime()} / ${progress.formattedDuration()}", color = textSecondary, fontSize = 11.sp)
            }
        }
        IconButton(onClick = onDownload, enabled = !isDownloaded) {
            Icon(
                if (isDownloaded) Icons.Default.DownloadDone else Icons.Default.Download,
                contentDescription = "Download episode ${episode.number}",
                tint = if (isDownloaded) LocalThemeAccent.current else textSecondary
            )
        }
    }
}

/** A number chip (Numbers layout) or a thumbnail tile (Grid layout). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EpisodeTile(
    episode: Episode,
    progress: WatchProgress?,
    showThumbnail: Boolean,
    blurThumbnail: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier
) {
    val watched = progress?.completed == true
    val accent = LocalThemeAccent.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        if (showThumbnail) {
            EpisodeThumbnail(episode, progress, blurThumbnail, Modifier.fillMaxWidth())
            Text("EP ${episode.number}", color = if (watched) accent else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        } else {
            Box(
                modifier = Modifier
                    .size(52.dp, 40.dp)
                    .background(if (watched) accent.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                Text("${episode.number}", color = if (watched) accent else textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun RelationRow(rel: AnimeRelation, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = rel.coverImage,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(width = 54.dp, height = 76.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(rel.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("$label • ${rel.format}", color = LocalThemeAccent.current, fontSize = 12.sp)
        }
    }
}

@Composable
private fun CharacterRow(character: CharacterVa) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonImage(character.characterImage)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(character.characterName, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(character.role.lowercase().replaceFirstChar { it.uppercase() }, color = textSecondary, fontSize = 11.sp)
        }
        if (character.vaName.isNotBlank()) {
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.weight(1f)) {
                Text(character.vaName, color = textPrimary, fontSize = 13.sp)
                Text(character.vaLanguage, color = textSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.width(10.dp))
            PersonImage(character.vaImage)
        }
    }
}

@Composable
private fun PersonImage(url: String) {
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
    )
}

@Composable
private fun ThemeRow(theme: AnimeTheme, onPlay: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = theme.videoUrl.isNotBlank(), onClick = onPlay)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.MusicNote, contentDescription = null, tint = LocalThemeAccent.current)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("${theme.type}${theme.sequence} • ${theme.songTitle}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                listOf(theme.artist, if (theme.episodes.isNotBlank()) "Episodes ${theme.episodes}" else "", theme.resolution)
                    .filter { it.isNotBlank() }
                    .joinToString(" • "),
                color = textSecondary,
                fontSize = 12.sp
            )
        }
        if (theme.videoUrl.isNotBlank()) {
            Icon(Icons.Default.PlayArrow, contentDescription = "Play ${theme.songTitle}", tint = textSecondary)
        }
    }
}

@Composable
private fun ReviewCard(review: MalReview, isExpanded: Boolean, onToggleExpanded: () -> Unit) {
    val themeAccent = LocalThemeAccent.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PersonImage(review.avatarUrl)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(review.author, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    listOf(review.source, review.date).filter { it.isNotBlank() }.joinToString(" • "),
                    color = textSecondary,
                    fontSize = 11.sp
                )
            }
            Text("★ ${review.score}/10", color = accentYellow, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        if (review.isSpoiler || review.isPreliminary) {
            Spacer(Modifier.height(6.dp))
            Text(
                listOfNotNull(
                    if (review.isSpoiler) "Contains spoilers" else null,
                    if (review.isPreliminary) "Preliminary (${review.episodesWatched} eps)" else null
                ).joinToString(" • "),
                color = accentRed,
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(8.dp))
        ReviewRichContent(rawBody = review.body, isExpanded = isExpanded, themeAccent = themeAccent)
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (review.helpfulCount > 0) {
                Text("${review.helpfulCount} found this helpful", color = textSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onToggleExpanded) {
                Text(if (isExpanded) "Show less" else "Read more", color = themeAccent, fontSize = 12.sp)
            }
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(darkBorder))
    }
}
