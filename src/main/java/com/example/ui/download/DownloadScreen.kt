/*
 * Shows the offline download list under a device storage card, and routes each entry's tap,
 * long-press and delete actions. DownloadScreen collects downloads, anime and settings from the
 * repository as Compose state and builds an id-to-anime map. It passes each DownloadItem to
 * DownloadCardItem, with a title resolved by displayTitleFor. Taps go to handleItemClick, which
 * branches on the item's status string. Deletes either run at once or park the item in
 * pendingDeleteTarget for a confirmation dialog; a long-press opens an action dialog that reuses
 * both paths, and a LaunchedEffect supplies the watched state that the confirmation dialog reads.
 */
package com.example.ui.download

import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.Anime
import com.example.data.model.AppSettings
import com.example.data.model.DownloadItem
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.AccentRed
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Stateful screen that owns the dialog state and the delete and retry coroutines, while the cards
 * stay stateless. onWatchLocal only fires for COMPLETED items, through handleItemClick, and
 * onBrowseClick is shared by the top-bar icon and the empty-state button.
 */
@Composable
fun DownloadScreen(
    repository: AnimeRepository,
    onWatchLocal: (animeId: String, episodeNumber: Int) -> Unit,
    onBrowseClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val themeAccent = LocalThemeAccent.current
    val bgColor = MaterialTheme.colorScheme.background
    val surfaceColor = MaterialTheme.colorScheme.surface
    // Both flows start from an empty list, so the first frame shows the empty state until the
    // repository emits.
    val downloadsList by repository.allDownloads.collectAsState(initial = emptyList())
    val animeList by repository.allAnime.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    // Item whose long-press action dialog is open; null means no dialog. It is separate from
    // pendingDeleteTarget, so the action dialog can close before the confirmation opens.
    var showDeleteDialogForItem by remember { mutableStateOf<DownloadItem?>(null) }

    // Delete confirmation state. Confirmation is required when either
    // `confirmDestructiveActions` or `confirmBeforeDeletingDownloads` is on.
    var pendingDeleteTarget by remember { mutableStateOf<DownloadItem?>(null) }
    // Three states: null while no target is set or while the lookup is still running, true when
    // the episode's progress is marked completed, and false otherwise, including when no progress
    // record exists.
    var pendingDeleteWatchedKnown by remember { mutableStateOf<Boolean?>(null) }
    // Seeded with the settings read synchronously from settingsManager, so the first frame already
    // uses the stored confirmation and title-language choices instead of waiting for the flow.
    val settingsForConfirm by repository.settings.collectAsState(initial = repository.settingsManager.getSettings())
    // Rebuilt only when animeList changes, so lookups made for every card and dialog are map reads
    // rather than list scans; if two entries share an id, associateBy keeps the last one.
    val animeById = remember(animeList) { animeList.associateBy { it.id } }
    // Recomputed on every recomposition, so toggling either setting changes the behaviour of the
    // next delete tap at once.
    val needsDestructiveConfirm = settingsForConfirm.confirmDestructiveActions ||
        settingsForConfirm.confirmBeforeDeletingDownloads

    // Look up whether the user has watched the item before we commit the
    // delete, so the confirm dialog can surface a warning.
    LaunchedEffect(pendingDeleteTarget) {
        // The state is copied into a local first, so the null check smart-casts and the suspend
        // call below works on one stable item.
        val target = pendingDeleteTarget
        if (target == null) {
            pendingDeleteWatchedKnown = null
        } else {
            // Suspends inside the effect's coroutine; if the target changes before this returns,
            // the effect is cancelled and restarted for the new key, so a stale result is not
            // written.
            val progress = repository.getProgressForEpisode(target.animeId, target.episodeNumber)
            pendingDeleteWatchedKnown = (progress?.completed == true)
        }
    }

    // Local helper shared by the card's delete icon, the action dialog and the confirmation
    // dialog. The delete runs in the screen's coroutine scope, so it is cancelled if the screen
    // leaves composition. The settings are captured at the moment of the call.
    fun performDelete(target: DownloadItem) {
        scope.launch {
            deleteDownload(
                repository = repository,
                item = target,
                context = context,
                animeById = animeById,
                settings = settingsForConfirm
            )
        }
    }

    // Single tap handler used both by the card and by the action dialog's primary button. Its
    // branches match the labels chosen in the dialog: COMPLETED plays, FAILED retries, and every
    // other status only reports its state.
    fun handleItemClick(item: DownloadItem) {
        when (item.status) {
            "COMPLETED" -> {
                onWatchLocal(item.animeId, item.episodeNumber)
            }
            "FAILED" -> {
                // A retry needs the full Anime object, so it is only attempted when the anime is
                // present in the current list; otherwise the user only gets a toast.
                val animeObj = animeById[item.animeId]
                if (animeObj != null) {
                    scope.launch {
                        retryDownload(context, item, repository, animeObj)
                    }
                } else {
                    // Reached when the anime is no longer in the repository list, so the title
                    // falls back to the title stored on the download item.
                    val title = displayTitleFor(animeById, settingsForConfirm, item)
                    android.widget.Toast.makeText(
                        context,
                        "Download failed for $title Ep ${item.episodeNumber}. Long-press to delete or retry.",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
            "DOWNLOADING", "PENDING", "QUEUED" -> {
                // The percentage is the item's progress value at this recomposition; the toast
                // does not update while it is showing.
                val title = displayTitleFor(animeById, settingsForConfirm, item)
                android.widget.Toast.makeText(
                    context, 
                    "Downloading $title Ep ${item.episodeNumber} (${item.progress}%)...", 
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                // Catches any status string not handled above and shows the raw value, so new
                // statuses still give feedback instead of doing nothing.
                val title = displayTitleFor(animeById, settingsForConfirm, item)
                android.widget.Toast.makeText(
                    context, 
                    "Status for $title Ep ${item.episodeNumber}: ${item.status}", 
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(bgColor)
            .statusBarsPadding()
    ) {
        // Top Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The emblem is cropped to a 34 dp rounded square next to the screen title.
            androidx.compose.foundation.Image(
                painter = painterResource(id = com.example.R.drawable.ic_zenith_logo),
                contentDescription = "Zenith Anime Emblem",
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "Download",
                color = TextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            
            // The weighted spacer takes all remaining width, which pushes the search button to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            
            IconButton(
                onClick = onBrowseClick,
                modifier = Modifier.testTag("download_search_button")
            ) {
                Icon(Icons.Default.Search, contentDescription = "Search", tint = TextPrimary, modifier = Modifier.size(22.dp))
            }
        }

        // Storage figures are recomputed whenever the download list changes.
        val downloadsKey = remember(downloadsList) {
            // Builds a value that changes whenever any item's id, status, size or progress
            // changes. Example: progress going from 40 to 41 produces a new list, which re-runs
            // the storage read below.
            downloadsList.map { "${it.id}:${it.status}:${it.fileSize}:${it.progress}" }
        }
        // Cached per downloadsKey, so StatFs is queried again only when the download list actually
        // changes, not on every recomposition.
        val (totalGb, availableGb, usedPercent) = remember(downloadsKey) {
            try {
                // Measures the internal data partition, not external storage.
                val stat = StatFs(Environment.getDataDirectory().path)
                // 1_073_741_824 is 2^30, so these are binary gigabytes. Example: 137,438,953,472
                // total bytes gives 128.0 and 34,359,738,368 available bytes gives 32.0.
                val total = stat.totalBytes / 1_073_741_824.0
                val available = stat.availableBytes / 1_073_741_824.0
                // Clamped at zero in case the available figure exceeds the total, so the
                // percentage can never go negative.
                val used = (total - available).coerceAtLeast(0.0)
                // Truncates rather than rounds, and a zero total gives 0 instead of dividing by
                // zero. Continuing the example, 96 used of 128 gives exactly 75.
                val percent = if (total > 0.0) (used / total * 100.0).toInt() else 0
                Triple(total, available, percent)
            } catch (e: Exception) {
                // If reading the filesystem throws, the card shows the fixed figures from this
                // branch instead of failing the composition.
                Triple(64.0, 32.0, 50)
            }
        }

        // Device storage card
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(surfaceColor)
                .border(0.5.dp, DarkBorder, RoundedCornerShape(14.dp))
                .padding(14.dp)
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Device Storage",
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Both values are formatted to one decimal place, for example "32.0 GB
                    // Available of 128.0 GB".
                    Text(
                        text = "${"%.1f".format(availableGb)} GB Available of ${"%.1f".format(totalGb)} GB",
                        color = themeAccent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Converts the integer percent to a fraction, so 75 becomes 0.75; coerceIn keeps
                // the bar within 0 to 1.
                LinearProgressIndicator(
                    progress = { (usedPercent / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = themeAccent,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row {
                    Text(
                        text = "$usedPercent% Used",
                        color = TextSecondary,
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Free is derived as the complement of the truncated used value, so the two
                    // labels always sum to 100.
                    Text(
                        text = "${100 - usedPercent}% Free",
                        color = TextSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        }

        // The whole list area is replaced by an empty state, which offers the same search
        // navigation as the top bar.
        if (downloadsList.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = null,
                        tint = TextSecondary,
                        modifier = Modifier.size(54.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "No offline downloads yet",
                        color = TextPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Download anime episodes from series pages to watch anytime without internet.",
                        color = TextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Button(
                        onClick = onBrowseClick,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = themeAccent, contentColor = bgColor)
                    ) {
                        Text(text = "Browse Series", fontWeight = FontWeight.Bold)
                    }
                }
            }
        } else {
            // navigationBarsPadding is applied only here, since the list is what reaches the
            // bottom edge of the screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keying by id lets Compose keep each card's press and animation state with the
                // same download when items are reordered, inserted or removed.
                items(downloadsList, key = { it.id }) { downloadItem ->
                    DownloadCardItem(
                        item = downloadItem,
                        displayTitle = displayTitleFor(animeById, settingsForConfirm, downloadItem),
                        onPlayClick = { handleItemClick(downloadItem) },
                        onLongClick = {
                            showDeleteDialogForItem = downloadItem
                        },
                        onDeleteClick = {
                            if (needsDestructiveConfirm) {
                                // Only stores the target; the confirmation dialog below reacts to
                                // it, and the LaunchedEffect starts the watched lookup.
                                pendingDeleteTarget = downloadItem
                            } else {
                                performDelete(downloadItem)
                            }
                        }
                    )
                }
            }
        }
    }

    // Action dialog shown on long-press
    if (showDeleteDialogForItem != null) {
        // The non-null assertion is safe within this composition because the enclosing check read
        // the same state.
        val item = showDeleteDialogForItem!!
        // Both buttons first clear showDeleteDialogForItem, so the action dialog closes before
        // play, retry or the delete path runs.
        AlertDialog(
            onDismissRequest = { showDeleteDialogForItem = null },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteDialogForItem = null
                        handleItemClick(item) // Play or explain
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = themeAccent, contentColor = bgColor)
                ) {
                    // Labels match the handleItemClick branches, so what the button says is what
                    // the tap does.
                    val playLabel = when (item.status) {
                        "COMPLETED" -> "Play Offline"
                        "FAILED" -> "Retry Download"
                        else -> "Check Progress"
                    }
                    Text(text = playLabel, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showDeleteDialogForItem = null
                        if (needsDestructiveConfirm) {
                            // Hands off to the confirmation dialog instead of deleting, so a
                            // long-press delete follows the same settings as the card's delete
                            // icon.
                            pendingDeleteTarget = item
                        } else {
                            performDelete(item)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentRed, contentColor = TextPrimary)
                ) {
                    Text(text = "Delete File")
                }
            },
            title = {
                Text(
                    text = "${displayTitleFor(animeById, settingsForConfirm, item)} - Ep ${item.episodeNumber}",
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = "Quality: ${item.quality} • File Size: ${item.fileSize} • Status: ${item.status}",
                    color = TextSecondary,
                    fontSize = 13.sp
                )
            },
            containerColor = surfaceColor
        )
    }

    // Delete confirmation, shown only when a confirmation setting is enabled.
    if (pendingDeleteTarget != null) {
        // Captured as a local, so the button lambdas below keep this item even after
        // pendingDeleteTarget is cleared.
        val target = pendingDeleteTarget!!
        // Repeats the settings check, so this dialog only renders while a confirmation setting is
        // enabled.
        if (needsDestructiveConfirm) {
            AlertDialog(
                onDismissRequest = { pendingDeleteTarget = null },
                confirmButton = {
                    Button(
                        onClick = {
                            performDelete(target)
                            pendingDeleteTarget = null
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = AccentRed, contentColor = TextPrimary)
                    ) {
                        // performDelete is called before the target is cleared; it uses the
                        // captured local, so clearing the state afterwards does not affect which
                        // item gets deleted.
                        Text(text = "Delete")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDeleteTarget = null }) {
                        Text(text = "Cancel", color = TextSecondary)
                    }
                },
                title = {
                    Text(
                        text = "Delete download?",
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "${displayTitleFor(animeById, settingsForConfirm, target)} Episode ${target.episodeNumber} " +
                                "(${target.quality}, ${target.fileSize}) will be removed from this device. " +
                                "You can download it again later.",
                            color = TextPrimary,
                            fontSize = 13.sp
                        )
                        // The in-progress warning covers only DOWNLOADING and PENDING statuses.
                        if (target.status == "DOWNLOADING" || target.status == "PENDING") {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "This download is still in progress, so it will be cancelled.",
                                color = AccentRed,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // Shown only for confirmBeforeDeletingDownloads, and only once the lookup
                        // has returned false; a null result, while loading or with no target,
                        // shows nothing.
                        if (settingsForConfirm.confirmBeforeDeletingDownloads &&
                            pendingDeleteWatchedKnown == false
                        ) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "You have not finished watching this episode yet.",
                                color = AccentRed,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                },
                containerColor = surfaceColor
            )
        }
    }
}

/**
 * Stateless card for a single download: tap, long-press and delete are all passed up through
 * callbacks. While the card is pressed it shrinks slightly. The thumbnail overlay and the info
 * column switch between progress and metadata based on item.status. displayTitle falls back to the
 * item's stored title when the caller passes none.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DownloadCardItem(
    item: DownloadItem,
    displayTitle: String = item.animeTitle,
    onPlayClick: () -> Unit,
    onLongClick: () -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val hapticFeedback = LocalHapticFeedback.current
    val themeAccent = LocalThemeAccent.current
    val surfaceColor = MaterialTheme.colorScheme.surface

    // Haptic Micro-Interactions for Premium Feel & states
    val interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // The same interaction source is given to combinedClickable below, so this pressed flag
    // follows the card's own touch gestures.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The card springs down to 96 percent of its size while pressed and bounces back on release,
    // using medium-bouncy damping and low stiffness.
    val pressScale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy,
            stiffness = androidx.compose.animation.core.Spring.StiffnessLow
        ),
        label = "download_item_scale"
    )

    // Modifier order matters here: scale is applied before clip and background, so the whole card
    // shrinks, and the clickable sits before the padding, so the padded area is also touchable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .scale(pressScale)
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceColor)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = androidx.compose.material3.ripple(bounded = true, color = themeAccent),
                onClick = onPlayClick,
                onLongClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLongClick()
                }
            )
            .padding(10.dp)
            .testTag("download_item_${item.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail
        Box(
            modifier = Modifier
                .size(width = 110.dp, height = 75.dp)
                .clip(RoundedCornerShape(8.dp))
        ) {
            // The image is cropped to fill the fixed 110 by 75 dp rounded box whatever the
            // thumbnail's aspect ratio.
            AsyncImage(
                model = item.thumbnail,
                contentDescription = displayTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            
            // Play Overlay icon
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(Color(0x99000000), androidx.compose.foundation.shape.CircleShape)
                    .align(Alignment.Center),
                contentAlignment = Alignment.Center
            ) {
                // Shows the play arrow for every status except DOWNLOADING and PENDING, tinted red
                // only for FAILED; those two statuses get a download icon instead.
                if (item.status != "DOWNLOADING" && item.status != "PENDING") {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Play offline",
                        tint = if (item.status == "FAILED") Color(0xFFEF4444) else themeAccent,
                        modifier = Modifier.size(18.dp)
                    )
                } else {
                    // Download icon used for the active statuses, in the theme accent.
                    Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = "Downloading",
                        tint = themeAccent,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Info column with progress
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = displayTitle,
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            
            Spacer(modifier = Modifier.height(2.dp))
            
            Text(
                text = "Episode ${item.episodeNumber}",
                color = TextSecondary,
                fontSize = 12.sp
            )

            // These three statuses show a progress bar with status text; all others show the
            // quality tag and size line.
            if (item.status == "DOWNLOADING" || item.status == "PENDING" || item.status == "QUEUED") {
                Spacer(modifier = Modifier.height(4.dp))
                // Progress is treated as a 0 to 100 percentage and clamped. Example: 150 fills the
                // bar and −5 shows it empty.
                LinearProgressIndicator(
                    progress = { (item.progress / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = themeAccent,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // PENDING and QUEUED share the same label; only an actively downloading item
                    // shows its percentage.
                    val prefix = when {
                        item.status == "PENDING" -> "Queued..."
                        item.status == "QUEUED" -> "Queued..."
                        else -> "Downloading ${item.progress}%"
                    }
                    Text(
                        text = prefix,
                        color = themeAccent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The file size is shown exactly as the item stores it; no formatting happens
                    // here.
                    Text(
                        text = item.fileSize,
                        color = TextSecondary,
                        fontSize = 10.sp
                    )
                }
            } else {
                Spacer(modifier = Modifier.height(6.dp))
                // Metadata pill tags
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .background(themeAccent, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = item.quality,
                            color = Color.Black,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    Spacer(modifier = Modifier.width(8.dp))
                    
                    // A FAILED item replaces the size with a retry hint in red, matching the retry
                    // branch of handleItemClick.
                    Text(
                        text = if (item.status == "FAILED") "Download Failed • Tap to Retry" else item.fileSize,
                        color = if (item.status == "FAILED") Color(0xFFEF4444) else TextSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        }

        // Delete button
        IconButton(
            onClick = onDeleteClick,
            modifier = Modifier.testTag("delete_download_${item.id}")
        ) {
            // This IconButton handles its own clicks, so tapping the trash icon calls
            // onDeleteClick without also firing the card's tap.
            Icon(
                imageVector = Icons.Outlined.DeleteOutline,
                contentDescription = "Delete download",
                tint = themeAccent,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

/**
 * Returns the anime's display title in the preferred language when the anime is known and the
 * title is not blank; otherwise it returns the title stored on the download. Example: an unknown
 * animeId, or a blank localized title, both yield item.animeTitle.
 */
private fun displayTitleFor(
    animeById: Map<String, com.example.data.model.Anime>,
    settings: com.example.data.model.AppSettings,
    item: DownloadItem
): String =
    animeById[item.animeId]?.displayTitle(settings.titleLanguagePreference)
        ?.takeIf { it.isNotBlank() }
        ?: item.animeTitle

/**
 * Deletes the download's record and file through the repository (a running download is cancelled
 * first), then names the removed episode in a toast.
 */
internal suspend fun deleteDownload(
    repository: AnimeRepository,
    item: DownloadItem,
    context: Context,
    animeById: Map<String, Anime>,
    settings: AppSettings
) {
    repository.deleteDownload(item.id)
    android.widget.Toast.makeText(
        context,
        "Deleted ${displayTitleFor(animeById, settings, item)} Ep ${item.episodeNumber}",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}

/**
 * Enqueues a failed download again through the repository and tells the user it restarted.
 */
internal fun retryDownload(context: Context, item: DownloadItem, repository: AnimeRepository, anime: Anime) {
    repository.retryDownload(item, anime)
    android.widget.Toast.makeText(
        context,
        "Retrying ${anime.title} Ep ${item.episodeNumber}...",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
